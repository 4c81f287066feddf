/*
 * Reads details of the running app package: its PackageInfo, a user agent built from a string
 * resource plus the version name, and whether the build is debuggable.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dravevik.android.R;

public class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the package lookup fails, instead of throwing.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
        }
        return pInfo;
    }

    public String getUserAgent() {
        String versionName = getPackageInfo().versionName;
        // For resource text "Agent" and version "2.1", the result is "Agent 2.1".
        String userAgent = this.context.getString(R.string.user_agent) + " " + versionName;
        return userAgent != null ? userAgent : "";
    }

    public boolean isDebugEnabled() {
        return (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
