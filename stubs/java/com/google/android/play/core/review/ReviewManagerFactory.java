// Stand-in for Play's in-app review factory: no Play Store here, so requestReviewFlow fails (the
// app shows its own dialog) unless a test turns reviews on; launched review flows are counted.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReviewManagerFactory {
    private static volatile boolean reviewAvailable;
    private static final AtomicInteger launchCount = new AtomicInteger();

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                if (!reviewAvailable) {
                    return Tasks.forException(new IllegalStateException("No Play Store here"));
                }
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                launchCount.incrementAndGet();
                return Tasks.forResult(null);
            }
        };
    }

    /** True makes requestReviewFlow succeed, as if the Play Store were there. */
    public static void setReviewAvailable(boolean available) {
        reviewAvailable = available;
    }

    public static int getLaunchCount() {
        return launchCount.get();
    }

    public static void reset() {
        reviewAvailable = false;
        launchCount.set(0);
    }
}
