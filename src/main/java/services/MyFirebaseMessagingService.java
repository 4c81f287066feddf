/*
 * Turns incoming push data messages into device notifications and passes new push tokens to the
 * token service. A message with a body and an image URL goes through NotificationImageTask, which
 * downloads the image off the main thread and then shows a picture notification. A body without an
 * image is shown as text at once, and a message without a body shows nothing. Each notification
 * opens WebViewActivity with the url and urlAnalytics extras, and an impression is reported when
 * the analytics URL is non-empty.
 */
package services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.session.ActionReporter;
import app.session.TokenService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dravevik.android.Activities.WebViewActivity;
import com.dravevik.android.R;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Firebase message processing Service
 * 1. Should manage Token changes
 * 2. Should open a notification when Payload is received
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Built with the service itself as context when the service is instantiated; onNewToken is its
     * only user here.
     */
    private final TokenService tokenHandler = new TokenService(this);

    /**
     * Runs before each notification; creating a channel with an id that already exists does not
     * add a second channel. Public lock-screen visibility lets the full text show on a locked
     * device.
     */
    private static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns a bare builder for the channel id; callers set content, style and priority
     * themselves.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelId,
                                     int importance) {
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * This method displays a notification on the device if we have the permission to do so
     *
     * @param context      context used to build the notification
     * @param message      Notification message.
     * @param url          Optional URL to be opened when the notification is clicked
     * @param urlAnalytics Optional analytics URL to collect actions related to the notification
     * @param bitmap       optional image shown as a big picture
     */
    private static void showNotification(Context context, String message, String url, String urlAnalytics, Bitmap bitmap) {
        final Intent startIntent = new Intent(context, WebViewActivity.class);
        startIntent.setAction(Constants.IntentActions.startForegroundAction);
        startIntent.putExtra("message", message);
        startIntent.putExtra("urlAnalytics", urlAnalytics);
        startIntent.putExtra("url", url);

        createNotificationChannel(context);

        // Tapping the notification opens this intent, which carries url and urlAnalytics; callers
        // pass empty strings rather than null.
        Intent intent = new Intent(context, WebViewActivity.class);
        // put url Analytics
        intent.putExtra("urlAnalytics", urlAnalytics);
        // put optional url
        intent.putExtra("url", url);
        // The request code comes from the current time, so notifications posted a millisecond or
        // more apart get separate PendingIntents; with one shared code, FLAG_UPDATE_CURRENT would
        // overwrite the extras of the earlier one. Android 12 and later require the mutability
        // flag to be stated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                createBuilder(context, context.getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_DEFAULT)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setSound(notificationSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        // A small icon is required for a notification to post; the color tints it with the app's
        // base color.
        builder.setSmallIcon(R.drawable.ic_notif_white);
        builder.setColor(context.getResources().getColor(R.color.base_color));
        if(bitmap != null) {
            // A downloaded image replaces the big-text style with a big-picture style. Passing
            // null as the large icon hides it when the notification is expanded, and the cast
            // selects the Bitmap overload.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Without the notification permission the method returns before reporting an impression or
        // posting, so nothing is counted for a notification that was never shown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // report the notification impression on the main thread
        Handler h = new Handler(Looper.getMainLooper());
        // An empty analytics URL, which is how a missing one arrives from onMessageReceived, skips
        // the report.
        if (!urlAnalytics.isEmpty()) {
            h.post(() -> {
                ActionReporter.report(context, urlAnalytics, "impression");
            });
        }
        // Id 0 is shared, so each call replaces any notification this code posted before.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Get message URL
        String url = remoteMessage.getData().get("url");
        // Fields are read from the data payload only; any of them is null when the sender omits
        // it.
        String urlAnalytics = remoteMessage.getData().get("url_analytics");
        // Get the notification message
        String message = remoteMessage.getData().get("body");
        // Get the image url if available and display notification with that
        String imageUrl = remoteMessage.getData().get("image");
        if (imageUrl != null && message != null) {
            Handler h = new Handler(Looper.getMainLooper());
            // AsyncTask.execute must be called on the main thread, hence the post. The application
            // context is passed because the task outlives this call. Nulls become empty strings
            // here, and the task's constructor takes urlAnalytics before url.
            h.post(() -> new NotificationImageTask(this.getApplicationContext(), message, imageUrl, urlAnalytics == null ? "" : urlAnalytics, url == null ? "" : url).execute(new Void[0]));
        }
        // Otherwise show a text-only notification
        else if (message != null) {
            // A body without an image is shown immediately with no network call; with no body
            // nothing is shown.
            showNotification(this, message, url == null ? "" : url, urlAnalytics == null ? "" : urlAnalytics, null);
        }
    }

    /**
     * Hands a new non-empty token to the token service.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // An empty token is not stored, though the superclass still receives it.
        if (!token.isEmpty()) {
            tokenHandler.storeToken(token);
        }
    }

    /**
     * Downloads the image on a background thread, then shows the notification from the main thread
     * with or without the picture. Because the AsyncTask is raw, results travel as Object and are
     * cast back.
     */
    private static class NotificationImageTask extends AsyncTask {

        private String body;
        private String imageUrl;
        private String url;
        private Context context;
        private String urlAnalytics;

        NotificationImageTask(Context context, String body, String imageUrl, String urlAnalytics, String url) {
            this.body = body;
            this.context = context;
            this.url = url;
            this.imageUrl = imageUrl;
            this.urlAnalytics = urlAnalytics;
        }

        /**
         * Returns null for a URL not starting with http, a non-success response, an IOException,
         * or data BitmapFactory cannot decode. Try-with-resources closes the response only after
         * decoding returns.
         */
        protected Bitmap loadBitmap(Void... voids) {
            if (!imageUrl.isEmpty() && (imageUrl.startsWith("https") || imageUrl.startsWith("http"))) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request rq = new Request.Builder().url(this.imageUrl).build();
                    try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(rq))) {
                        if (response.isSuccessful()) {
                            InputStream inputStream = response.body().byteStream();
                            return BitmapFactory.decodeStream(inputStream);
                        }
                    }
                } catch (IOException e) {
                }
            }
            return null;
        }

        protected void deliverBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            Handler h = new Handler(Looper.getMainLooper());
            // onPostExecute already runs on the main thread, so this post only defers
            // showNotification to a later message in the main queue.
            h.post(() -> {
                showNotification(context, this.body, this.url, this.urlAnalytics, bitmap);
            });
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the main thread; the array passed to execute arrives here unchanged, so the
            // cast to Void[] holds.
            return loadBitmap((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with loadBitmap's result, which may be null.
            deliverBitmap((Bitmap) o);
        }

    }
}
