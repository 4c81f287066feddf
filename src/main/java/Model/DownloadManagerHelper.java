/*
 * Downloads a URL with the system DownloadManager and then offers the file in a share chooser.
 * enqueueDownload targets the public Downloads folder and adds User-Agent and cookie headers. It
 * registers a new DownloadReceiver for completion broadcasts and stores the enqueued id in it.
 * That receiver ignores other ids, unregisters itself, and shares the file only when the query
 * reports success.
 */
package Model;

import app.util.CookieUtils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.session.FileExtensions;

import com.dravevik.android.R;

import java.io.File;

import services.Constants;

public class DownloadManagerHelper {
    private DownloadReceiver downloadReceiver;

    /**
     * Returns the local file URI of a finished download, or null when no row matches the id, the
     * status is anything but successful, or the query throws. The cursor is closed by
     * try-with-resources.
     */
    private static Uri getDownloadedFileUri(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    return Uri.parse(uriString);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing for a null URI or one without a path. The MIME type comes from the file
     * extension, so an unknown extension leaves it null. getUriForFile needs this authority to
     * match a FileProvider declared in the manifest. Failures to launch the chooser are ignored.
     */
    private static void shareDownloadedFile(Context context, @Nullable Uri fileUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (fileUri != null && fileUri.getPath() != null) {
            File file = new File(fileUri.getPath());
            String extension = FileExtensions.getFileExtension(fileUri.getPath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Uri shareUri = FileProvider.getUriForFile(context, "com.dravevik.android" + context.getString(R.string.file_provider_name), file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.setType(mimeType);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(shareIntent, ""));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each call replaces the downloadReceiver field with a new receiver, so only the latest one is
     * held here. Earlier receivers stay registered until their own download completes.
     */
    public long enqueueDownload(Context context, String url, String fileName) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        String cookies = CookieUtils.getCookies(context);
        request.addRequestHeader("User-Agent", Constants.UserAgentProvider.buildUserAgent(context));
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }

        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 (TIRAMISU) registerReceiver takes an explicit export flag; older
        // versions use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }

        downloadReceiver.downloadId = downloadManager.enqueue(request);
        return downloadReceiver.downloadId;
    }

    /** Shares the one download it was registered for, then unregisters itself. */
    public static class DownloadReceiver extends BroadcastReceiver{
        /**
         * -1 means no id has been assigned yet. onReceive also rejects a broadcast without
         * EXTRA_DOWNLOAD_ID, since that reads as -1.
         */
        private long downloadId = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId != -1 && downloadId == this.downloadId) {
                // Unregistering first means this receiver handles only one completion. A failed
                // download also broadcasts completion, but the status check then returns null and
                // nothing is shared.
                context.unregisterReceiver(this);
                Uri downloadedFileUri = getDownloadedFileUri(context, downloadId);
                if (downloadedFileUri != null) {
                    shareDownloadedFile(context, downloadedFileUri);
                }
            }
        }
    }
}
