// Part of the start: the home-screen widget's events (placing, resizing, scheduled updates, row taps,
// the onboarding close button). It stands in for the launcher: it reads each widget's list through the
// app's RemoteViewsService, as a launcher does, and prints the rows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dravevik.android.Activities.Widget.NewsAppWidget;
import com.dravevik.android.Activities.Widget.NewsWidgetService;
import com.dravevik.android.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class WidgetEvents implements Events {
    private String widgets = "", widgetsShown = "", alarmShown = "";

    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        Context app = host.app;
        String[] v = value.split(":");
        switch (name) {
            case "widget":
                place(app, Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                break;
            case "widget-resize":
                resize(app, Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                break;
            case "auto-update":
                broadcast(app, new Intent(NewsAppWidget.Companion.getACTION_AUTO_UPDATE()));
                break;
            case "alarm":
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
                if (alarm == null) throw new IllegalStateException("no alarm scheduled");
                alarm.operation.send();
                settle();
                break;
            case "row-tap":
                tap(app, ids(app)[0], Integer.parseInt(value) - 1);
                break;
            case "close":
                host.screen.findViewById(R.id.close_modal_widget).performClick();
                break;
            default:
                return false;
        }
        host.idle();
        if (!name.equals("close") && !name.equals("row-tap")) {
            widgets = describe(app);
            widgetsShown = "";   // shown after each widget event, even when unchanged
        }
        return true;
    }

    /** Prints the widgets' rows and the scheduled alarm when they changed since the last print. */
    @Override
    public void print(AppHost host) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Intent fired = alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
        String now = fired == null ? "" : "alarm: every " + alarm.interval / 60000 + " min, broadcast "
                + fired.getAction() + " to " + fired.getComponent().getShortClassName() + "\n";
        if (!now.equals(alarmShown)) System.out.print(now);
        if (!widgets.equals(widgetsShown)) System.out.print(widgets);
        alarmShown = now;
        widgetsShown = widgets;
    }

    static ComponentName provider(Context app) {
        return new ComponentName(app, NewsAppWidget.class);
    }

    public static int[] ids(Context app) {
        return AppWidgetManager.getInstance(app).getAppWidgetIds(provider(app));
    }

    /** The launcher places widget {@code id} with that maximum height; the system then sends its first update. */
    public static void place(Context app, int id, int heightDp) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(id, provider(app));
        manager.updateAppWidgetOptions(id, height(heightDp));
        broadcast(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    /** The user resizes widget {@code id}; the system stores its options and tells the provider. */
    public static void resize(Context app, int id, int heightDp) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        manager.updateAppWidgetOptions(id, height(heightDp));
        broadcast(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)));
    }

    static Bundle height(int dp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dp);
        return options;
    }

    /** Sends the broadcast to the provider, as the system does, and waits for its updates. */
    public static void broadcast(Context app, Intent intent) throws Exception {
        app.sendBroadcast(intent.setComponent(provider(app)));
        settle();
    }

    /** Runs the main thread until the widgets' background updates have stopped coming (at most 10 s). */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000, quietSince = System.currentTimeMillis();
        String last = "";
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = String.valueOf(infos().values().stream().map(i -> System.identityHashCode(ReflectionHelpers.getField(i, "lastRemoteViews"))).toList());
            if (!now.equals(last)) quietSince = System.currentTimeMillis();
            last = now;
            Thread.sleep(50);
        }
    }

    private static Map<Integer, Object> infos() {
        return ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())), "widgetInfos");
    }

    /**
     * The widget's rows as a launcher shows them: the list's adapter intent (set by the provider) is
     * handed to the app's RemoteViewsService, whose factory is asked for its data and rows on a
     * background thread (as on a binder thread); the rows are applied into the widget's list.
     */
    public static List<View> rows(Context app, int id) throws Exception {
        RemoteViews views = ReflectionHelpers.getField(infos().get(id), "lastRemoteViews");
        Intent adapter = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) adapter = ReflectionHelpers.getField(action, "mIntent");
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(NewsWidgetService.class, adapter).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        List<RemoteViews> served = Executors.newSingleThreadExecutor().submit(() -> {
            factory.onDataSetChanged();
            List<RemoteViews> out = new ArrayList<>();
            for (int i = 0; i < factory.getCount(); i++) out.add(factory.getViewAt(i));
            return out;
        }).get();
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.news_widget_list);
        List<View> rows = new ArrayList<>();
        for (RemoteViews row : served) {
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(app, list));
        }
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) { return rows.get(i); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);   // the launcher lays the rows out in the list, where a tap finds them
        return rows;
    }

    /** Taps row {@code row} (from 0) of the widget's list as shown by {@link #rows}. */
    public static void tap(Context app, int id, int row) {
        ListView list = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.news_widget_list);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** "title | time ago" of a row. */
    public static String text(View row) {
        return ((TextView) row.findViewById(R.id.news_text_preview)).getText() + " | " + ((TextView) row.findViewById(R.id.published_time)).getText();
    }

    static String describe(Context app) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int id : ids(app)) {
            int height = AppWidgetManager.getInstance(app).getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            out.append("widget ").append(id).append(" (").append(height).append(" dp)");
            if (ReflectionHelpers.getField(infos().get(id), "lastRemoteViews") == null) {
                out.append(": not drawn\n");
                continue;
            }
            List<View> rows = rows(app, id);
            View empty = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.empty_view);
            out.append(rows.isEmpty() && empty.getVisibility() == View.VISIBLE ? ": empty view \"" + ((TextView) empty).getText() + "\"\n" : ": " + rows.size() + " rows\n");
            for (View row : rows) {
                out.append("  row: ").append(text(row))
                        .append(((ImageView) row.findViewById(R.id.news_image)).getDrawable() != null ? " | image\n" : " | no image\n");
            }
        }
        return out.length() == 0 ? "widgets: none\n" : out.toString();
    }
}
