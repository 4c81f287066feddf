// Stand-in for Google Identity's SignInClient: no Play services here; the sign-in Intent carries
// the preset test id token, and the credential is read back from the result Intent.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike Play services, shows no Google account screen: the pending intent opens an activity in
 * the app's own package and already carries the preset id token.
 */
public final class SignInClient {
    static final String ACTION_SIGN_IN =
            "com.google.android.gms.auth.api.identity.STAND_IN_SIGN_IN";

    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        Intent screen = Identity.signInResult(Identity.getNextIdToken())
                .setAction(ACTION_SIGN_IN)
                .setPackage(context.getPackageName());
        return Tasks.forResult(PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String idToken = data == null ? null : data.getStringExtra(Identity.EXTRA_ID_TOKEN);
        if (idToken == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        }
        return new SignInCredential(idToken);
    }
}
