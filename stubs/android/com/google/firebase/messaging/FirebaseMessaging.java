// Stand-in for Firebase Messaging (a push service that can't be had here): topic subscriptions are
// kept in a set in this process; auto-init has nothing to start and is ignored. Tasks are real,
// already complete.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to now (a copy), for tests. */
    public synchronized Set<String> getTopics() {
        return new HashSet<>(topics);
    }

    public void setAutoInitEnabled(boolean enabled) {
    }
}
