// Stand-in for Play services' availability check: no Play services here; answers SUCCESS unless a
// test or the start sets another ConnectionResult code, and cannot install anything.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile int availability = ConnectionResult.SUCCESS;
    private static final AtomicInteger makeAvailableCount = new AtomicInteger();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Code later checks answer, e.g. ConnectionResult.SERVICE_MISSING. */
    public static void setAvailability(int connectionResultCode) {
        availability = connectionResultCode;
    }

    public static int getMakeAvailableCount() {
        return makeAvailableCount.get();
    }

    public static void reset() {
        availability = ConnectionResult.SUCCESS;
        makeAvailableCount.set(0);
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /** Counts the call; succeeds only when services already answer SUCCESS. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        makeAvailableCount.incrementAndGet();
        int code = availability;
        if (code == ConnectionResult.SUCCESS) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new ApiException(new Status(code)));
    }
}
