/*
 * Stand-in for Firebase Cloud Messaging's service base class: the push service can't be had here, so
 * a new token reaches onNewToken from whoever plays Firebase's part (the README's start, a test).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
