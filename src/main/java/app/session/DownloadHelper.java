/*
 * Downloads a file through DownloadManagerHelper under a generated name and routes the system's
 * download-complete broadcast to the caller's receiver. The receiver is registered on this
 * instance's first download and kept, so later downloads reuse it.
 */
package app.session;

import Model.DownloadManagerHelper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class DownloadHelper {
    private final Context context;
    private final BroadcastReceiver receiver;
    private boolean receiverRegistered;

    public DownloadHelper(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    private String timestampName(String renamePrefix) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = dateFormat.format(new Date());
        Random rand = new Random();
        // Gives prefix_yyyyMMddHHmmss_N with N from 1 to 1000, such as igdoc_ followed by the 14
        // clock digits and _57.
        return renamePrefix + "_" + timeStamp + "_" + (1 + rand.nextInt(1000));
    }

    public void download(String url, String contentDisposition, String mimeType, String suffix) {
        String rename = timestampName("igdoc");
        // Only the ".bin" and "downloadfile" parts of the guessed name change, to the suffix and
        // the timestamped name; other names pass through unchanged.
        String defaultName = URLUtil.guessFileName(url, contentDisposition, mimeType).replace(".bin", suffix).replace("downloadfile", rename);
        DownloadManagerHelper manager = new DownloadManagerHelper();
        // Registered once, so each finished download reaches the receiver once.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(context, receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
        manager.enqueueDownload(context, url, defaultName);
    }
}
