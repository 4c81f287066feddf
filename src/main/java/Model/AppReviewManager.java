/*
 * Decides when to ask for a store review and shows the request. showRateApp checks a 61-day window
 * against the last-ask time in SecurePreferences. It then asks the Play in-app review API for a
 * ReviewInfo and launches its flow. If that request fails, it shows an AlertDialog that links to
 * the store listing instead. Launching the flow, opening the store and both dismiss buttons write
 * the current time, which restarts the window; cancelling the dialog writes nothing.
 */
package Model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.session.SecurePreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dravevik.android.R;

import android.app.AlertDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class AppReviewManager {
    /**
     * Preference key for the last-ask time, kept as a decimal string of epoch milliseconds.
     */
    private final String latestReviewDateStorageKey = "latestReviewDateStorageKey";
    private final Activity activity;
    private final ReviewManager reviewManager;
    private final SecurePreferences contentStorageUtil;

    public AppReviewManager(@NonNull Activity activity) {
        this.activity = activity;
        reviewManager = ReviewManagerFactory.create(activity);
        contentStorageUtil = new SecurePreferences(activity.getApplicationContext());
    }

    /**
     * True when no time is stored or the stored time is more than 61 days old: a time saved 70
     * days ago passes, one saved 30 days ago does not. A non-numeric stored value makes
     * Long.parseLong throw NumberFormatException.
     */
    private boolean checkRatingWindow(){
        String latestAskDate = contentStorageUtil.getString(latestReviewDateStorageKey);
        if (latestAskDate == null) return true;

        Instant storedDate = Instant.ofEpochMilli(Long.parseLong(latestAskDate));
        Instant minimumDate = Instant.now().minus(61, ChronoUnit.DAYS);

        return storedDate.isBefore(minimumDate);
    }

    private void saveLatestRatingDate(){
        Long currentTime = System.currentTimeMillis();
        contentStorageUtil.putString(String.valueOf(currentTime), latestReviewDateStorageKey);
    }

    private void showDebugToast(@NonNull String message){
    }

    private void showRateAppFallbackDialog(){
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_btn_pos, (dialog, which) -> redirectToPlayStore())
                .setNegativeButton(R.string.rate_btn_neg, (dialog, which) -> saveLatestRatingDate())
                .setNeutralButton(R.string.rate_btn_later, (dialog, which) -> saveLatestRatingDate())
                .setOnCancelListener(dialog -> {

                })
                .show();
    }

    /**
     * Saves the ask time before leaving, then opens the market: URI. If no app handles that
     * scheme, ActivityNotFoundException switches to the https store page.
     */
    public void redirectToPlayStore() {
        final String appPackageName = activity.getPackageName();
        try {
            saveLatestRatingDate();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void showRateApp(){
        if (checkRatingWindow()) {
            showDebugToast("Review Requested");
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    // The time is saved as soon as the flow launches, whatever the user then does
                    // in it.
                    saveLatestRatingDate();
                    showDebugToast("Review Request Processed by Google");
                    flow.addOnCompleteListener(task1 -> {

                    });
                } else {
                    showRateAppFallbackDialog();
                }
            });
        } else {
            showDebugToast("Review Request does not meet criteria (10 min)");
        }
    }
}
