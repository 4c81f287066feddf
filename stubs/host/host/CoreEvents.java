// Part of the start: events every screen knows (the back key, time passing, the network).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.time.Duration;

/**
 * Plays back, wait (main-looper time, in milliseconds) and network ("on" gives Wi-Fi, else none)
 * events, then idles the host; other names return false unidled.
 */
public final class CoreEvents implements Events {
    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        switch (name) {
            case "back":
                host.screen.onBackPressed();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(value)));
                break;
            case "network":
                setNetwork(host, value.equals("on"));
                break;
            default:
                return false;
        }
        host.idle();
        return true;
    }

    /** Turns the active network on (Wi-Fi) or off and sends the connectivity broadcast. */
    public static void setNetwork(AppHost host, boolean on) {
        ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = null;
        if (on) {
            capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        host.app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
