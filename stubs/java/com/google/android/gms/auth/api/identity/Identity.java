// Stand-in for Google Identity: no Play services here; sign-in hands back the id token of a test
// account that a test or the start names with setNextIdToken, else the result fails with
// ApiException.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class Identity {
    static final String EXTRA_ID_TOKEN =
            "com.google.android.gms.auth.api.identity.STAND_IN_ID_TOKEN";
    private static volatile String nextIdToken;

    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }

    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }

    /** Token every later sign-in hands back; null makes sign-ins fail. */
    public static void setNextIdToken(String idToken) {
        nextIdToken = idToken;
    }

    static String getNextIdToken() {
        return nextIdToken;
    }

    /** The result Intent a sign-in screen would return for this token (none when null). */
    public static Intent signInResult(String idToken) {
        Intent result = new Intent();
        if (idToken != null) {
            result.putExtra(EXTRA_ID_TOKEN, idToken);
        }
        return result;
    }
}
