// Stand-in for Play's review token: no Play Store here; only made when a test turns reviews on.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
