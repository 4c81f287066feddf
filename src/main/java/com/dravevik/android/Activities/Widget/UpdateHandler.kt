/*
 * After an app update, passes the context to WidgetNotification.scheduleWidgetUpdate. For
 * MY_PACKAGE_REPLACED it does so directly, and for the general PACKAGE_REPLACED only when the
 * replaced package is this app. Exceptions are printed and swallowed.
 */
package com.dravevik.android.Activities.Widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent?.action == null || context == null)
                return

            if (intent.action.equals("android.intent.action.MY_PACKAGE_REPLACED", ignoreCase = true)) {
                WidgetNotification.scheduleWidgetUpdate( context )
            }
            else if ("android.intent.action.PACKAGE_REPLACED" == intent.action) {
                // Missing data makes !! throw, which the catch below only prints.
                val packageUri = intent.data!!
                // For a package URI, the scheme-specific part is the package name.
                if (packageUri.schemeSpecificPart == context.packageName) {
                    WidgetNotification.scheduleWidgetUpdate( context )
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
