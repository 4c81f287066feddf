package com.dravevik.android.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows a toast when a download completes and clears the pending download.
 */
 class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * Kept so the pending download on the activity's client can be cleared once the download is
     * reported complete.
     */
    private final WebViewActivity activity;

    DownloadCompleteReceiver(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context.getApplicationContext(), "Download completed",
                Toast.LENGTH_SHORT).show();
        // Clear pending download reference
        activity.webViewClient.pendingDownload = null;
    }
}
