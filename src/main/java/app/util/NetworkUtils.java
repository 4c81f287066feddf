package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public abstract class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService("connectivity");
        // Only the active network counts. It is reported as connected when it uses cellular (0),
        // Wi-Fi (1) or Ethernet (3); any other transport alone returns false.
        NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        if (capabilities != null) {
            if (capabilities.hasTransport(0)) {
                return true;
            }
            if (capabilities.hasTransport(1)) {
                return true;
            }
            if (capabilities.hasTransport(3)) {
                return true;
            }
        }
        return false;
    }
}
