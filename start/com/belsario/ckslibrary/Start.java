/*
 * Runs the app's startup once by hand and prints it as text, using the same helpers the tests use.
 * The main loop polls through until. On each step it answers any new permission request and prints
 * only the screen lines that were not there on the previous step. It stops once an activity is
 * started, a dialog waits, or the activity finishes. What happens next depends on the started
 * intent: an explicit one is built as WebActivity and its page is fetched, while a data-only one,
 * such as the store link, is just printed.
 */
package com.belsario.ckslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import site.SiteServer;

/**
 * The app's start: Robolectric is its host here, and this does the host's part. It starts the site's
 * stand-in with -Dvt (its version code) and -Dads ("image|link,..."), hands the token -Dtoken to the
 * app's messaging service as Firebase would, launches WelcomeActivity as the launcher would, answers the
 * notification prompt as the system would (-Danswer=grant or deny), and prints what the screen shows
 * until the main page opens or a dialog waits.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        List<String[]> ads = new ArrayList<>();
        // Appending a bar and splitting with limit -1 keeps an empty link: "ad.png" becomes
        // {"ad.png", ""}. An empty property gives one empty entry, which is skipped, so there are
        // no ads.
        for (String ad : System.getProperty("ads", "").split(",")) {
            if (!ad.isEmpty()) ads.add((ad + "|").split("\\|", -1));
        }
        SiteServer site = server(System.getProperty("vt"), ads.toArray(new String[0][]));
        // Without -Dtoken, a random UUID serves as the token, so the main page still gets a
        // non-empty rid.
        String token = System.getProperty("token", UUID.randomUUID().toString());
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        System.out.println("Firebase hands the app the token " + token);

        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        List<String> shown = new ArrayList<>();
        // Requests are compared by object, so each one is answered once even though the last
        // request stays visible on later steps.
        List<Object> answered = new ArrayList<>();
        until(() -> {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                // Removes the intent that asking for permissions queued, so the stop check below
                // does not take it for the next screen.
                shadow.getNextStartedActivity();
                // Any value other than deny, including no value, grants.
                boolean grant = !"deny".equals(System.getProperty("answer"));
                System.out.println("The system asks for " + String.join(", ", request.requestedPermissions)
                        + ": " + (grant ? "allowed" : "denied"));
                // Granting on the application as well means later permission checks also see the
                // permission as held.
                if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            List<String> screen = screen(activity);
            for (String line : screen) {
                if (!shown.contains(line)) System.out.println(line);
            }
            // shown is replaced rather than appended to, so a line that disappears and later comes
            // back is printed again.
            shown.clear();
            shown.addAll(screen);
            return shadow.peekNextStartedActivity() != null || dialog() != null || activity.isFinishing();
        });
        Intent next = shadow.getNextStartedActivity();
        // Only an intent with a component is built as WebActivity; an intent with only data is
        // printed in the branch below.
        if (next != null && next.getComponent() != null) {
            WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
            String url = shadowOf(mainPage(web)).getLastLoadedUrl();
            System.out.println("Main page loads " + url);
            // Fetches the page directly to show the rid that the server echoes back.
            System.out.println("The site answers: " + new String(new URL(url).openStream().readAllBytes()));
        } else if (next != null) {
            System.out.println("Opens " + next.getData());
        }
        site.stop();
    }

    /** The site's stand-in, on the port that server_url names. */
    static SiteServer server(String versionCode, String[]... ads) throws Exception {
        return new SiteServer(RuntimeEnvironment.getApplication().getString(R.string.server_url), versionCode, ads);
    }

    /** Moves the app's clock on in 100 ms steps while Volley's and Glide's threads work, until done (30 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The 300 steps of 100 ms of app time make up the 30 s cap. The 20 ms real sleep lets
        // worker threads post their results to the looper between steps. done is checked before
        // the first step, so a condition that is already true returns at once.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The dialog that waits for a button, or null. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays recorded after it is dismissed, so isShowing drops it from the
        // answer once a button has closed it.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static WebView mainPage(WebActivity web) {
        // WebActivity sets a bare WebView as its content view, so the WebView is the first child
        // of the content frame.
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> screen(WelcomeActivity activity) {
        List<String> lines = new ArrayList<>();
        // Each hint line becomes its own output line, so a multi-line hint is compared line by
        // line.
        for (String line : ((TextView) activity.findViewById(R.id.welcome_Hint)).getText().toString().split("\n")) {
            lines.add("Hint: " + line);
        }
        // Ad lines appear only while the ad container is visible, and the image reads as loading
        // until its drawable is set.
        if (activity.findViewById(R.id.welcome_Full_ad_RL).getVisibility() == View.VISIBLE) {
            ImageView ad = activity.findViewById(R.id.welcome_Full_ad);
            lines.add("Ad: " + (ad.getDrawable() == null ? "loading" : ad.getDrawable().getIntrinsicWidth()
                    + "x" + ad.getDrawable().getIntrinsicHeight() + " image"));
            lines.add("Ad label: " + ((TextView) activity.findViewById(R.id.welcome_Full_ad_time)).getText());
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            lines.add("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
            lines.add("  " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Only visible buttons are printed, so a one-button dialog lists just its positive
            // button.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    lines.add("  [" + dialog.getButton(which).getText() + "]");
                }
            }
        }
        return lines;
    }
}
