// Stand-in for FCM topic subscriptions: no Firebase servers here; keeps the subscribed topics in
// memory for a test or the start to read.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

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

    /** The topics subscribed now, in the order first subscribed. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }

    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.topics.clear();
        }
    }
}
