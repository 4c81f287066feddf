package com.dravevik.android.Activities.Widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object WidgetNotification {
    /**
     * Sends NewsAppWidget.ACTION_AUTO_UPDATE every hour. The same request code and intent replace
     * an earlier schedule instead of adding one.
     */
    fun scheduleWidgetUpdate(context: Context) {
        val intent = Intent(context, NewsAppWidget::class.java).setAction(NewsAppWidget.ACTION_AUTO_UPDATE)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR, pendingIntent)
    }
}
