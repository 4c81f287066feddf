// Stand-in for the Facebook SDK's access token: no Facebook here; holds the token a test or the
// start names.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
