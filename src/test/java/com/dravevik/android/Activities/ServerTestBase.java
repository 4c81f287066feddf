package com.dravevik.android.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.function.BooleanSupplier;

import Model.Web.JSBridge;
import host.AndroidKeyStoreStandIn;
import host.LocalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from the launcher against the local server, with every stand-in reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    LocalServer server;
    WebViewActivity activity;

    @Before
    public void resetStandIns() {
        AndroidKeyStoreStandIn.install();
        server = LocalServer.start();
        server.reset();
        LoginManager.reset();
        Identity.setNextIdToken(null);
        AppUpdateManagerFactory.reset();
        ReviewManagerFactory.reset();
        FirebaseAnalytics.reset();
        FirebaseMessaging.reset();
    }

    WebViewActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return activity = Robolectric.buildActivity(WebViewActivity.class, launcher).setup().get();
    }

    /** The page calls IGABridge.sendMessage on the web engine's thread. */
    void bridge(String json) throws InterruptedException {
        JSBridge bridge = (JSBridge) shadowOf(activity.webView).getJavascriptInterface("IGABridge");
        Thread page = new Thread(() -> bridge.sendMessage(json));
        page.start();
        page.join();
        await(() -> false, 10);
    }

    /** Presses a dialog button; the dialog hands the click on through the main thread. */
    static void click(android.app.AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        await(() -> false, 1);
    }

    /** Runs the main thread until done holds (background threads and the server answer meanwhile). */
    static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 150);
    }
}
