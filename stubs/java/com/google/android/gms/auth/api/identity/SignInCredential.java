// Stand-in for Google Identity's credential: no Play services here; holds the preset test id token.
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    private final String googleIdToken;

    SignInCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
