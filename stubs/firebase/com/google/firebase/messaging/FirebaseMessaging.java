/*
 * Stand-in for Firebase Cloud Messaging, a push service that can't be had here: it records the topics
 * that the app subscribes to and completes each subscription on its own. Only a test sets failure.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    public static final List<String> topics = new ArrayList<>();
    public static Exception failure;
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (failure != null) return Tasks.forException(failure);
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
