// Stand-in for Play's in-app update API: no Play Store here; see AppUpdateManagerFactory for
// behaviour.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Declares only these calls; Play's interface also has other update-flow overloads.
 */
public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    void registerListener(InstallStateUpdatedListener listener);

    void unregisterListener(InstallStateUpdatedListener listener);

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                                     Activity activity, int requestCode)
            throws IntentSender.SendIntentException;

    Task<Void> completeUpdate();
}
