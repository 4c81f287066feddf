/*
 * Receives JSON messages from page JavaScript and acts on them natively. sendMessage, exposed
 * through JavascriptInterface, parses each message with Gson into JSUserData. processSentData then
 * dispatches on its type: it stores user fields in SessionStore, switches Firebase Analytics
 * collection, asks for a review, opens a share chooser, or hands a provider and flow to the
 * LifecycleListener. WebView runs these calls on its own background thread, not the UI thread.
 */
package Model.Web;

import Model.AppReviewManager;
import Model.Enum.LoginMethod;
import Model.FlowType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.session.SessionStore;

import listeners.LifecycleListener;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.HashMap;

public class JSBridge {
    private final Activity activity;
    private final SessionStore contentManager;
    private final LifecycleListener coreWebMessager;

    public JSBridge(
            Context applicationContext,
            Activity activity,
            LifecycleListener coreWebMessager
    ) {
        this.activity = activity;
        this.coreWebMessager = coreWebMessager;
        contentManager = new SessionStore(applicationContext);
    }

    @JavascriptInterface
    public void sendMessage(String message){
        if (message != null && !message.isEmpty()) {
            Gson gson = new Gson();
            JSUserData data = gson.fromJson(message, JSUserData.class);
            processSentData(data);
        }
    }

    /**
     * A JSON literal null parses to a null object and is ignored. Types mapped to OTHER match no
     * case and do nothing. Cases that read data expect the message to carry a data object.
     */
    private void processSentData(JSUserData sentUserData){
        if(sentUserData != null){
            switch (sentUserData.dataType()){
                case USER_DATA:
                    processUserData(sentUserData.data);
                    break;
                case ASK_REVIEW:
                    processReviewData(sentUserData.data);
                    break;
                case NATIVE_SHARE:
                    nativeShare(sentUserData.data);
                    break;
                case CONSENT:
                    // The same map also goes to processUserData, so a consent message can update
                    // user id, token and language too.
                    processConsent(sentUserData.data);
                    processUserData(sentUserData.data);
                    break;
                case LOGIN_GOOGLE:
                    coreWebMessager.onLoginMethodSelected(LoginMethod.GOOGLE, FlowType.LOGIN);
                    break;
                case LOGIN_FACEBOOK:
                    coreWebMessager.onLoginMethodSelected(LoginMethod.FACEBOOK, FlowType.LOGIN);
                    break;
                case TWO_FA_ACTIVATION:
                    // The provider match ignores case, so {"type":"FB"} gives FACEBOOK with TWOFA;
                    // a missing or other value does nothing.
                    String provider = sentUserData.data.get("type");
                    if(provider != null && provider.equalsIgnoreCase("fb")){
                        coreWebMessager.onLoginMethodSelected(LoginMethod.FACEBOOK, FlowType.TWOFA);
                    } else if(provider != null && provider.equalsIgnoreCase("google")){
                        coreWebMessager.onLoginMethodSelected(LoginMethod.GOOGLE, FlowType.TWOFA);
                    }
                    break;
            }
        }
    }

    /**
     * Without a url nothing is shared; a missing title becomes an empty subject and chooser title.
     */
    public void nativeShare(HashMap<String, String> data){
        String title = data.get("title");
        if (title == null) title = "";
        String url = data.get("url");

        if (url != null) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(shareIntent, title));
        }
    }

    /**
     * A missing analytics key disables collection. Boolean.parseBoolean is true only for "true" in
     * any case, so "TRUE" enables and "yes" or "1" disables.
     */
    public void processConsent(HashMap<String, String> data) {
        String isConsentGiven = data.get("analytics");
        if (isConsentGiven != null) {
            boolean consentPermission = Boolean.parseBoolean(isConsentGiven);
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(consentPermission);
        } else {
            FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(false);
        }
    }

    /**
     * Any non-empty event_type_identifier triggers the prompt, whatever its value. The 61-day
     * window still applies to the fresh manager because it lives in preferences.
     */
    public void processReviewData(HashMap<String, String> data){
        String userAction = data.get("event_type_identifier");

        if (userAction != null && !userAction.isEmpty()){
            AppReviewManager appReviewManager = new AppReviewManager(activity);
            appReviewManager.showRateApp();
        }
    }

    /**
     * user_id is stored whenever present, even when empty; usid and lang only when non-empty.
     * Absent keys leave stored values untouched.
     */
    public void processUserData(HashMap<String, String> data){
        String userId = data.get("user_id");
        String apiToken = data.get("usid");
        String location = data.get("lang");

        if(userId != null){
            contentManager.setUserId(userId);
        }

        if(apiToken != null  && !apiToken.isEmpty()){
            contentManager.setCrsToken(apiToken);
        }

        if(location != null  && !location.isEmpty()) {
            contentManager.setLocation(location);
        }
    }
}
