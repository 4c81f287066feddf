// Part of the start: the server-backed events (bridge messages, sign-in results, push token and messages, updates).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.session.SessionStore;
import services.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays server-backed events: bridge messages sent from a separate thread, page loads, next Google
 * or Facebook tokens, dialog buttons and prompts, push tokens and messages to a freshly built
 * messaging service, notification taps and update states, then idles the host. After a bridge
 * message it answers the latest sign-in request once, tracked in signInSeen. page-finished and
 * tap-notification wait up to 40 times 50 ms for a new server request. print builds session,
 * analytics, topic, channel and server state and prints only lines absent from the previous print,
 * starting from stateSeen's empty-session text.
 */
final class ServerEvents implements Events {
    private static ShadowActivity.IntentSenderRequest signInSeen;
    private static String stateSeen = "session: user null, usid null, location null\nanalytics collection: on\nserver tokens: {}\nserver actions: []\ntopics: []\n";

    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        switch (name) {
            case "bridge":   // the page calls IGABridge.sendMessage(value) on the web engine's thread
                Object bridge = shadowOf(webView(host)).getJavascriptInterface("IGABridge");
                Thread page = new Thread(() -> ((Model.Web.JSBridge) bridge).sendMessage(value));
                page.start();
                page.join();
                host.idle();
                answerSignIn(host.screen);
                break;
            case "page-finished":   // the web view loads the site page and the engine reports it finished
                int before = host.server.requests().size();
                webView(host).loadUrl(value);
                shadowOf(webView(host)).getWebViewClient().onPageFinished(webView(host), value);
                for (int i = 0; i < 40 && host.server.requests().size() == before; i++) Thread.sleep(50);
                break;
            case "google":
                Identity.setNextIdToken(value);
                break;
            case "facebook":
                LoginManager.setNextAccessToken(value);
                break;
            case "dialog":
                button(value);
                break;
            case "prompt":   // types into the dialog's text field and presses OK
                ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText(value);
                button("positive");
                break;
            case "token":
                service(host).onNewToken(value);
                break;
            case "message":   // body=...,url=...,url_analytics=...,image=...
                Map<String, String> data = new HashMap<>();
                for (String kv : value.split(",")) data.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                service(host).onMessageReceived(new RemoteMessage(data));
                break;
            case "launch:services.MyFirebaseMessagingService":   // --extra k=v... as the message's data
                Intent intent = Intent.parseUri(value, 0);
                Map<String, String> extras = new HashMap<>();
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) extras.put(key, intent.getStringExtra(key));
                }
                service(host).onMessageReceived(new RemoteMessage(extras));
                break;
            case "tap-notification":
                before = host.server.requests().size();
                java.util.List<Notification> posted = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
                posted.get(posted.size() - 1).contentIntent.send();   // as the system does on a tap
                Intent opened = shadowOf(host.app).getNextStartedActivity();
                System.out.println("started: " + opened.getComponent().getShortClassName() + AppHost.extras(opened));
                host.launch(opened.getComponent().getClassName(), opened);
                for (int i = 0; i < 40 && host.server.requests().size() == before; i++) Thread.sleep(50);
                break;
            case "update":
                if (value.equals("downloaded")) {
                    AppUpdateManagerFactory.pushInstallState(InstallStatus.DOWNLOADED);
                } else {   // the store has an update; the app is started again from the launcher
                    AppUpdateManagerFactory.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
                    host.launch("WebViewActivity", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                }
                break;
            default:
                return false;
        }
        host.idle();
        return true;
    }

    private static WebView webView(AppHost host) {
        return host.screen.findViewById(com.dravevik.android.R.id.webview);
    }

    /** The stand-in Google sign-in screen answers at once with the token it was started with. */
    private static void answerSignIn(Activity screen) {
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        if (request == null || request == signInSeen) return;
        signInSeen = request;
        Intent result = shadowOf(((org.robolectric.fakes.RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    private static MyFirebaseMessagingService service(AppHost host) {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static void button(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(id) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(id)).performClick();
    }

    private static android.view.View find(android.view.View view) {
        if (view instanceof EditText) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints what the server-backed parts changed that the screen does not show. */
    @Override
    public void print(AppHost host) {
        StringBuilder out = new StringBuilder();
        WebView web = host.screen == null ? null : webView(host);
        if (web != null && shadowOf(web).getLastEvaluatedJavascript() != null) {
            out.append("web view ran: ").append(shadowOf(web).getLastEvaluatedJavascript()).append('\n');
        }
        if (web != null && shadowOf(web).getReloadInvocations() > 0) {
            out.append("web view reloaded ").append(shadowOf(web).getReloadInvocations()).append("x\n");
        }
        SessionStore session = new SessionStore(host.app);
        out.append("session: user ").append(session.getUserId()).append(", usid ").append(session.getCrsToken())
                .append(", location ").append(session.getLocation()).append('\n');
        out.append("analytics collection: ").append(FirebaseAnalytics.getInstance(host.app).isAnalyticsCollectionEnabled() ? "on" : "off").append('\n');
        out.append("topics: ").append(FirebaseMessaging.getInstance().getSubscribedTopics()).append('\n');
        for (NotificationChannel channel : host.app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            out.append("channel: ").append(channel.getId()).append(" \"").append(channel.getName()).append("\"\n");
        }
        out.append("server tokens: ").append(host.server.tokens()).append('\n');
        out.append("server actions: ").append(host.server.actions()).append('\n');
        String now = out.toString();
        StringBuilder changed = new StringBuilder();
        for (String line : now.split("\n")) {
            if (!stateSeen.contains(line + "\n")) changed.append(line).append('\n');
        }
        stateSeen = now;
        System.out.print(changed);
    }
}
