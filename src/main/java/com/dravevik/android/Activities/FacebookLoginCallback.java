/*
 * Receives the result of a Facebook login started by the activity and routes the access token by
 * its pendingFlowType. LOGIN passes the token to performLogin, while TWOFA clears web data,
 * flushes cookies and hands the token to the page's validateUAGToken script on the UI thread.
 * Cancel clears web data, and an error removes the child web view.
 */
package com.dravevik.android.Activities;

import Model.Enum.LoginMethod;
import Model.FlowType;

import app.util.CookieUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final WebViewActivity activity;

    FacebookLoginCallback(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        handleFacebookToken(loginResult);
    }

    @Override
    public void onCancel() {
        activity.webChromeClient.clearWebData();
    }

    @Override
    public void onError(FacebookException error) {
        activity.webChromeClient.removeChildWebView(false);
    }

    private void handleFacebookToken(LoginResult loginResult) {
        final String token = loginResult.getAccessToken().getToken();

        // Any other flow type, null included, drops the token.
        if (activity.pendingFlowType == FlowType.LOGIN) {
            activity.performLogin(token, LoginMethod.FACEBOOK, null);
        } else if (activity.pendingFlowType == FlowType.TWOFA) {
            activity.webChromeClient.clearWebData();
            CookieUtils.flushCookies();
            activity.runOnUiThread(() -> {
                final String validateJS = "validateUAGToken(\"" + token + "\"); true;";
                activity.webView.evaluateJavascript(validateJS, result -> {
                });
            });
        }
    }

}
