/*
 * Plays the web view screen's jobs through AppHost and WebEvents instead of a real engine. The
 * jobs are launch and restoring the last page, incoming links and extras, URL routing, downloads
 * with headers, the image screen, the offline screen, back-key order, the file chooser, the debug
 * menu and migrating legacy preferences. Each launch goes through host.launch, which sets
 * host.screen, and play sends named engine events to that screen. The local server records
 * requests and tracked actions, and the key store and media store classes are installed before
 * each test.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dravevik.android.R;
import host.AndroidKeyStoreStandIn;
import host.AppHost;
import host.CoreEvents;
import host.LocalServer;
import host.MediaStoreStandIn;
import host.WebEvents;

/** The web view screen's jobs, played as the start plays them (host.WebEvents: the engine's calls). */
@RunWith(RobolectricTestRunner.class)
public class WebScreenJobsTest {
    /**
     * Storefront root; the screen loads it as home, and test URLs are built on it.
     */
    static final String SITE = "https://storefront.example/";
    /**
     * JUnit makes a new instance per test, so each test gets its own host.
     */
    AppHost host = new AppHost();
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The key store goes in before any launch, so preferences can be read at start.
        AndroidKeyStoreStandIn.install();
        server = LocalServer.start();
        // The server is reset so request and action counts start at zero.
        server.reset();
        host.server = server;
        MediaStoreStandIn.install();
    }

    WebViewActivity launch(Intent intent) throws Exception {
        host.launch("WebViewActivity", intent);
        // Drains every started intent, the permission prompt included, so started() later sees
        // only what the test triggers.
        while (started() != null) { } // the notification permission prompt
        return (WebViewActivity) host.screen;
    }

    WebViewActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void play(String name, String value) throws Exception {
        // Fails the test when WebEvents.play returns false for the event.
        assertTrue(new WebEvents().play(host, name, value));
    }

    String url() {
        // The last URL loaded into the current screen's web view, or null when none was loaded.
        return shadowOf(((WebViewActivity) host.screen).webView).getLastLoadedUrl();
    }

    Intent started() {
        // Pops the next activity started from the app, or null when none is left.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void launchLoadsHomeThenFreshLastPageThenHomeWhenStale() throws Exception {
        WebViewActivity a = launch();
        // A fresh launch loads the site root.
        assertEquals(SITE, url());
        // A finished page is saved as the last endpoint, so recreate loads it again.
        play("finished", SITE + "games/1");
        play("recreate", "");
        assertEquals(SITE + "games/1", url());
        // After away with 61, the saved page is stale and recreate returns to the root.
        play("away", "61");
        play("recreate", "");
        assertEquals(SITE, url());
        play("refresh", "");
        // refresh reloads the current page exactly once.
        assertEquals(1, shadowOf(((WebViewActivity) host.screen).webView).getReloadInvocations());
    }

    @Test
    public void incomingLinksAndLaunchExtras() throws Exception {
        // A VIEW link on the site loads directly.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "deals")));
        assertEquals(SITE + "deals", url());
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        // A VIEW link to another host loads nothing.
        assertNull(url());
        launch(new Intent().putExtra("url", "https://other.example/x")
                .putExtra("urlAnalytics", "http://127.0.0.1:8765/track/9"));
        // A url extra off the site falls back to the root, yet its urlAnalytics still reports a
        // click.
        assertEquals(SITE, url());
        assertEquals("[/track/9?action=click]", server.actions().toString());
        launch(new Intent().putExtra("url", SITE + "news/3"));
        // A url extra on the site loads as given.
        assertEquals(SITE + "news/3", url());
    }

    @Test
    public void routingKeepsSitePagesAndSendsOthersOut() throws Exception {
        launch();
        play("click", SITE + "games/1");
        assertEquals(SITE + "games/1", url());
        // The discord connect link goes outside with its redirect decoded twice: %253A becomes
        // %3A, then a colon.
        play("click", SITE + "user/connect/discord?redirect=https%253A%252F%252Fdiscord.com%252Fapp");
        assertEquals("https://discord.com/app", started().getDataString());
        play("click", "https://www.facebook.com/v2/dialog/oauth?x=1");
        play("click", "https://appleid.apple.com/auth/authorize?x=1");
        // Neither the facebook oauth dialog nor the appleid authorize page starts an activity, and
        // the appleid page loads in the view.
        assertNull(started());
        assertEquals("https://appleid.apple.com/auth/authorize?x=1", url());
        play("click", "https://x.example/login?auth_twitter=1");
        // A link carrying auth_twitter leaves the app.
        assertEquals("https://x.example/login?auth_twitter=1", started().getDataString());
        play("click", "https://discord.com/oauth2/authorize?c=1");
        // The discord oauth2 authorize page stays inside.
        assertEquals("https://discord.com/oauth2/authorize?c=1", url());
        play("click", "https://other.example/x");
        // A link to any other host opens outside.
        assertEquals("https://other.example/x", started().getDataString());
        play("popup", "");
        android.widget.FrameLayout frame = host.screen.findViewById(R.id.webview_frame);
        // A popup adds a second child to the frame; the next site click removes it and loads in
        // the main view.
        assertEquals(2, frame.getChildCount());
        play("click", SITE + "account");
        assertEquals(1, frame.getChildCount());
        assertEquals(SITE + "account", url());
    }

    @Test
    public void downloadsAreEnqueuedWithHeadersAndShared() throws Exception {
        launch();
        // The page cookie set here is copied onto download requests.
        play("cookie", "sid=abc");
        play("click", SITE + "doc.pdf");
        play("click", SITE + "account?export_data=1");
        DownloadManager.Request pdf = shadowOf(host.app.getSystemService(DownloadManager.class)).getRequest(0);
        // The request carries the app's user agent and then the page cookie, in that order.
        assertEquals("[Pair{User-Agent Example-Store-UAG-Android-1.0-API}, Pair{Cookie sid=abc}]",
                shadowOf(pdf).getRequestHeaders().toString());
        // The file is saved under the link's last path segment.
        assertEquals("doc.pdf", shadowOf(pdf).getDestination().getLastPathSegment());
        play("download-complete", "");
        // Completing the download clears pendingDownload and shares the exported account.json
        // through the file provider as application/json.
        assertNull(((WebViewActivity) host.screen).webViewClient.pendingDownload);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", share.getType());
        assertEquals("content://com.dravevik.android.fileprovider/external_download/account.json",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNull(started()); // one share and one toast for the one finished download
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        // Before API 33 storage access is asked first: the link then loads and a denial shows the toast.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            play("click", SITE + "other.pdf");
        } finally {
            // SDK_INT goes back to 35 in finally, so later tests run at that level even if play
            // throws.
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
        // The link loads while the storage request, code 134, is pending.
        assertEquals(SITE + "other.pdf", url());
        assertEquals(134, shadowOf(host.screen).getLastRequestedPermission().requestCode);
        play("permission", "deny");
        assertEquals(host.app.getString(R.string.write_permission_request_access_message),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageLinksOpenTheImageScreenWhichSharesTheImage() throws Exception {
        launch();
        // A link with i=true opens the image screen, and its URL travels in the DownloadDataFile
        // metadata.
        play("click", SITE + "code?i=true");
        Intent image = started();
        assertEquals(SITE + "code?i=true", ((Model.DownloadDataFile) image.getParcelableExtra("metadata")).url);
        play("cookie", "sid=abc");
        play("image", "http://127.0.0.1:8765/images/code.png");
        host.screen = Robolectric.buildActivity(ImageCodeActivity.class, started()).setup().get();
        host.idle();
        // The image screen fetched the image with the page's cookie.
        assertEquals("[GET /images/code.png [Cookie: sid=abc]]", server.requests().toString());
        assertNotNull(((android.widget.ImageView) host.screen.findViewById(R.id.touchImageView)).getDrawable());
        java.io.File media = new java.io.File(host.app.getCacheDir(), "media");
        assertTrue(media.createNewFile()); // the media store can't save: the share shows the error
        play("menu", "shareMenuItem");
        assertEquals(host.app.getString(R.string.error_please_try_again), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(media.delete());
        // The download menu, the share menu and a long press each end in a media-store share.
        for (String how : new String[]{"downloadMenuItem", "shareMenuItem", ""}) {
            play(how.isEmpty() ? "long-press" : "menu", how);
            assertShared();
        }
        // After a relaunch, a base64 data URL download is shared through the media store as well.
        launch(new Intent());
        play("download", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        assertShared();
    }

    void assertShared() {
        // The next started chooser must wrap a share whose stream is a media-store image URI.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/media/"));
    }

    void network(boolean on) {
        // Sets the network state, then drains the main looper so the change is handled.
        CoreEvents.setNetwork(host, on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineScreenComesAfterDelayAndClosesWhenOnline() throws Exception {
        WebViewActivity web = launch();
        network(false);
        // Going offline starts nothing at once; the offline screen starts only after 1.5 seconds.
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        Intent offline = started();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class, offline).setup().get();
        screen.findViewById(R.id.retry_button_offline).performClick();
        // Retry while still offline leaves the screen open, and connectivity coming back closes
        // it.
        assertFalse(screen.isFinishing());
        network(true);
        assertTrue(screen.isFinishing());
        host.screen = web;
        // The page check returns the disconnected marker, so the view reloads once.
        play("js-result", "\"<p>net::ERR_INTERNET_DISCONNECTED</p>\"");
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());
        // Back from the background, the handled dismissal does not check the page again.
        Object check = shadowOf(web.webView).getLastEvaluatedJavascriptCallback();
        web.onStop();
        web.onStart();
        // The same callback object means the restart evaluated nothing new.
        assertSame(check, shadowOf(web.webView).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void backKeyClosesPopupThenVideoThenGoesBackThenAsks() throws Exception {
        WebViewActivity web = launch();
        android.widget.FrameLayout frame = web.findViewById(R.id.webview_frame);
        play("popup", "");
        play("video", "show");
        web.onBackPressed(); // one press closes the popup and leaves the video
        assertEquals(1, frame.getChildCount());
        assertFalse(web.webChromeClient.isCustomViewShowing());
        play("scroll", "500");
        assertEquals(0, web.webView.getScrollY());
        play("finished", SITE + "a");
        play("finished", SITE + "b");
        // With two pages of history, back goes back once, and the next press opens a dialog.
        web.onBackPressed();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        web.onBackPressed();
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void fileChooserDeliversGalleryCameraAndCancel() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA);
        WebViewActivity web = launch();
        java.util.List<String> got = new java.util.ArrayList<>();
        // Each round opens the chooser under code 154 after creating the camera photo file, then
        // answers it; pageFiles records the page's result, with an empty list on cancel.
        for (String answer : new String[]{"gallery", "camera", "cancel"}) {
            play("chooser", "");
            assertEquals(154, shadowOf(web).getNextStartedActivityForResult().requestCode);
            assertTrue(new java.io.File(web.webChromeClient.getPhotoPath().substring("file:".length())).exists());
            play("chooser-result", answer);
            got.add(WebEvents.pageFiles);
        }
        assertEquals("[[content://media/external/images/media/7], [content://media/external/images/media/1], []]", got.toString());
        // With storage permission granted, the chooser still opens under code 154.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        play("chooser", "");
        assertEquals(154, shadowOf(web).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void debugMenuErasesAndRestartsOnlyWhenDebuggable() throws Exception {
        WebViewActivity web = launch();
        // A non-debuggable app sets no context menu listener.
        assertNull(shadowOf(web.webView).getOnCreateContextMenuListener());
        // Adding FLAG_DEBUGGABLE and relaunching turns the debug menu on.
        host.app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        web = launch();
        play("finished", SITE + "games/1");
        play("menu", "erase_all_cache");
        // erase_all_cache finishes the screen, restarts WebViewActivity and clears the saved last
        // endpoint.
        assertTrue(web.isFinishing());
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
        assertNull(new app.session.SessionStore(web).getLastEndpoint());
        web = launch();
        play("menu", "erase_web_cache_only");
        // erase_web_cache_only clears the web view cache and finishes the screen.
        assertTrue(shadowOf(web.webView).wasClearCacheCalled());
        assertTrue(web.isFinishing());
    }

    @Test
    public void legacyPreferencesAreMigratedAndSurviveRestart() throws Exception {
        launch();
        // A last_endpoint from legacy IG-PREFS is migrated: recreate loads it, the old file ends
        // up empty, and a second recreate still loads it.
        play("legacy", "last_endpoint=" + SITE + "deals");
        play("recreate", "");
        assertEquals(SITE + "deals", url());
        assertTrue(host.app.getSharedPreferences("IG-PREFS", 0).getAll().isEmpty());
        play("recreate", "");
        assertEquals(SITE + "deals", url());
        // Without a device key the plain file is the store itself, and its values stay.
        java.security.Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        try {
            play("legacy", "last_endpoint=" + SITE + "news");
            play("recreate", "");
            assertEquals(SITE + "news", url());
        } finally {
            // The key store is reinstalled in finally so later tests have it.
            AndroidKeyStoreStandIn.install();
        }
    }
}
