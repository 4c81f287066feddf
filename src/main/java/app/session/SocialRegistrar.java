/*
 * Registers a user from a Google or Facebook token. register reads the CRS token, builds a
 * multipart form and sends it to the register URL for the stored location, with stored cookies,
 * referer and user agent. On a reply, response cookies are synced, storeUserFields records the
 * confirmation text and user id, and handleAuthResponse turns the JSON into at most one listener
 * call. handleAuthResponse reads the confirmation text that storeUserFields has just written, so
 * those two calls must stay in that order.
 */
package app.session;

import Model.Enum.LoginMethod;

import android.content.Context;

import listeners.LoginFlowListener;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dravevik.android.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import services.Constants;

import app.util.CookieUtils;

public class SocialRegistrar {
    private final Context context;
    public OkHttpClient client;
    public SessionStore session;
    public SecurePreferences prefs;
    public TokenService tokenService;

    public SocialRegistrar(Context context) {
        this.context = context;
        this.tokenService = new TokenService(context);
        this.prefs = new SecurePreferences(context);
        this.client = new OkHttpClient();
        this.session = new SessionStore(context);
    }

    /**
     * A stored confirmation text wins over every flag. Example: {"ok":true,"user_id":"7"} first
     * clears the text, so onSuccess gets the sso_token or "". {"success":true,"need_email":"x"}
     * stores x, so onConfirmationRequired gets x. With neither, a redirect of two-factor auth asks
     * for the second factor, and anything else reports an error.
     */
    private void handleAuthResponse(LoginFlowListener listener, LoginMethod method, JSONObject response) throws JSONException {
        if (listener == null) return;
        String confirmationText = this.session.getConfirmationText();
        boolean needsConfirmation = confirmationText != null && !confirmationText.isEmpty();
        // getBoolean throws JSONException on a value that is not a boolean, which sendRequest
        // turns into the generic error message.
        boolean success = (response.has("ok") && response.getBoolean("ok")) || (response.has("success") && response.getBoolean("success"));
        boolean twoFactor = response.has("redirect") && response.getString("redirect").equals("two-factor auth");
        boolean hasError = response.has("error");
        
        String token = "";
        // Only a JSON string counts; a null, a number or a missing key leaves the token empty.
        if (response.has("sso_token") && !response.isNull("sso_token") && response.get("sso_token") instanceof String) {
            token = response.getString("sso_token");
        }

        if (!needsConfirmation && success && !hasError) {
            listener.onSuccess(token);
        } else if (needsConfirmation) {
            listener.onConfirmationRequired(confirmationText, method);
        } else if (twoFactor) {
            listener.onTwoFactorRequired();
        } else {
            String msg = this.context.getString(R.string.error_please_try_again);
            if (hasError) {
                try {
                    // The server's error text replaces the generic message.
                    msg = response.getString("error");
                } catch (JSONException ignored) {}
            }
            listener.onError(new Error(msg));
        }
    }

    private RequestBody buildRegisterRequest(String crsToken, String socialToken, String email, LoginMethod method) {
        // Null arguments leave their part out, and any method other than GOOGLE selects
        // registerFromFacebook.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("platform", "android")
                .addFormDataPart("uag", "1")
                .addFormDataPart("process", method == LoginMethod.GOOGLE ? "registerFromGoogle" : "registerFromFacebook");

        if (crsToken != null) {
            builder.addFormDataPart("usid", crsToken);
        }
        if (socialToken != null) {
            builder.addFormDataPart("access_token", socialToken);
        }
        if (email != null) {
            builder.addFormDataPart("confirm_email", email);
        }

        return builder.build();
    }

    private void storeUserFields(JSONObject json) {
        try {
            if (json.has("success")) {
                // The key success with any value makes need_email required. When need_email is
                // missing, the exception skips the ok block below too.
                String needsConfirmationEmail = json.getString("need_email");
                this.session.setConfirmationText(needsConfirmationEmail);
            }

            if (json.has("ok") && json.getBoolean("ok")) {
                // setConfirmationText writes at once, so handleAuthResponse sees the cleared text,
                // while setUserId writes on a new thread.
                this.session.setConfirmationText("");
                String userId = json.getString("user_id");
                this.session.setUserId(userId);
            }
        } catch (JSONException ignored) {}
    }

    private void sendRequest(RequestBody body, LoginMethod method, LoginFlowListener listener) {
        Request request = buildRequest(body);

        FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Cookies from every reply are synced before its body is read.
                    CookieUtils.syncResponseCookies(response.headers(), context);

                    if (response.body() != null) {
                        // string reads and closes the body; a body that is not a JSON object
                        // throws JSONException.
                        JSONObject json = new JSONObject(response.body().string());

                        storeUserFields(json);
                        handleAuthResponse(listener, method, json);
                    }
                } catch (IOException | JSONException e) {
                    // A body that can't be read or parsed ends the flow with the generic message.
                    if (listener != null) {
                        listener.onError(new Error(context.getString(R.string.error_please_try_again)));
                    }
                }
            }
        });
    }

    public Request buildRequest(RequestBody body) {
        String cookie = CookieUtils.getCookies(context);
        String referer = context.getString(R.string.refer_website);
        String url = getRegisterUrl();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", Constants.UserAgentProvider.buildUserAgent(context))
                .addHeader("Referer", referer)
                .method("POST", body);

        // Without stored cookies the request goes out with no Cookie header.
        if (cookie != null) {
            builder.addHeader("Cookie", cookie);
        }

        return builder.build();
    }

    public String getRegisterUrl() {
        String location = session.getLocation();
        // The stored location goes between the auth API host and /register/, so location us gives
        // a URL ending in us/register/.
        return context.getString(R.string.host_service_auth_api) + location + "/register/";
    }

    public void register(LoginMethod method, String socialToken, String email, LoginFlowListener listener) {
        // Read at call time; a null token leaves the usid part out.
        String crsToken = session.getCrsToken();
        RequestBody body = buildRegisterRequest(crsToken, socialToken, email, method);
        sendRequest(body, method, listener);
    }
}
