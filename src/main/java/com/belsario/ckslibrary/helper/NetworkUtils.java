/*
 * Checks the active network for an activity and, when none is connected, shows a one-button error
 * dialog whose OK closes that activity.
 */
package com.belsario.ckslibrary.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belsario.ckslibrary.R;

public class NetworkUtils {
    private final Activity activity;

    public NetworkUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * 檢查網路，沒有網路時提示使用者並在按下「確定」後關閉畫面。
     */
    public boolean checkNetworkForceExit() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all, so both null and
        // not-connected fall through to the dialog.
        if (info != null && info.isConnected()) return true;
        new AllDialog(activity) {
            @Override
            protected void clickOk() {
                activity.finish();
            }

            @Override
            protected void clickCancel() {

            }
        }.messageDialog(activity.getString(R.string.error), activity.getString(R.string.message_check_connection));
        // Returns false at once while the dialog is still up; the caller must stop its own work on
        // false, since finish only runs later, when OK is tapped.
        return false;
    }
}
