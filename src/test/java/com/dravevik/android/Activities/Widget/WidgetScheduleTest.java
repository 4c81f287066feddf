/*
 * Checks that the boot and package-replaced receivers schedule an hourly alarm that carries the
 * widget's auto-update action, and only for the right broadcasts. It also fires that alarm and
 * checks that every placed widget then fetches the latest news.
 */
package com.dravevik.android.Activities.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import host.LocalServer;
import host.WidgetEvents;

@RunWith(RobolectricTestRunner.class)
public class WidgetScheduleTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Cancels all alarms first, so the peeked alarm can only have been scheduled by this receiver;
     * null means the broadcast scheduled nothing.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduledAfter(BroadcastReceiver receiver, Intent broadcast) {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        receiver.onReceive(app, broadcast);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void bootAndOwnUpdateScheduleHourlyRefreshOfEveryWidget() throws Exception {
        // A replaced package that is not this app schedules nothing, and BootHandler ignores its
        // own package's replacement, leaving that case to UpdateHandler.
        assertNull(scheduledAfter(new UpdateHandler(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app"))));
        assertNull(scheduledAfter(new BootHandler(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        ShadowAlarmManager.ScheduledAlarm alarm = scheduledAfter(new BootHandler(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(AlarmManager.INTERVAL_HOUR, scheduledAfter(new UpdateHandler(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).interval);
        assertEquals(AlarmManager.INTERVAL_HOUR, scheduledAfter(new UpdateHandler(),
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.dravevik.android"))).interval);
        assertEquals(NewsAppWidget.Companion.getACTION_AUTO_UPDATE(), shadowOf(alarm.operation).getSavedIntent().getAction());

        LocalServer server = LocalServer.start();
        WidgetEvents.place(app, 1, 250);
        WidgetEvents.place(app, 2, 450);
        // Reset after placing, so the recorded requests come only from the alarm.
        server.reset();
        alarm.operation.send();
        // settle lets the background fetches finish before the requests are read.
        WidgetEvents.settle();
        // Two placed widgets give two fetches of the same endpoint, one for each widget.
        assertEquals(List.of("GET /en/api/articles/latest", "GET /en/api/articles/latest"), server.requests());
    }
}
