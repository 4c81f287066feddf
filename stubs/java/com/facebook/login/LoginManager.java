// Stand-in for the Facebook login SDK: no Facebook here; hands back the token of a test account
// that a test or the start names with setNextAccessToken, else cancels. Results arrive on the main
// thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String nextAccessToken;

    private FacebookCallback<LoginResult> callback;
    private List<String> lastPermissions = Collections.emptyList();
    private int loginCount;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Token every later login hands back; null makes logins cancel. */
    public static void setNextAccessToken(String token) {
        nextAccessToken = token;
    }

    public synchronized void registerCallback(CallbackManager manager,
                                              FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public synchronized void logInWithReadPermissions(Activity activity,
                                                      Collection<String> permissions) {
        loginCount++;
        lastPermissions = Collections.unmodifiableList(new ArrayList<>(permissions));
        final String token = nextAccessToken;
        final FacebookCallback<LoginResult> callback = this.callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onCancel();
            }
        });
    }

    /** Permissions asked for by the latest login. */
    public synchronized List<String> getLastPermissions() {
        return lastPermissions;
    }

    public synchronized int getLoginCount() {
        return loginCount;
    }

    /** Forgets the token, the callback and the recorded logins. */
    public static void reset() {
        nextAccessToken = null;
        synchronized (INSTANCE) {
            INSTANCE.callback = null;
            INSTANCE.lastPermissions = Collections.emptyList();
            INSTANCE.loginCount = 0;
        }
    }
}
