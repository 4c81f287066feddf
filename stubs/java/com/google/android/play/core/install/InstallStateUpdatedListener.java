// Stand-in for Play's install state listener: no Play Store here; AppUpdateManagerFactory calls it.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
