package app.util;

import android.content.Context;

/**
 * One per process: counts the resumes of the web view screen and keeps the time of the last one.
 */
public class SessionTracker {
    private static SessionTracker instance;
    private int resumeCount;
    private long lastResumedAt;

    private SessionTracker() {
    }

    public static synchronized SessionTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SessionTracker();
        }
        return instance;
    }

    public void onActivityResumed() {
        resumeCount++;
        lastResumedAt = System.currentTimeMillis();
    }
}
