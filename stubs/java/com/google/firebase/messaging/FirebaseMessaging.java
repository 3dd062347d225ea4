package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the Firebase client's FirebaseMessaging, called members only: the topics this app
 * is subscribed to are kept here, where a run can read them.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** The subscribed topics. */
    public final Set<String> topics = new CopyOnWriteArraySet<>();

    /** Throws IllegalStateException while there is no default FirebaseApp. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
