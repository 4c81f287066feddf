/*
 * Reacts to the device boot broadcast by passing the context to
 * WidgetNotification.scheduleWidgetUpdate. A null action or context is ignored, and any exception
 * is only printed.
 */
package com.dravevik.android.Activities.Widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        try {
            if (intent.action == null || context == null)
                return

            if (intent.action.equals("android.intent.action.BOOT_COMPLETED", ignoreCase = true)) {
                WidgetNotification.scheduleWidgetUpdate( context )
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
