/*
 * Runs social login through bridge messages against the local server. A Google token registers the
 * account and reloads the page, and a Facebook account without an email is asked for a code before
 * registering. A two-factor account gets page script instead, and its later tokens go to
 * validation. An unknown account shows the server's error, and a reply that is not JSON ends with
 * the retry message. Identity and LoginManager hand out the token each test sets beforehand.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import app.session.SessionStore;
import app.session.SocialRegistrar;

import Model.Enum.LoginMethod;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.Identity;

import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SocialLoginTest extends ServerTestBase {

    /** The stand-in Google sign-in screen answers with the token it was started with. */
    private int answerGoogleSignIn() throws InterruptedException {
        // Takes the last IntentSender request, feeds its saved intent back to the activity as
        // RESULT_OK under the same code, and returns that code for checking.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        return request.requestCode;
    }

    private String userId() {
        // Each call reads through a new SessionStore.
        return new SessionStore(activity).getUserId();
    }

    @Test
    public void googleLoginRegistersConfirmedAccountAndReloads() throws Exception {
        launch();
        // lang en sets the language the registration uses, so it posts to /en/register/.
        bridge("{\"type\":\"user_data\",\"data\":{\"lang\":\"en\"}}");
        Identity.setNextIdToken("google-alice");
        bridge("{\"type\":\"login_google\"}");
        // A plain Google login uses request code 111, while two-factor activation uses 112.
        assertEquals(111, answerGoogleSignIn());
        // Success reloads the page exactly once and saves user id 1001.
        await(() -> shadowOf(activity.webView).getReloadInvocations() > 0);

        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertTrue(server.requests().contains("POST /en/register/"));
        await(() -> "1001".equals(userId()));
        assertEquals("1001", userId());
    }

    @Test
    public void facebookAccountWithoutEmailIsAskedForTheCodeAndRegistersWithIt() throws Exception {
        launch();
        LoginManager.setNextAccessToken("fb-bruno");
        bridge("{\"type\":\"login_facebook\"}");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt shows the masked address b***@example.com.
        assertEquals("Enter the code we sent to b***@example.com", shadowOf(prompt).getMessage().toString());
        ((EditText) shadowOf(prompt).getView()).setText(" 4821 ");
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        await(() -> shadowOf(activity.webView).getReloadInvocations() > 0);

        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        await(() -> "1002".equals(userId()));
        assertEquals("1002", userId());
    }

    @Test
    public void twoFactorRunsPageScriptAndLaterTokensGoToValidation() throws Exception {
        launch();
        LoginManager.setNextAccessToken("fb-chloe");
        bridge("{\"type\":\"login_facebook\"}");
        // A two-factor account gets no reload: the script shows the 2FA field and clears the login
        // fields' required flag.
        await(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);
        assertEquals("displayTwoFactorField(); setLoginFieldsRequiredProperty(false); true;",
                shadowOf(activity.webView).getLastEvaluatedJavascript());

        // The next Facebook token is not registered but handed to the page.
        LoginManager.setNextAccessToken("fb-chloe-second");
        // With type fb, the new Facebook token goes into validateUAGToken as a JavaScript string
        // and is not registered.
        bridge("{\"type\":\"2fa_activation\",\"data\":{\"type\":\"fb\"}}");
        assertEquals("validateUAGToken(\"fb-chloe-second\"); true;", shadowOf(activity.webView).getLastEvaluatedJavascript());

        Identity.setNextIdToken("google-chloe");
        bridge("{\"type\":\"2fa_activation\",\"data\":{\"type\":\"google\"}}");
        // A Google 2FA token under code 112 goes to validateUAGToken in the same way.
        assertEquals(112, answerGoogleSignIn());
        assertEquals("validateUAGToken(\"google-chloe\"); true;", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Only the first login reached the server, and nothing reloaded.
        assertEquals(1, server.requests().size());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void unknownAccountToastsTheServerErrorAndStaysHome() throws Exception {
        launch();
        LoginManager.setNextAccessToken("fb-nobody");
        bridge("{\"type\":\"login_facebook\"}");
        await(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the server's error text, the page stays at the site root, and there is
        // no reload.
        assertEquals("Unknown account", ShadowToast.getTextOfLatestToast());
        assertEquals("https://storefront.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void replyThatIsNotJsonEndsTheFlowWithTheRetryMessage() throws Exception {
        launch();
        SocialRegistrar registrar = new SocialRegistrar(activity);
        // A proxy on the way answers with its own HTML page.
        registrar.client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            Response reply = chain.proceed(chain.request());
            reply.close();
            return reply.newBuilder().body(ResponseBody.create("<html>Bad gateway</html>", MediaType.get("text/html"))).build();
        }).build();
        // Registers directly with the activity's LoginFlowCallback, so the parse failure must end
        // in the retry toast.
        registrar.register(LoginMethod.FACEBOOK, "fb-alice", null, new LoginFlowCallback(activity));
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(com.dravevik.android.R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
    }
}
