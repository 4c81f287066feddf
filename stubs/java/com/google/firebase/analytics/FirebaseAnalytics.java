// Stand-in for Firebase Analytics: no Firebase servers here; sends nothing and only keeps the
// collection flag (on by default) for a test or the start to read.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public static void reset() {
        INSTANCE.collectionEnabled = true;
    }
}
