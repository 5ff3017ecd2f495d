/*
 * Drives WelcomeActivity under Robolectric against a local HTTPS server, covering the notification
 * channel, the permission prompt, topic subscription, the version check, the full-screen ad and
 * its countdown, and the hand-off to WebActivity. Each test starts its server through launch,
 * which first stops any earlier one, because every server binds the same port from server_url.
 * Work on network and image threads is awaited with Start.until, which advances the main looper in
 * small steps. Dialogs are found with Start.dialog and pressed through click, which idles the
 * looper so that the button's action has run before the assertions.
 */
package com.belsario.ckslibrary;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Image served as the ad; the ad test expects its drawable to be twice as wide as it is tall.
     */
    private static final String AD = "src/test/resources/ad.png";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held in a field so that tearDown and the next launch can stop it and free the port.
     */
    private SiteServer site;

    /**
     * Recorded topics and a forced failure are static, so they would leak from one test into the
     * next unless cleared. Granting the permission by default lets most tests skip the prompt.
     */
    @Before
    public void setUp() {
        FirebaseMessaging.topics.clear();
        FirebaseMessaging.failure = null;
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (site != null) site.stop();
    }

    /**
     * versionCode is what the server reports to the version check, and null makes it answer 500.
     * Each ads entry is {image file, link}, or a single raw body string.
     */
    private WelcomeActivity launch(String versionCode, String[]... ads) throws Exception {
        if (site != null) site.stop();
        site = Start.server(versionCode, ads);
        return Robolectric.setupActivity(WelcomeActivity.class);
    }

    /**
     * Returns null if no dialog shows up within the 30 s limit of Start.until.
     */
    private AlertDialog waitDialog() throws Exception {
        Start.until(() -> Start.dialog() != null);
        return Start.dialog();
    }

    /**
     * Idling the main looper runs whatever the button posted, such as finish or the next startup
     * step.
     */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent waitStarted(WelcomeActivity activity) throws Exception {
        Start.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The version-fetch wording in the hint is the sign that startup got past the permission step.
     */
    private boolean wentOn(WelcomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.welcome_Hint)).getText().toString().contains("獲取版本");
    }

    @Test
    public void firstLaunchCreatesTheChannelOnceAndBackDoesNothing() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        WelcomeActivity activity = launch("1");
        assertEquals(app.getString(R.string.default_channel_name),
                manager.getNotificationChannel(app.getString(R.string.default_channel_id)).getName());
        // Right after setup, the hint shows the installed version name, 1.0.
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.welcome_Hint)).getText().toString());
        // Back on the welcome screen is expected to be ignored, so the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Deleting the channel and launching again checks that the channel is created only on the
        // first launch, not on every launch.
        manager.deleteNotificationChannel(app.getString(R.string.default_channel_id));
        launch("1");
        assertNull(manager.getNotificationChannel(app.getString(R.string.default_channel_id)));
    }

    @Test
    public void permissionPromptOutcomes() throws Exception {
        // With the permission denied, each launch must ask for it with request code 600.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        // With no rationale flag, both a grant and a plain denial must let startup go on to the
        // version check.
        int[][] answers = {{PERMISSION_GRANTED}, {PERMISSION_DENIED}};
        for (int[] answer : answers) {
            WelcomeActivity activity = launch("1");
            Start.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
            assertEquals(600, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(600, new String[]{POST_NOTIFICATIONS}, answer);
            Start.until(() -> wentOn(activity));
            assertTrue(wentOn(activity));
        }

        // Once the system says a rationale should be shown, a denial must bring up an explanatory
        // dialog instead of continuing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        WelcomeActivity activity = launch("1");
        Start.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        activity.onRequestPermissionsResult(600, new String[]{POST_NOTIFICATIONS}, answers[1]);
        AlertDialog dialog = waitDialog();
        assertEquals(app.getString(R.string.notification_permission_denied, app.getString(R.string.app_name)),
                message(dialog));
        assertEquals(app.getString(R.string.allow_permission), dialog.getButton(BUTTON_POSITIVE).getText());
        // Compared by identity: pressing Allow must issue a new permission request object, and
        // startup must not go on yet.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        click(dialog, BUTTON_POSITIVE);
        assertTrue(asked != shadowOf(activity).getLastRequestedPermission());
        assertFalse(wentOn(activity));

        // A second denial brings the dialog back, and its Ignore button lets startup go on without
        // the permission.
        activity.onRequestPermissionsResult(600, new String[]{POST_NOTIFICATIONS}, answers[1]);
        dialog = waitDialog();
        assertEquals(app.getString(R.string.ignore_permission), dialog.getButton(BUTTON_NEGATIVE).getText());
        click(dialog, BUTTON_NEGATIVE);
        Start.until(() -> wentOn(activity));
        assertTrue(wentOn(activity));
    }

    @Test
    public void pushTopicTokenAndMainPage() throws Exception {
        // The token is handed over before launch, so the main page URL must end in rid=token-1.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        Intent main = waitStarted(launch("1"));
        assertEquals(List.of("android"), FirebaseMessaging.topics);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isSubscribeTopicAll", false));
        String url = "https://" + app.getString(R.string.server_url) + "/?rid=token-1";
        assertEquals(url, main.getStringExtra("url"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, main).setup().get();
        assertEquals(url, shadowOf(Start.mainPage(web)).getLastLoadedUrl());

        // A second launch must leave a single android entry, so subscribing is expected to happen
        // only once across launches.
        waitStarted(launch("1"));
        assertEquals(List.of("android"), FirebaseMessaging.topics);
    }

    @Test
    public void failedSubscriptionOrNoNetworkStopsTheChain() throws Exception {
        // On the first pass the subscription fails; on the second it succeeds but there is no
        // active network. Both passes must show the check-connection dialog before any request
        // reaches the server, and OK must finish the activity.
        FirebaseMessaging.failure = new Exception("offline");
        for (int i = 0; i < 2; i++) {
            WelcomeActivity activity = launch("1");
            AlertDialog dialog = waitDialog();
            assertEquals(app.getString(R.string.message_check_connection), message(dialog));
            assertTrue(site.requests.isEmpty());
            click(dialog, BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            // Sets up the second pass: clears the failure and removes the active network.
            FirebaseMessaging.failure = null;
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void newerVersionAsksToUpdate() throws Exception {
        // The server reports version code 2, above the installed 1, so an update dialog is
        // expected whose message ends with the current version name.
        WelcomeActivity activity = launch("2");
        AlertDialog dialog = waitDialog();
        assertTrue(message(dialog).endsWith(app.getString(R.string.current_version) + "1.0"));
        // Update must open this package's store page and finish; declining must also finish but
        // start nothing.
        click(dialog, BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.belsario.ckslibrary", market.getDataString());
        assertTrue(activity.isFinishing());

        WelcomeActivity declined = launch("2");
        click(waitDialog(), BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
    }

    @Test
    public void versionCheckErrorsShowTheirOwnDialog() throws Exception {
        // Failure cases are paired with messages by index: no server at all gives a timeout, a
        // null version code gives a 500 server error, and a vt of v1 makes the reply [{"vt": v1}],
        // which fails to parse.
        String[] answers = {"nothing listening", null, "v1"};
        int[] messages = {R.string.connect_error_timeout, R.string.message_server_problem, R.string.connect_error_parser};
        for (int i = 0; i < answers.length; i++) {
            // Index 0 launches without starting a server, so nothing listens on the port.
            WelcomeActivity activity = i == 0 ? Robolectric.setupActivity(WelcomeActivity.class) : launch(answers[i]);
            AlertDialog dialog = waitDialog();
            assertEquals(app.getString(messages[i]), message(dialog));
            click(dialog, BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void adCountsDownToTheMainPageOnce() throws Exception {
        // One ad with an empty link. The label is sampled on every step, so each distinct
        // countdown text is recorded once, in order.
        WelcomeActivity activity = launch("1", new String[]{AD, ""});
        TextView label = activity.findViewById(R.id.welcome_Full_ad_time);
        List<String> labels = new ArrayList<>();
        Start.until(() -> {
            if (label.isShown() && !labels.contains(label.getText().toString())) labels.add(label.getText().toString());
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // The skip label must count 5, 4, 3, 2, 1 before the main page starts.
        assertEquals(List.of(5, 4, 3, 2, 1).stream().map(n -> app.getString(R.string.skip_text, n)).toList(), labels);
        assertTrue(site.requests.contains("GET /ad.png"));
        ImageView image = activity.findViewById(R.id.welcome_Full_ad);
        assertEquals(2 * image.getDrawable().getIntrinsicHeight(), image.getDrawable().getIntrinsicWidth());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Six more seconds of idling check that the countdown does not start the main page a
        // second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A single-string ad is sent as the raw body. An empty body and a bare JSON object must
        // both give the parser error dialog.
        for (String body : new String[]{"", "{}"}) {
            WelcomeActivity broken = launch("1", new String[]{body});
            AlertDialog dialog = waitDialog();
            assertEquals(app.getString(R.string.connect_error_parser), message(dialog));
            click(dialog, BUTTON_POSITIVE);
            assertTrue(broken.isFinishing());
        }
    }

    @Test
    public void tappingTheAd() throws Exception {
        // No token is stored in this test, so the main page's rid is empty.
        String home = "https://" + app.getString(R.string.server_url) + "/?rid=";
        // Pairs of ad link and expected url extra: an empty link falls back to the main page, and
        // any other link is opened as given.
        String[][] links = {{"", home}, {"https://example.org/sale", "https://example.org/sale"}};
        for (String[] link : links) {
            WelcomeActivity activity = launch("1", new String[]{AD, link[0]});
            View image = activity.findViewById(R.id.welcome_Full_ad);
            Start.until(image::isShown);
            image.performClick();
            assertEquals(link[1], shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
            assertTrue(activity.isFinishing());
        }

        // Tapping the countdown label skips straight to the main page, and the countdown must not
        // start it again afterwards.
        WelcomeActivity activity = launch("1", new String[]{AD, ""});
        View label = activity.findViewById(R.id.welcome_Full_ad_time);
        Start.until(label::isShown);
        label.performClick();
        assertEquals(home, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
