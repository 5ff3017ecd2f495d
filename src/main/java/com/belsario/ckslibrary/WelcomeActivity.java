/*
 * Runs the app's start-up chain on a splash screen and ends by opening WebActivity. After a 500 ms
 * delay it asks for notification permission on Android 13 and later, subscribes once to the
 * "android" push topic, and compares the server's version number with the installed versionCode.
 * If the app is current, it fetches a list of full-screen ads and shows the first one behind a
 * five-second skip countdown, then opens the site with the stored token. Each step starts the next
 * from its own callback, and any failure ends in a dialog instead. testHint collects the progress
 * messages shown in text_hint.
 */
package com.belsario.ckslibrary;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belsario.ckslibrary.helper.AllDialog;
import com.belsario.ckslibrary.helper.NetworkUtils;
import com.belsario.ckslibrary.model.AdModel;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = "WelcomeActivity";
    /**
     * Posts both the start-up delay and the countdown ticks; closeAds removes pending ticks from
     * this same handler.
     */
    private final Handler handler = new Handler();
    /**
     * Starts the chain; onCreate posts it with a 500 ms delay.
     */
    private final Runnable welcomeSleep = this::askNotificationPermission;
    /**
     * Decrements before testing, so from countDown 5 the ticks show 4, 3, 2, 1, and the fifth tick
     * (value 0) calls switch2Main, about five seconds after setAds.
     */
    private final Runnable countDownTimer = new Runnable() {
        @Override
        public void run() {
            countDown--;
            if (countDown > 0) {
                text_full_ad_time.setText(getString(R.string.skip_text, countDown));
                handler.postDelayed(this, 1000);
            } else {
                switch2Main();
            }
        }
    };
    /**
     * Rationale dialog: OK asks again with request code 600, which brings control back to
     * onRequestPermissionsResult, while Cancel goes on without the permission.
     */
    private AllDialog requestDialog;
    /**
     * Used for subscribe and version-check errors; OK closes the activity and Cancel does nothing,
     * so the chain stops either way.
     */
    private AllDialog allDialog;
    /**
     * Both buttons finish the activity, so an outdated app cannot reach the main screen.
     */
    private AllDialog updateDialog;
    /**
     * Used for ad-fetch errors; OK closes the activity.
     */
    private AllDialog exitDialog;
    private NetworkUtils utils;
    private RequestQueue queue;
    private ProgressBar progressBar;
    private TextView text_hint;
    private RelativeLayout RL_Full_ad;
    private ImageView img_full_ad;
    private TextView text_full_ad_time;
    /**
     * Seconds left on the ad; set to 5 in setAds and lowered by countDownTimer.
     */
    private int countDown;
    private String testHint = "";
    private String Website;
    private String getVersionUrl;
    private String getFullAds;
    private AdModel fullAdModel;
    private PackageInfo packInfo;
    /**
     * Boxed and still null until initConstant loads it from preferences.
     */
    private Boolean isCreateNotificationChannels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Must run before the next line, because the boxed flag is null until it is loaded here
        // and unboxing null would throw.
        initConstant();

        // On API 26 and above the flag is saved after the channels are created, so this runs on
        // the first launch only. On older versions it runs each launch but creates nothing.
        if (!isCreateNotificationChannels) createNotificationChannel();

        //建立 Dialog
        requestDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                // Request code 600 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        WelcomeActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        600
                );
            }

            @Override
            protected void clickCancel() {
                subscribeTopic();
            }
        };
        requestDialog.setBtnOKText(getString(R.string.allow_permission));
        requestDialog.setBtnCancelText(getString(R.string.ignore_permission));
        allDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                WelcomeActivity.this.finish();
            }

            @Override
            protected void clickCancel() {

            }
        };

        updateDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                //直接開啟 Google Play 的 app 頁面
                testHint += "\n前往更新";
                text_hint.setText(testHint);
                // Opens the store listing for this package through the market: scheme and then
                // closes the splash.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                WelcomeActivity.this.finish();
            }

            @Override
            protected void clickCancel() {
                WelcomeActivity.this.finish();
            }
        };

        exitDialog = new AllDialog(WelcomeActivity.this) {
            @Override
            protected void clickOk() {
                WelcomeActivity.this.finish();
            }

            @Override
            protected void clickCancel() {

            }
        };
        utils = new NetworkUtils(WelcomeActivity.this);
        queue = Volley.newRequestQueue(this);

        //找到 ID
        progressBar = findViewById(R.id.welcome_Progress);
        text_hint = findViewById(R.id.welcome_Hint);
        RL_Full_ad = findViewById(R.id.welcome_Full_ad_RL);
        img_full_ad = findViewById(R.id.welcome_Full_ad);
        text_full_ad_time = findViewById(R.id.welcome_Full_ad_time);
        // closeAds runs first so the pending countdown tick cannot also call switch2Main and open
        // a second WebActivity. An ad with a link opens that link instead of the main site.
        img_full_ad.setOnClickListener(v -> {
            closeAds();
            String tempUrl = fullAdModel.getLinkUrl();
            if (tempUrl == null || tempUrl.isEmpty()) {
                switch2Main();
            } else {
                Intent intent = new Intent(WelcomeActivity.this, WebActivity.class);
                intent.putExtra("url", tempUrl);
                startActivity(intent);
                finish();
            }
        });
        // The countdown label is also the skip button.
        text_full_ad_time.setOnClickListener(v -> {
            closeAds();
            switch2Main();
        });


        //Get App Version Information
        PackageManager pkManager = getPackageManager();
        try {
            packInfo = pkManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure packInfo is not set, and the exception message is shown in the hint text.
            text_hint.setText(e.getMessage());
        }

        // Resets the progress log to the version name, and later steps append to it.
        testHint = getVersionName();
        text_hint.setText(testHint);
        showProgress();
        handler.postDelayed(welcomeSleep, 500);

    }

    private void initConstant() {
        String domain = getString(R.string.server_url);
        Website = "https://" + domain + "/";
        getVersionUrl = Website + "vt1_api.php";
        getFullAds = Website + "ad2_api.php";
        isCreateNotificationChannels = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                .getBoolean("createNotificationChannels", false);
    }

    private void subscribeTopic() {
        //訂閱推播
        testHint += "\n設定推播";
        // The flag is only written after a successful subscribe, so a failed attempt is tried
        // again on the next launch.
        boolean isSubscribeTopic = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                .getBoolean("isSubscribeTopicAll", false);

        if (isSubscribeTopic) {
            checkVersion();
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("android") //訂閱主題
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            // On failure the chain stops here, and the dialog's OK closes the
                            // activity.
                            allDialog.messageDialog(getResources().getString(R.string.error),
                                    getResources().getString(R.string.message_check_connection));
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                                    .edit().putBoolean("isSubscribeTopicAll", true).apply();
                            checkVersion();
                        }
                    });
        }
    }

    private void checkVersion() {
        // When this returns false, nothing more happens on this screen.
        if (!utils.checkNetworkForceExit()) return;

        testHint += "\n獲取版本";
        text_hint.setText(testHint);
        //要求版本號
        StringRequest getRequest = new StringRequest(
                getVersionUrl,
                response -> {
                    testHint += "\n檢查版本";
                    text_hint.setText(testHint);
                    try {
                        // Expects a JSON array and reads the integer "vt" of its first element. An
                        // empty array or a missing key throws, which the catch below reports as a
                        // parse error.
                        JSONArray jsonArray = new JSONArray(response);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        //判斷版本號
                        if (jsonObject.getInt("vt") <= getVersionCode()) {
                            testHint += "\n版本正確";
                            text_hint.setText(testHint);
                            getAds();
                        } else {
                            // The progress bar is hidden only on this branch; on the
                            // current-version path it stays visible until the ad response arrives.
                            hideProgress();
                            testHint += "\n檢測到新版本";
                            text_hint.setText(testHint);
                            updateDialog.messageDialogWithCancel(getString(R.string.update_title),
                                    getString(R.string.update_content) + getString(R.string.current_version) + getVersionName());
                        }
                    } catch (Exception e) {
                        allDialog.messageDialog(getString(R.string.error), getString(R.string.connect_error_parser));
                        e.printStackTrace();
                    }
                },
                error -> {
                    hideProgress();
                    // NoConnectionError is a subclass of NetworkError in Volley, so it has to be
                    // tested before the NetworkError branch. Error types not listed here show no
                    // dialog.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        allDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_timeout));
                    } else if (error instanceof AuthFailureError) {
                        allDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_auth_failure));
                    } else if (error instanceof ServerError) {
                        allDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.message_server_problem));
                    } else if (error instanceof NetworkError) {
                        allDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_network));
                    } else if (error instanceof ParseError) {
                        allDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_parser));
                    }
                }
        );
        //設定當連線逾時後...不重新發送連線、重試的次數、設定超時
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Sent with a 30 s timeout and a retry count of -1, under which Volley does not resend
        // after the first failure.
        queue.add(getRequest);
    }

    private void getAds() {
        //取得廣告
        Map<String, String> jsonParams = new HashMap<>();
        // Becomes the JSON body {"ad_api":"1"} through the getBody override below.
        jsonParams.put("ad_api", "1");
        //建立 JSON 物件
        JSONObject parameter = new JSONObject(jsonParams);
        StringRequest postRequest = new StringRequest(
                Request.Method.POST, getFullAds,
                response -> {
                    hideProgress();
                    try {
                        Gson gson = new Gson();
                        // Gson maps the JSON array into AdModel objects. A body that does not
                        // parse, or one that yields no list, throws and is caught as a parse
                        // error.
                        ArrayList<AdModel> list = gson.fromJson(response,
                                new TypeToken<ArrayList<AdModel>>() {
                                }.getType());
                        // An empty list skips the ad and goes straight to the main screen;
                        // otherwise only the first ad is used.
                        if (list.size() > 0) {
                            fullAdModel = list.get(0);
                            setAds();
                        } else switch2Main();
                    } catch (Exception e) {
                        exitDialog.messageDialog(getString(R.string.error), getString(R.string.connect_error_parser));
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Same error mapping as the version check, but with exitDialog, and the
                    // progress bar stays visible.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        exitDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_timeout));
                    } else if (error instanceof AuthFailureError) {
                        exitDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_auth_failure));
                    } else if (error instanceof ServerError) {
                        exitDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.message_server_problem));
                    } else if (error instanceof NetworkError) {
                        exitDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_network));
                    } else if (error instanceof ParseError) {
                        exitDialog.messageDialog(getResources().getString(R.string.error),
                                getResources().getString(R.string.connect_error_parser));
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
                return parameter.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Overrides StringRequest's form-encoded default so the server reads the body as
                // JSON.
                return "application/json";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    private void setAds() {
        // Glide loads the image asynchronously: a half-resolution thumbnail comes first and the
        // logo is shown on error. The countdown starts at once and does not wait for the image.
        Glide.with(WelcomeActivity.this)
                .load(fullAdModel.getImgUrl())
                .thumbnail(0.5f)
                .error(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_full_ad);
        RL_Full_ad.setVisibility(View.VISIBLE);
        countDown = 5;
        text_full_ad_time.setText(getString(R.string.skip_text, countDown));
        // The first tick runs one second after the overlay appears.
        handler.postDelayed(countDownTimer, 1000);
    }

    private void closeAds() {
        // Stops any pending tick, so the timer cannot navigate after the user has already chosen.
        handler.removeCallbacks(countDownTimer);
        RL_Full_ad.setVisibility(View.GONE);
    }

    private void switch2Main() {
        // Falls back to an empty string, which gives "?rid=" with no value.
        String token = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                .getString("fcmToken", "");
        // Logs only whether a token exists, never its value.
        Log.v(TAG, "Fcm Token:" + (token.isEmpty() ? "empty" : "present"));
        Intent intent = new Intent(WelcomeActivity.this, WebActivity.class);
        intent.putExtra("url", Website + "?rid=" + token);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        this.finish();
    }

    /**
     * Leaving out the super call disables Back, so the chain cannot be cut off halfway through.
     */
    @Override
    public void onBackPressed() {
        //避免在這使用者不小心按到「返回鍵」
    }

    //取得當前版號
    private int getVersionCode() {
        // Relies on packInfo filled in onCreate.
        return packInfo.versionCode;
    }

    //取得當前版本名字
    private String getVersionName() {
        return packInfo.versionName;
    }

    /**
     * 顯示進度條
     */
    private void showProgress() {
        // Changes visibility only when the bar is hidden, so repeated calls do nothing.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隱藏進度條
     */
    private void hideProgress() {
        // Only acts when the bar is showing.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Below API 33 there is no POST_NOTIFICATIONS runtime permission, so the chain goes straight
     * on.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            subscribeTopic();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                subscribeTopic();
            } else {
                // Request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        600
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both request sites use 600, so every notification-permission result lands in this
        // branch.
        if (requestCode == 600) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                subscribeTopic();
            } else {
                // True after a denial the user can still reverse, which leads to the rationale
                // dialog. Otherwise the app carries on without notifications, so every result
                // except the rationale path reaches subscribeTopic.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // Show request permission rationale
                    showRequestPermissionRationale();
                } else {
                    // Permission denied
                    subscribeTopic();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 弹窗提示作用
     */
    private void showRequestPermissionRationale() {
        // This dialog's OK repeats the request, and its Cancel continues the chain.
        requestDialog.messageDialogWithCancel(getString(R.string.permission_required_notification),
                getString(R.string.notification_permission_denied, getString(R.string.app_name)));
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Parallel arrays read with the same index, so they must stay the same length.
            String[] channel_ids = {getString(R.string.default_channel_id)};
            String[] channel_names = {getString(R.string.default_channel_name)};
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            for (int i = 0; i < channel_ids.length; i++) {
                // Every channel defined here gets IMPORTANCE_HIGH.
                NotificationChannel channel = new NotificationChannel(channel_ids[i], channel_names[i], NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            // Saved after the channels are created, so onCreate skips this on later launches.
            PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this)
                    .edit().putBoolean("createNotificationChannels", true).apply();
        }
    }


}
