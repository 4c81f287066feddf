// Part of the start (stubs/): runs in Robolectric's sandbox, launches the named component as
// Android would, plays the given events into it and prints what the screen shows after each step.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String PACKAGE = "com.dravevik.android";
    /** Each area's events; the first that knows a name plays it. */
    final List<Events> areas = new ArrayList<>(List.of(new CoreEvents(), new WebEvents(), new ServerEvents(), new WidgetEvents()));
    public final Application app = ApplicationProvider.getApplicationContext();
    public Activity screen;
    public LocalServer server;
    private int toastsSeen;
    private int requestsSeen;
    private Dialog dialogSeen;
    private final java.util.Deque<Activity> below = new java.util.ArrayDeque<>();

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = LocalServer.start();
        MediaStoreStandIn.install();
        String component = "WebViewActivity";
        Intent intent = new Intent();
        List<String[]> events = new ArrayList<>();
        String[] args = System.getProperty("start.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            if (arg.isEmpty()) continue;
            if (arg.equals("--debuggable")) {
                app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
                continue;
            }
            if (next == null) throw new IllegalArgumentException("missing value after " + arg);
            i++;
            switch (arg) {
                case "--component": component = next; break;
                case "--action": intent.setAction(next); break;
                case "--data": intent.setData(Uri.parse(next)); break;
                case "--extra": intent.putExtra(next.substring(0, next.indexOf('=')), next.substring(next.indexOf('=') + 1)); break;
                case "--event": events.add(next.split("=", 2)); break;
                case "--grant": shadowOf(app).grantPermissions(next); break;
                default: throw new IllegalArgumentException("unknown option " + arg);
            }
        }
        if (intent.getAction() == null && intent.getData() == null && intent.getExtras() == null
                && component.equals("WebViewActivity")) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        launch(component, intent);
        print("start " + component);
        for (String[] event : events) {
            String value = event.length > 1 ? event[1] : "";
            boolean played = false;
            for (Events area : areas) {
                if (area.play(this, event[0], value)) {
                    played = true;
                    break;
                }
            }
            if (!played) throw new IllegalArgumentException("unknown event " + event[0]);
            print("event " + event[0] + (value.isEmpty() ? "" : "=" + value));
        }
        server.stop();
    }

    public Class<?> componentClass(String name) throws ClassNotFoundException {
        for (String prefix : new String[]{"", PACKAGE + ".Activities.", PACKAGE + ".Activities.Widget.", "services."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** Starts an activity, or hands the intent to a receiver, as Android would. */
    @SuppressWarnings("unchecked")
    public void launch(String component, Intent intent) throws Exception {
        Class<?> type = componentClass(component);
        intent.setComponent(new ComponentName(app, type));
        if (Activity.class.isAssignableFrom(type)) {
            screen = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        } else {
            boolean played = false;
            for (Events area : areas) {
                played = played || area.play(this, "launch:" + type.getName(), intent.toUri(0));
            }
            if (!played) throw new IllegalArgumentException("cannot start " + component);
        }
        idle();
    }

    /** Runs what is due on the main thread and lets background work and the server answer. */
    public void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen and what the app did since the last print. */
    public void print(String step) throws Exception {
        System.out.println("== " + step);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName target = started.getComponent();
            if (target != null && target.getPackageName().equals(PACKAGE)) {
                System.out.println("started: " + target.getShortClassName() + extras(started));
                if (screen != null) below.push(screen);
                // The activity below is only pushed onto a local stack and stays resumed, unlike
                // Android, where starting a new activity pauses and then stops the previous one.
                screen = Robolectric.buildActivity((Class<Activity>) Class.forName(target.getClassName()), started).setup().get();
                idle();
            } else {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("started outside the app: " + describe(started)
                        + (inner != null ? " -> " + describe(inner) : ""));
            }
        }
        while (screen != null && screen.isFinishing() && !below.isEmpty()) {
            System.out.println("closed: " + screen.getClass().getSimpleName());
            screen = below.pop();
        }
        if (screen != null) {
            System.out.println("screen: " + screen.getClass().getSimpleName()
                    + (screen.isFinishing() ? " (finished)" : ""));
            printViews(screen.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? " [big picture]" : "")
                    + " on channel " + n.getChannelId());
        }
        for (Events area : areas) area.print(this);
        List<String> requests = server.requests();
        for (; requestsSeen < requests.size(); requestsSeen++) {
            System.out.println("server got: " + requests.get(requestsSeen));
        }
    }

    private void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String line = null;
        if (view instanceof WebView) {
            org.robolectric.shadows.ShadowWebView web = shadowOf((WebView) view);
            line = "web view: " + web.getLastLoadedUrl() + (web.getReloadInvocations() > 0 ? " (reloads: "
                    + web.getReloadInvocations() + ")" : "") + (web.getGoBackInvocations() > 0 ? " (back: " + web.getGoBackInvocations() + ")" : "");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line = view.getClass().getSimpleName() + " (image)";
        } else if (view instanceof AdapterView) {
            line = view.getClass().getSimpleName() + " with " + ((AdapterView<?>) view).getCount() + " rows";
        } else if (id != null && !(view instanceof ViewGroup)) {
            line = view.getClass().getSimpleName();
        }
        if (line != null) System.out.println(indent + line + (id != null ? "  #" + id : ""));
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent);
        }
    }

    static String describe(Intent intent) {
        return (intent.getAction() != null ? intent.getAction() : "")
                + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getType() != null ? " type " + intent.getType() : "") + extras(intent);
    }

    static String extras(Intent intent) {
        if (intent.getExtras() == null) return "";
        StringBuilder out = new StringBuilder();
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Uri) {
                out.append(out.length() == 0 ? " {" : ", ").append(key).append('=').append(value);
            }
        }
        return out.length() == 0 ? "" : out.append('}').toString();
    }
}
