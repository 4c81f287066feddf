/*
 * Reports the device's mobile token to the save_mobile_token endpoint. storeToken saves the raw
 * token, and refreshToken resends it through updateToken. needsUpdate compares the token and the
 * current user id with the pair last saved, and sendToken posts it. After any response the pair is
 * saved as token@@@userId, with G for no user, and the guest-sent flag is set, so the same token
 * and user then make needsUpdate return false.
 */
package app.session;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dravevik.android.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import services.Constants;

import util.XAuthGenerator;

public class TokenService {

    public final String userTokenKey = "pref_token_user_key";
    public final String tokenKey = "pref_token_key";
    public final String guestSentKey = "device_token_has_been_sent_as_guest_before";
    public Context context;
    public OkHttpClient client;
    public SessionStore session;
    public SecurePreferences prefs;
    private final String separator = "@@@";

    public TokenService(Context context) {
        this.context = context;
        this.prefs = new SecurePreferences(context);
        this.session = new SessionStore(context);
        this.client = new OkHttpClient();
    }

    private Request buildTokenRequest(String newToken) throws JSONException {
        // A JSONException from buildTokenBody reaches sendToken, which drops it and sends nothing.
        RequestBody body = buildTokenBody(newToken);
        String postURL = this.context.getString(R.string.host_service_api) + "uag/?process=save_mobile_token";
        String referer = this.context.getString(R.string.refer_website);

        Request.Builder builder = new Request.Builder()
                .url(postURL)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", Constants.UserAgentProvider.buildUserAgent(this.context))
                .addHeader("Accept", "application/json")
                .addHeader("Referer", referer)
                .method("POST", body);

        if (newToken != null) {
            // Derived by XAuthGenerator from the token and sent only when a token is given.
            builder.addHeader("X-Auth", XAuthGenerator.generate(newToken));
        }

        return builder.build();
    }

    private String getStoredToken() {
        return this.prefs.getString(this.tokenKey);
    }

    private boolean wasGuestTokenSent() {
        return this.prefs.getBoolean(this.guestSentKey);
    }

    private boolean isGuest() {
        boolean ret = true;

        // True when no pair is stored or the stored pair contains @@@G: abc@@@G is a guest,
        // abc@@@42 is not.
        String userToken = getStoredUserToken();
        if(userToken != null){
            ret = userToken.contains(this.separator+"G");
        }

        return ret;
    }

    private void markGuestTokenSent() {
        this.prefs.putBoolean(true, this.guestSentKey);
    }

    private void sendToken(String token) {
        try {
            Request request = buildTokenRequest(token);
            FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Runs for any reply status. The user id is read now, so an id set while the
                    // request was in flight is saved with the token.
                    String userId = session.getUserId();
                    saveUserToken(token, userId);
                    if (!wasGuestTokenSent()) {
                        markGuestTokenSent();
                    }
                    // Closed here because the body is never read.
                    response.close();
                }
            });
        } catch (JSONException ignored) {
        }
    }

    private void saveUserToken(String newToken, String userId) {
        // Example: token abc with user 42 is saved as abc@@@42, and with no user as abc@@@G; a
        // null token saves nothing.
        if (userId == null || userId.isEmpty()) {
            userId = "G";
        }

        if(newToken !=null) {
            String userTokenPref = newToken.concat(this.separator).concat(userId);
            this.prefs.putString(userTokenPref, this.userTokenKey);
        }
    }

    public boolean needsUpdate(String newToken) {
        // A null token never needs an update. The stored pair splits at its first @@@, and a pair
        // without it leaves both parts empty, so any token counts as new. Example: stored abc@@@42
        // with session user 42 and token abc gives false; token abd, or no session user, gives
        // true.
        if (newToken == null) {
            return false;
        }

        String existingToken = "";
        String userId;
        String prefUserId = "";
        String userTokenPref = getStoredUserToken();
        userId = session.getUserId();
        if (userId == null || userId.isEmpty()) {
            userId = "G";
        }
        if (userTokenPref != null) {
            String[] results = userTokenPref.split(separator, 2);
            if (results.length > 1) {
                existingToken = results[0];
                prefUserId = results[1];
            }
        }
            if (prefUserId.equals(userId) && newToken.equals(existingToken)) {
                return false;
            }


        if (isGuest()) {
            wasGuestTokenSent();
        }

        return true;
    }

    public void refreshToken() {
        // With no stored token, needsUpdate gets null and nothing is sent.
        String tokenToSend = getStoredToken();
        updateToken(tokenToSend);
    }

    public RequestBody buildTokenBody(String newToken) throws JSONException {
        MediaType JSON = MediaType.get("application/json; charset=utf-8");

        JSONObject json = new JSONObject();
        json.put("type", "android");
        // Language code of the default locale, such as en.
        String langISO2 = Locale.getDefault().getLanguage().toLowerCase();
        json.put("lang", langISO2);

        // token is added only when non-empty, and user_id only when it is also set, giving fields
        // type android, lang en, token abc and user_id 42.
        if (newToken != null && !newToken.isEmpty()) {
            json.put("token", newToken);

            String userId = session.getUserId();
            if (userId != null && !userId.isEmpty()) {
                json.put("user_id", userId);
            }
        }

        RequestBody body = RequestBody.create(json.toString(), JSON);
        return body;
    }

    public String getStoredUserToken() {
        return this.prefs.getString(this.userTokenKey);
    }

    public void updateToken(String newToken) {
        if (needsUpdate(newToken)) {
            sendToken(newToken);
        }
    }

    public void storeToken(String newToken) {
        // A null token is ignored, keeping the last stored one.
        if (newToken != null) {
            this.prefs.putString(newToken, this.tokenKey);
        }
    }
}
