/*
 * Keeps the latest push token in default shared preferences; a later token overwrites the earlier
 * one under the same key, and apply() writes it asynchronously.
 */
package com.belsario.ckslibrary;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        //WelcomeActivity 會把它當作主頁面的 rid
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("fcmToken", token).apply();
    }
}
