// Stand-in for Play's in-app update factory: no Play Store here; answers "no update" unless a test
// or the start sets availability and install status. An update flow starts an activity for result
// (action ACTION_UPDATE_FLOW, extra "updateType") so a test can see and answer it, or fails to send
// when a test says so.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppUpdateManagerFactory {
    public static final String ACTION_UPDATE_FLOW =
            "com.google.android.play.core.appupdate.STAND_IN_UPDATE";

    private static volatile int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static volatile int installStatus = InstallStatus.UNKNOWN;
    private static volatile boolean flowSendFails;
    private static final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicInteger startedFlowCount = new AtomicInteger();
    private static final AtomicInteger completeUpdateCount = new AtomicInteger();

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(new AppUpdateInfo(updateAvailability, installStatus));
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
                listeners.remove(listener);
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType,
                                                    Activity activity, int requestCode)
                    throws IntentSender.SendIntentException {
                if (!info.isUpdateTypeAllowed(appUpdateType)) {
                    return false;
                }
                if (flowSendFails) {
                    throw new IntentSender.SendIntentException("update flow could not be sent");
                }
                Intent flow = new Intent(ACTION_UPDATE_FLOW)
                        .setPackage(activity.getPackageName())
                        .putExtra("updateType", appUpdateType);
                try {
                    activity.startActivityForResult(flow, requestCode);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                startedFlowCount.incrementAndGet();
                return true;
            }

            @Override
            public Task<Void> completeUpdate() {
                completeUpdateCount.incrementAndGet();
                return Tasks.forResult(null);
            }
        };
    }

    /** An UpdateAvailability code for later getAppUpdateInfo answers. */
    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    /** Later update flows fail to send, as a cancelled flow intent does. */
    public static void setFlowSendFails(boolean fails) {
        flowSendFails = fails;
    }

    /** An InstallStatus code for later getAppUpdateInfo answers. */
    public static void setInstallStatus(int status) {
        installStatus = status;
    }

    /** Sets the install status and tells every registered listener, on the calling thread. */
    public static void pushInstallState(int status) {
        installStatus = status;
        InstallState state = new InstallState(status);
        for (InstallStateUpdatedListener listener : listeners) {
            listener.onStateUpdate(state);
        }
    }

    public static int getListenerCount() {
        return listeners.size();
    }

    public static int getStartedFlowCount() {
        return startedFlowCount.get();
    }

    public static int getCompleteUpdateCount() {
        return completeUpdateCount.get();
    }

    public static void reset() {
        updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
        installStatus = InstallStatus.UNKNOWN;
        flowSendFails = false;
        listeners.clear();
        startedFlowCount.set(0);
        completeUpdateCount.set(0);
    }
}
