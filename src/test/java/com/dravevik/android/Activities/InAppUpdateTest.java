/*
 * Checks the flexible in-app update across repeated launches. No flow starts without an available
 * update, and an available one starts a flow under request code 993. The saved
 * latestUpdateRequestedTime then blocks another flow for six days. A finished download shows a
 * restart snackbar, and a declined flow or one that fails to send removes the screen's install
 * listener.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import app.session.SecurePreferences;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.Test;

public class InAppUpdateTest extends ServerTestBase {

    @Test
    public void flexibleUpdateStartsAtMostEverySixDaysAndDownloadShowsRestart() throws Exception {
        launch();
        // With no update available, the first launch starts no flow.
        assertEquals(0, AppUpdateManagerFactory.getStartedFlowCount());

        AppUpdateManagerFactory.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        launch();
        assertEquals(993, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        launch();
        // A launch right after the first flow starts none, because the saved request time is
        // fresh.
        assertEquals(1, AppUpdateManagerFactory.getStartedFlowCount());
        // Backdating by 7 days (604,800,000 ms) passes the six-day gap, so the next launch starts
        // flow two.
        new SecurePreferences(activity).putString(String.valueOf(System.currentTimeMillis() - 7L * 86_400_000),
                "latestUpdateRequestedTime");
        launch();
        assertEquals(2, AppUpdateManagerFactory.getStartedFlowCount());

        AppUpdateManagerFactory.pushInstallState(InstallStatus.DOWNLOADED);
        // Three main-thread rounds give the install-state listener time to show the snackbar.
        await(() -> false, 3);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("An update has been downloaded.", text.getText().toString());

        // A declined flow removes this screen's install listener.
        int listeners = AppUpdateManagerFactory.getListenerCount();
        activity.onActivityResult(993, Activity.RESULT_CANCELED, null);
        assertEquals(listeners - 1, AppUpdateManagerFactory.getListenerCount());

        // A flow that fails to send is taken as declined, and the screen stays up.
        AppUpdateManagerFactory.setFlowSendFails(true);
        new SecurePreferences(activity).putString(String.valueOf(System.currentTimeMillis() - 7L * 86_400_000),
                "latestUpdateRequestedTime");
        listeners = AppUpdateManagerFactory.getListenerCount();
        launch();
        // The count is unchanged: the listener this launch added is removed again when the send
        // fails.
        assertEquals(listeners, AppUpdateManagerFactory.getListenerCount());
    }
}
