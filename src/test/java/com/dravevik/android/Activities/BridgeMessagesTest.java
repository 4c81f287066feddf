/*
 * Drives WebViewActivity through JSON messages posted on its IGABridge interface, the way the page
 * would, and checks each message's effect. The effects covered are session fields, analytics
 * consent, a share chooser, Facebook and Google login starts, and the timing of the review prompt.
 * Every message goes through ServerTestBase.bridge, which runs it on a separate thread and then
 * idles the main thread before any assertion.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.session.SecurePreferences;
import app.session.SessionStore;

import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BridgeMessagesTest extends ServerTestBase {

    @Test
    public void userDataConsentShareAndLoginMessages() throws Exception {
        launch();
        // user_id maps to the user id, usid to the CRS token and lang to the location; the test
        // waits until all three are saved.
        bridge("{\"type\":\"user_data\",\"data\":{\"user_id\":\"1001\",\"usid\":\"crs-9\",\"lang\":\"fr\"}}");
        SessionStore session = new SessionStore(activity);
        await(() -> session.getUserId() != null && session.getCrsToken() != null && session.getLocation() != null);
        assertEquals("1001 crs-9 fr", session.getUserId() + " " + session.getCrsToken() + " " + session.getLocation());

        // The string "false" for analytics must switch Firebase collection off.
        bridge("{\"type\":\"consent\",\"data\":{\"analytics\":\"false\"}}");
        assertFalse(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());

        // native_share starts a chooser titled with the message title, and its wrapped send intent
        // carries the URL as text.
        bridge("{\"type\":\"native_share\",\"data\":{\"title\":\"Deal\",\"url\":\"https://storefront.example/deal\"}}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Deal", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://storefront.example/deal", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge("{\"type\":\"login_facebook\"}");
        // login_facebook starts exactly one Facebook login.
        assertEquals(1, LoginManager.getInstance().getLoginCount());
        bridge("{\"type\":\"2fa_activation\",\"data\":{\"type\":\"google\"}}");
        // A google 2fa_activation starts a sign-in under request code 112.
        assertEquals(112, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void askReviewFallsBackToDialogAtMostOnceIn61Days() throws Exception {
        launch();
        shadowOf(activity).getNextStartedActivity();   // the notification permission request
        String askReview = "{\"type\":\"ask_review\",\"data\":{\"event_type_identifier\":\"purchase\"}}";
        // The first ask_review shows a dialog, and the neutral button closes it.
        bridge(askReview);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(first, AlertDialog.BUTTON_NEUTRAL);
        bridge(askReview);
        // Asked again at once, no new dialog appears, because the latest dialog is still the
        // first.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // 62 days later the dialog comes back; its positive button opens the store page.
        new SecurePreferences(activity).putString(String.valueOf(System.currentTimeMillis() - 62L * 86_400_000),
                "latestReviewDateStorageKey");
        // 61 days is 5,270,400,000 ms, and the saved 62 days is 5,356,800,000 ms, which is past
        // the limit, so a new dialog appears.
        bridge(askReview);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(first == second);
        // Showing the dialog starts nothing; only the positive button opens the market link for
        // the app package.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(second, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dravevik.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
