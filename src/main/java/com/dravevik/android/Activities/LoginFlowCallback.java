/*
 * Reacts to each outcome of a social login handed to the registrar by performLogin, with every
 * handler running on the UI thread. A two-factor request asks the page to show its 2FA screen and
 * switches pendingFlowType, so the next Facebook token is validated instead of logged in. Success
 * reloads the page after flushing cookies. A confirmation request prompts for a code and retries
 * the same method. Errors return to the home page.
 */
package com.dravevik.android.Activities;

import Model.Enum.LoginMethod;
import Model.Enum.WebJSQueryLiteral;
import Model.FlowType;
import Model.Web.JsQueryValue;

import app.util.CookieUtils;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import listeners.LoginFlowListener;

class LoginFlowCallback implements LoginFlowListener {
    final WebViewActivity activity;

    LoginFlowCallback(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTwoFactorRequired() {
        activity.runOnUiThread(() -> {
            activity.webChromeClient.clearWebData();
            CookieUtils.flushCookies();

            // The script text comes from the query literal, and the empty callback discards its
            // result.
            final String requestTokenJS = new JsQueryValue(
                    WebJSQueryLiteral.EXECUTE_2FA_UI_JS).getValue();
            activity.webView.evaluateJavascript(requestTokenJS, result -> {
            });

            activity.pendingFlowType = FlowType.TWOFA;
        });
    }

    @Override
    public void onSuccess(String jwtToken) {
        activity.runOnUiThread(() -> {
            activity.webChromeClient.clearWebData();
            CookieUtils.flushCookies();
            // Cookies are flushed before the reload so the reloaded page sees them.
            activity.webView.reload();
        });
    }

    @Override
    public void onConfirmationRequired(@Nullable String msg, @NonNull LoginMethod methodUsed) {
        activity.runOnUiThread(() -> {
            activity.webChromeClient.clearWebData();

            // With a null message nothing is shown, and the login ends here after only clearing
            // web data.
            if (msg != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                final EditText editText = new EditText(activity);

                editText.setHint(msg);
                dialog.setMessage(msg);
                dialog.setView(editText);
                dialog.setPositiveButton("OK", (dlg, which) -> {
                    final String input = editText.getText().toString();
                    // An empty entry closes the dialog without retrying. A non-empty entry retries
                    // the same login method with no token and the typed code.
                    if (!input.isEmpty()) {
                        activity.performLogin(null, methodUsed, input);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onError(@NonNull Error error) {
        activity.runOnUiThread(() -> {
            activity.webChromeClient.clearWebData();
            // Any error clears web data and falls back to the home or saved page before showing
            // the message.
            activity.loadHomeUrl();

            if (error.getMessage() != null) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

}
