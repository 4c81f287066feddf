/*
 * Tests push handling against the local server. The FCM token is sent by a finished storefront
 * page once per user, and launch replaces the old broadcast topics with v2 ones, creates the
 * default channel and asks for notification permission. An incoming message posts a notification,
 * reports impression and click actions to its tracking URL, and can load a picture. Without a body
 * or without permission nothing is posted, and the activity comes from ServerTestBase.launch.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import app.session.TokenService;
import services.MyFirebaseMessagingService;

public class PushTest extends ServerTestBase {

    private static MyFirebaseMessagingService service() {
        // Each call builds and creates a new service instance.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** The page finishes loading; waits until any token send has been answered and saved. */
    private void pageFinished(String url) throws InterruptedException {
        // Calls onPageFinished on the activity's own WebViewClient, the entry the engine would
        // use.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, url);
        // Counts requests first, then waits up to 25 rounds for a new one, and the 10 extra rounds
        // let any reply be saved; when nothing is sent, the first wait simply runs out.
        int before = server.requests().size();
        await(() -> server.requests().size() > before, 25);
        await(() -> false, 10);
    }

    @Test
    public void newTokenIsSentOnceByAFinishedSitePageAndAgainForANewUser() throws Exception {
        launch();
        service().onNewToken("tok-1");
        // A page on another host sends no token.
        pageFinished("https://other.example/");
        assertEquals(0, server.requests().size());
        pageFinished("https://storefront.example/games");
        // The first storefront page sends tok-1 under the key G while no user id is set.
        assertEquals(Map.of("G", "tok-1"), server.tokens());
        pageFinished("https://storefront.example/deals");
        // A second storefront page sends nothing more, so there is still one request.
        assertEquals(1, server.requests().size());
        // The stored value joins the token and its user key with @@@.
        assertEquals("tok-1@@@G", new TokenService(activity).getStoredUserToken());

        // With user id 1001 set, the next finished page sends the same token for that user as a
        // second request.
        bridge("{\"type\":\"user_data\",\"data\":{\"user_id\":\"1001\"}}");
        pageFinished("https://storefront.example/");
        assertEquals(Map.of("G", "tok-1", "1001", "tok-1"), server.tokens());
        assertEquals(2, server.requests().size());
    }

    @Test
    public void launchCreatesChannelSwitchesTopicsAndAsksForNotifications() {
        // Subscribes to the old topics first so the launch has something to replace.
        FirebaseMessaging.getInstance().subscribeToTopic("ig-broadcast");
        FirebaseMessaging.getInstance().subscribeToTopic("ig-broadcast-en");
        launch();
        // After launch only the v2 topic and its -en variant remain.
        assertEquals("[ig-broadcast-v2, ig-broadcast-v2-en]", FirebaseMessaging.getInstance().getSubscribedTopics().toString());
        assertEquals("storefront_default", notifications().getNotificationChannels().get(0).getId());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void messageNotificationReportsImpressionAndItsTapOpensTheUrl() throws Exception {
        launch();
        // Permission is granted before the message arrives, so a notification is posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the notification is posted, url_analytics receives action=impression.
        service().onMessageReceived(new RemoteMessage(Map.of("body", "Weekend sale",
                "url", "https://storefront.example/sale", "url_analytics", "http://127.0.0.1:8765/track/42")));
        await(() -> !server.actions().isEmpty());
        Notification posted = notifications().getAllNotifications().get(0);
        assertEquals("Weekend sale", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("/track/42?action=impression"), server.actions());

        // The tap may start other activities first; those are skipped until WebViewActivity
        // appears.
        posted.contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        while (!WebViewActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        // The new screen loads the message URL and reports action=click as the second tracked
        // action.
        WebViewActivity tapped = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        await(() -> server.actions().size() > 1);
        assertEquals("https://storefront.example/sale", shadowOf(tapped.webView).getLastLoadedUrl());
        assertEquals("/track/42?action=click", server.actions().get(1));

        // The image URL is fetched from the server and attached later as the notification's
        // picture, so the test waits for it.
        service().onMessageReceived(new RemoteMessage(Map.of("body", "New game",
                "image", "http://127.0.0.1:8765/images/new.png")));
        await(() -> notifications().getAllNotifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
        assertTrue(notifications().getAllNotifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
        assertTrue(server.requests().contains("GET /images/new.png"));
    }

    @Test
    public void noBodyOrNoPermissionPostsNothing() throws Exception {
        launch();
        // There is a body but no permission yet, so nothing is posted and no impression is sent.
        service().onMessageReceived(new RemoteMessage(Map.of("body", "Hidden", "url_analytics", "http://127.0.0.1:8765/track/1")));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Permission is granted but there is no body, so still nothing is posted.
        service().onMessageReceived(new RemoteMessage(Map.of("url", "https://storefront.example/x")));
        // Ten idle rounds give any stray post or request time to appear before the zero counts are
        // checked.
        await(() -> false, 10);
        assertEquals(0, notifications().size());
        assertEquals(0, server.requests().size());
    }
}
