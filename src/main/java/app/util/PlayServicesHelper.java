/*
 * Checks that Google Play services are usable on this device. When they are not but the user can
 * fix it, it starts the library's flow to install, update or enable them.
 */
package app.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesHelper {
    public static void ensurePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        // Errors the user cannot resolve are left alone.
        if (resultCode != ConnectionResult.SUCCESS && availability.isUserResolvableError(resultCode)) {
            // The returned Task is not awaited, so the method returns at once.
            availability.makeGooglePlayServicesAvailable(activity);
        }
    }
}
