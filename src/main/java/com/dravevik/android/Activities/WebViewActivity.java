/*
 * Hosts the app's single web view and drives it. onCreate wires the views, the JavaScript bridge,
 * the chrome and web clients, notification topics, Play update checks and two network receivers,
 * then routes the launching intent to a link, an extras URL or the home page. The page and clients
 * call back through the connectivity, scroll, login and lifecycle listener methods. Sign-ins
 * started here return to onActivityResult by request code (111 and 112 Google, 993 update, 154
 * file chooser, the rest to Facebook) and end in performLogin or the page's token validation.
 * pendingFlowType, webView and both clients are shared with the login and download callbacks in
 * this package.
 */
package com.dravevik.android.Activities;

import Model.DownloadDataFile;
import Model.Enum.LoginMethod;
import Model.Enum.WebJSQueryLiteral;
import Model.FlowType;
import Model.Web.GamingWebViewClient;
import Model.Web.IGWebView;
import Model.Web.JSBridge;
import Model.Web.JsQueryValue;
import Model.Web.WebViewChromeClient;

import app.session.ActionReporter;
import app.session.DownloadHelper;
import app.session.FileChooserState;
import app.session.SecurePreferences;
import app.session.SessionStore;
import app.session.SocialRegistrar;

import app.util.AppInfo;
import app.util.FileChooserResolver;
import app.util.MediaPermissions;
import app.util.NetworkUtils;
import app.util.PlayServicesHelper;
import app.util.SessionTracker;
import app.util.UrlPolicy;

import listeners.ConnectivityCallback;
import listeners.LifecycleListener;
import listeners.LoginListener;
import listeners.ScrollListener;

import text.StringUtils;

import window.WindowSetup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravevik.android.R;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;

import services.ConnectivityStatusReceiver;

/**
 * Implements the four listener interfaces so the JSBridge and clients built in setupWebView can
 * call straight back into this activity.
 */
public class WebViewActivity extends BaseActivity implements
        ConnectivityCallback, ScrollListener, LoginListener, LifecycleListener {

    // ── Core Android components ───────────────────────────────────────────────
    private BroadcastReceiver networkReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Public, bound to the layout's web view in onCreate; the login callbacks in this package use
     * it for reloads and token scripts.
     */
    public IGWebView webView;
    /**
     * Created in setupWebView and null before it; the login callbacks use it to clear web data and
     * remove child web views, and onActivityResult reads its file chooser state.
     */
    WebViewChromeClient webChromeClient;
    /**
     * Holds pendingDownload, which the download listener sets and which DownloadCompleteReceiver
     * or a refused permission clears.
     */
    GamingWebViewClient webViewClient;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout webViewFrame;
    /**
     * Registered in onResume and unregistered in onPause and onStop, separate from
     * networkReceiver, which lives from onCreate to onDestroy.
     */
    private ConnectivityStatusReceiver connectivityReceiver;

    // ── Login ─────────────────────────────────────────────────────────────────
    private CallbackManager facebookCallbackManager;
    /**
     * Which flow a Facebook token belongs to: set by requestFacebookLogin, switched to TWOFA by
     * LoginFlowCallback and read by FacebookLoginCallback.
     */
    FlowType pendingFlowType;

    // ── Debug / settings ──────────────────────────────────────────────────────
    private AppInfo debugMode;

    // ── Back navigation / updates ─────────────────────────────────────────────
    private OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Sends the dispatcher's back event to the onBackPressed override below, so system
            // back runs the steps documented there.
            WebViewActivity.this.onBackPressed();
        }
    };
    /**
     * Preference key for the time of the last update prompt, read by isUpdateCheckDue and written
     * by saveUpdateRequestTime.
     */
    private final String updateTimeKey = "latestUpdateRequestedTime";

    // ── Scroll guard ──────────────────────────────────────────────────────────
    private long lastScrollTime = 0;
    // ── In-app updates ────────────────────────────────────────────────────────
    private InstallStateUpdatedListener installStateListener;

    /**
     * Created in onCreate just before checkForAppUpdate, which uses it at once; onResume also
     * queries it for an update already downloaded.
     */
    private AppUpdateManager appUpdateManager;
    // ── Local storage ─────────────────────────────────────────────────────────
    private SecurePreferences localPrefs;
    // ── Helpers ───────────────────────────────────────────────────────────────
    private SessionStore sessionStore;
    private SessionTracker sessionTracker;
    /**
     * Decides whether a host and URL may open in the web view; consulted for incoming links and
     * extras URLs alike.
     */
    private UrlPolicy urlValidator;
    // ── Permission request launcher ───────────────────────────────────────────
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> { /* no action required on result */ });

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup runs before super.onCreate, ahead of any view creation.
        WindowSetup.apply(this);
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would return null
        // without it.
        setContentView(R.layout.activity_web_view);

        // Migrates legacy preferences through its own instance before localPrefs is created
        // further down.
        initLocalPrefs();
        coordinatorLayout = findViewById(R.id.frame_web_layout);
        webViewFrame = findViewById(R.id.webview_frame);
        swipeRefreshLayout = findViewById(R.id.swipe);
        webView = findViewById(R.id.webview);
        // debugMode must exist before setupWebView, which checks it to register the debug context
        // menu.
        debugMode = new AppInfo(this);
        connectivityReceiver = new ConnectivityStatusReceiver(this);
        sessionStore = new SessionStore(this);
        localPrefs = new SecurePreferences(this);
        sessionTracker = SessionTracker.getInstance(this);
        // urlValidator and sessionStore are needed by handleIncomingIntent and loadHomeUrl later
        // in this method.
        urlValidator = new UrlPolicy(this);
        retryListener = this;

        subscribeNotificationTopics();
        setupProgressBar();
        // Creates webChromeClient and webViewClient; handleIncomingIntent below reads them, so
        // this call must come first.
        setupWebView();
        PlayServicesHelper.ensurePlayServices(this);
        // Sets facebookCallbackManager before any login starts, so onActivityResult has a manager
        // to forward results to.
        registerFacebookCallback();
        handleIncomingIntent(getIntent());
        // Pull-to-refresh reloads the page, and the spinner is turned off after a fixed 2000 ms
        // whether or not the reload has finished.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            webView.reload();
            new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 2000);
        });

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.base_color));

        requestNotificationPermission();
        // Created here because checkForAppUpdate on the next line calls it straight away.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        checkForAppUpdate();

        // Registered with this activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        applyLayoutChanges();
        initPlaceholder();

        // A second ConnectivityStatusReceiver kept for the activity's whole lifetime and
        // unregistered in onDestroy.
        networkReceiver = new ConnectivityStatusReceiver(this);
        registerNetworkReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume because onPause and onStop unregister it.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);

        // Shows the restart prompt again on each resume while a downloaded update is waiting to be
        // installed.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                showUpdateSnackbar();
                            }
                        }
                );
        subscribeNotificationTopics();
        applyLayoutChanges();
        sessionTracker.onActivityResumed();
    }

    @Override
    public void onStop() {
        // Also called from onPause, so this second unregister usually finds nothing registered.
        unregisterConnectivityReceiver();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLayoutChanges();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the install listener set in checkForAppUpdate and the receiver registered in
        // onCreate.
        unregisterInstallListener();
        unregisterNetworkReceiver();
    }

    @Override
    protected void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link or extras delivered to the running activity follow the same routing as at launch.
        handleIncomingIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 133 and 134 (134 is the download permission request in setupWebView) both show the
        // same toast when the first result is a denial; grants and other codes do nothing here.
        if (requestCode == 133) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, R.string.write_permission_request_access_message, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 134 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, R.string.write_permission_request_access_message, Toast.LENGTH_LONG).show();
        }
    }

    // =========================================================================
    // Bridge callbacks
    // =========================================================================

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only loss is handled here; restoration arrives separately through onConnectionRestored.
        if (!isConnected) {
            handleConnectionLost();
        }
    }

    /**
     * Blocks scroll changes for a short while after fullscreen video closed.
     */
    @Override
    public void onFullscreenExited() {
        // A nonzero lastScrollTime switches on the scroll guard in setupWebView, and the delayed
        // reset to 0 switches it off after 300 ms.
        lastScrollTime = System.currentTimeMillis();
        webView.postDelayed(() -> lastScrollTime = 0, 300);
    }

    /**
     * Reloads the page when its body is empty or shows the offline error.
     */
    @Override
    public void onConnectionRestored() {
        // Reads the page body through a script from the query literals; evaluateJavascript
        // delivers the result as a string.
        String query = new JsQueryValue(WebJSQueryLiteral.BODY_CONTENT_QUERY).getValue();
        webView.evaluateJavascript(query, result -> {
            // The page is kept when the result is non-empty, not "null" and free of the offline
            // error text; a result of "null" or one containing net::ERR_INTERNET_DISCONNECTED
            // leads to a reload.
            if (!result.contains("net::ERR_INTERNET_DISCONNECTED") && !result.equals("null") && !result.isEmpty()) {
                return;
            }
            // runOnUiThread runs the reload at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(() -> webView.reload());
        });
    }

    @Override
    public void onLoginMethodSelected(LoginMethod method, FlowType flowType) {
        // Only GOOGLE and FACEBOOK start a sign-in; any other method is ignored here.
        switch (method) {
            case GOOGLE:
                requestGoogleLogin(flowType);
                break;
            case FACEBOOK:
                requestFacebookLogin(flowType);
                break;
            default:
                break;
        }
    }

    // =========================================================================
    // Menus
    // =========================================================================

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries appear only in debug mode, matching setupWebView, which registers the web view
        // for context menus only then.
        if (debugMode.isDebugEnabled()) {
            menu.setHeaderTitle("Debug Mode");
            menu.add(0, R.id.erase_all_cache, 0, "Erase Entire App Cache");
            menu.add(0, R.id.erase_web_cache_only, 0, "Erase Web Cache");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both entries clear browser data, and the full erase also clears the session store.
        if (item.getItemId() == R.id.erase_all_cache) {
            webViewClient.clearBrowserData();
            sessionStore.clear();
        } else if (item.getItemId() == R.id.erase_web_cache_only) {
            webViewClient.clearBrowserData();
        }
        // Any selected item, even one matching neither id, restarts the activity with its current
        // intent, whose link data handleIncomingIntent has already cleared.
        finish();
        startActivity(getIntent());
        return true;
    }

    // =========================================================================
    // Setup
    // =========================================================================

    private void initLocalPrefs() {
        // A throwaway instance used only for the migration.
        SecurePreferences prefs = new SecurePreferences(this);
        prefs.migrateLegacyPrefs();
    }

    private void setupProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        // The 0 to 100 range matches updateProgress, which hides the bar once progress reaches
        // 100.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the WebView: JS bridge, clients, downloads, the debug context
     * menu and the scroll guard.
     */
    private void setupWebView() {
        // The activity serves as all three listeners the bridge takes; page scripts reach the
        // bridge under the name IGABridge.
        webView.addJavascriptInterface(new JSBridge(this, this, this), "IGABridge");
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        if (debugMode.isDebugEnabled()) registerForContextMenu(webView);

        // Progress goes through runOnUiThread so updateProgress changes the bar on the UI thread.
        webChromeClient = new WebViewChromeClient(
                coordinatorLayout, this,
                new FileChooserState(), webViewFrame,
                progress -> runOnUiThread(() -> updateProgress(progress)),
                this
        );

        // Connection failures the client reports go to handleConnectionLost, which checks the
        // network before showing the offline screen.
        webViewClient = new GamingWebViewClient(this, webChromeClient, webView,
                WebViewActivity.this::handleConnectionLost);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only https URLs are downloaded, data:image URLs are shared instead, and any other
            // scheme is ignored.
            if (url.startsWith("https")) {
                // Set before the permission check; cleared right away when permission is not
                // granted, or by DownloadCompleteReceiver once the download completes.
                webViewClient.pendingDownload =
                        new DownloadDataFile(url, mimeType, contentDisposition);
                if (MediaPermissions.requestPermissions(this, 134)) {
                    String fileExt = url.contains("?export_data=1") ? ".json" : ".pdf";
                    new DownloadHelper(this, new DownloadCompleteReceiver(this))
                            .download(url, contentDisposition, mimeType, fileExt);
                } else {
                    webViewClient.pendingDownload = null;
                }
            } else if (url.startsWith("data:image")) {
                webViewClient.shareBase64Image(url);
            }
        });

        // Scrolls arriving shortly after fullscreen video closed are reverted.
        webView.setOnScrollChangedListener((view, newX, newY, oldX, oldY) -> {
            // The listener's view is cast back to IGWebView to reach SafeScrollTo.
            IGWebView webView = (IGWebView) view;
            // The 350 ms limit exceeds the 300 ms reset, so in practice reverting stops at the
            // reset. Example: a scroll 200 ms after fullscreen ends is undone; one at 400 ms is
            // kept.
            if (lastScrollTime > 0) {
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - lastScrollTime;

                if (timeDiff < 350) {
                    // Restores the previous offsets, undoing the scroll.
                    webView.SafeScrollTo(oldX, oldY);
                }
            }
        });

        // Remote debugging of web contents is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // =========================================================================
    // Login
    // =========================================================================

    /**
     * Registers the Facebook CallbackManager and wires the token callback.
     */
    private void registerFacebookCallback() {
        // This manager receives the login results forwarded from onActivityResult.
        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(
                facebookCallbackManager,
                new FacebookLoginCallback(this)
        );
    }

    private void handleGoogleLoginResult(@NonNull Intent data) {
        try {
            // Web data is cleared before the credential is read, and again if reading it throws.
            webChromeClient.clearWebData();
            SignInClient googleClient = Identity.getSignInClient(this);
            SignInCredential credential = googleClient.getSignInCredentialFromIntent(data);
            String idToken = credential.getGoogleIdToken();

            // A null ID token ends the flow with no message.
            if (idToken != null) {
                performLogin(idToken, LoginMethod.GOOGLE, null);
            }
        } catch (ApiException e) {
            webChromeClient.clearWebData();
        }
    }

    private void handleGoogleTwoFactorResult(@NonNull Intent data) {
        try {
            webChromeClient.clearWebData();
            SignInClient googleClient = Identity.getSignInClient(this);
            SignInCredential credential = googleClient.getSignInCredentialFromIntent(data);
            String idToken = credential.getGoogleIdToken();

            if (idToken != null) {
                // Unlike the login path, the 2FA token goes to the page's validateUAGToken script
                // instead of performLogin; a null token shows the retry toast.
                final String validateJS = "validateUAGToken(\"" + idToken + "\"); true;";
                webView.evaluateJavascript(validateJS, result -> {
                });
            } else {
                Toast.makeText(this, getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
            }
        } catch (ApiException e) {
            webChromeClient.clearWebData();
        }
    }

    /**
     * Hands the login to {@link SocialRegistrar}, with {@link LoginFlowCallback}
     * receiving the outcome.
     *
     * @param socialToken Social service's ID or access token (null when a login code is sent)
     * @param method      LoginMethod type used
     * @param uaLoginCode Login code entered by the user, or null
     */
    final void performLogin(@Nullable String socialToken, @NonNull LoginMethod method, @Nullable String uaLoginCode) {
        SocialRegistrar registrar = new SocialRegistrar(this);
        // Example: a code of " 1234 " is sent as "1234"; a null code stays null for token logins.
        String normalizedCode = uaLoginCode != null ? uaLoginCode.trim() : null;

        // A new registrar and callback for each attempt; the outcome arrives in LoginFlowCallback,
        // which may call performLogin again with a typed code.
        registrar.register(method, socialToken, normalizedCode, new LoginFlowCallback(this));
    }
    // =========================================================================
    // App Update — Play In-App Update API
    // =========================================================================

    /**
     * Checks for a pending Play Store update and starts a flexible in-app
     * update flow if one is available.
     */
    private void checkForAppUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask =
                appUpdateManager.getAppUpdateInfo();
        // Registered before the task result, so a download finishing at any time shows the restart
        // snackbar.
        installStateListener = installState -> {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            }
        };

        if (appUpdateManager != null) {
            appUpdateManager.registerListener(installStateListener);
        }
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Prompts only when an update is available, flexible updates are allowed and at least
            // six days have passed since the last prompt.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                if (isUpdateCheckDue()) {
                    try {
                        // The time is saved before the flow starts, so the six-day throttle counts
                        // from the prompt whether the user accepts or declines.
                        saveUpdateRequestTime();
                        // Request code 993 routes the flow's result to onActivityResult, which
                        // removes the install listener when the result is not RESULT_OK.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                this,
                                993
                        );
                    } catch (android.content.IntentSender.SendIntentException e) {
                        // No update flow is running, so the listener is removed, as for a declined flow.
                        unregisterInstallListener();
                    }
                }
            }
        });
    }

    /**
     * Returns {@code true} if enough days have elapsed since the last update
     * request to prompt the user again (throttled to every 6 days).
     */
    private boolean isUpdateCheckDue() {
        String lastCheckedStr = localPrefs.getString(updateTimeKey);
        // No stored time means no prompt has been recorded, so a check is due.
        if (lastCheckedStr == null) return true;

        // Parsed as epoch milliseconds. Example: a time saved 7 days ago is before now minus 6
        // days, so a check is due; one saved 2 days ago is not.
        Instant lastChecked = Instant.ofEpochMilli(Long.parseLong(lastCheckedStr));
        return lastChecked.isBefore(Instant.now().minus(6, ChronoUnit.DAYS));
    }

    private void unregisterInstallListener() {
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    private void applyLayoutChanges() {
    }

    private void initPlaceholder() {
    }

    private void unregisterConnectivityReceiver() {
        // Unregistering a receiver that is not registered throws, as when onStop follows onPause;
        // the catch absorbs it.
        ConnectivityStatusReceiver receiver = connectivityReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) { /* Receiver was not registered */ }
        }
    }

    /**
     * Creates the notification channel, subscribes to the broadcast FCM topics
     * (both language-agnostic and per-locale) and unsubscribes the old topics.
     */
    private void subscribeNotificationTopics() {
        // Runs on every create and resume; creating a channel with an existing id does not add a
        // second one.
        NotificationChannel channel = new NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        FirebaseMessaging.getInstance().subscribeToTopic("ig-broadcast-v2");
        // The per-locale topic uses the lowercased language code, e.g. a German locale gives
        // ig-broadcast-v2-de.
        FirebaseMessaging.getInstance().subscribeToTopic("ig-broadcast-v2-"
                + Locale.getDefault().getLanguage().toLowerCase());

        // Removing old topics
        FirebaseMessaging.getInstance().unsubscribeFromTopic("ig-broadcast");
        // The matching pre-v2 topics are unsubscribed on each call, e.g. ig-broadcast-de for
        // German.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("ig-broadcast-"
                + Locale.getDefault().getLanguage().toLowerCase());
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from API 33, so earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final boolean shouldShowRationale =
                    shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            final boolean isPermissionGranted =
                    ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED;

            // Launches only when the permission is not granted and no rationale is due; the
            // launcher ignores the result.
            if (!shouldShowRationale && !isPermissionGranted) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void showUpdateSnackbar() {
        // Stays until the user acts; Restart calls completeUpdate to install the downloaded
        // update.
        final Snackbar snackbar = Snackbar.make(
                findViewById(R.id.frame_web_layout),
                getString(R.string.update_has_been_downloaded),
                Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.restart), view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.base_color));

        // The cast holds because the snackbar is made from frame_web_layout, the CoordinatorLayout
        // this activity also binds to coordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        // Margins are 10 pixels on the left, right and bottom.
        layoutParams.setMargins(10, 0, 10, 10);
        snackbar.getView().setLayoutParams(layoutParams);
        snackbar.show();
    }

    private void saveUpdateRequestTime() {
        // Epoch milliseconds, the format isUpdateCheckDue parses.
        Long timeInMillis = System.currentTimeMillis();
        localPrefs.putString(String.valueOf(timeInMillis), updateTimeKey);
    }

    protected void unregisterNetworkReceiver() {
        try {
            // Throws IllegalArgumentException when the receiver is not registered; the catch lets
            // onDestroy call this without checking first.
            this.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered or never registered — safe to ignore
        }
    }

    private void registerNetworkReceiver() {
        final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
        // The export flag argument exists only from API 33; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(
                    networkReceiver,
                    new IntentFilter(ACTION),
                    Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(
                    networkReceiver,
                    new IntentFilter(ACTION));
        }
    }

    /**
     * Processes results from the update flow, Google sign-in, the file chooser
     * and Facebook login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its code, first turns off the upload-allowed flag that
        // handleLaunchBundle checks.
        webChromeClient.setUploadAllowed(false);
        super.onActivityResult(requestCode, resultCode, data);
        // A declined or failed update flow (993) removes the install listener, while RESULT_OK
        // keeps it to catch the finished download.
        if (requestCode == 993 && resultCode != RESULT_OK) {
            unregisterInstallListener();
        }
        // 111 and 112 are the codes requestGoogleLogin uses for login and 2FA; only the login flow
        // shows a message on a non-OK result.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                handleGoogleLoginResult(data);
            } else {
                Toast.makeText(this, getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 112 && resultCode == RESULT_OK) {
            handleGoogleTwoFactorResult(data);

        } else if (requestCode == 154 && webChromeClient.getFileCallback() != null) {
            // File chooser result
            if (resultCode == RESULT_OK) {
                // Camera URI and photo path come from the chooser state so a photo just taken can
                // be resolved along with chosen files.
                Uri cameraUri = webChromeClient.getCameraUri();
                String photoPath = webChromeClient.getPhotoPath();
                FileChooserResolver resolver =
                        new FileChooserResolver(this, cameraUri, photoPath);
                Uri[] uris = resolver.getUris(data);
                // Each deliverFileChooserResult call passes its array to whatever callback is
                // stored at that moment, then clears the chooser state, so the resolver's array
                // goes first.
                deliverFileChooserResult(uris);
                // The later single-URI deliveries use the returned data URI, or else the camera
                // photo's file URI.
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        deliverFileChooserResult(new Uri[]{uri});
                    }
                } else if (photoPath != null) {
                    deliverFileChooserResult(new Uri[]{Uri.fromFile(new File(photoPath))});
                }
            } else if (resultCode != RESULT_CANCELED) {
                // Result codes other than OK and CANCELED return without delivering; OK and
                // CANCELED both reach the empty-array delivery below.
                return;
            }
            deliverFileChooserResult(new Uri[]{});
        } else {
            // Any other request code, Facebook's included, goes to the Facebook callback manager.
            super.onActivityResult(requestCode, resultCode, data);
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Begins Facebook login, recording the {@link FlowType} for later token
     * processing by {@link FacebookLoginCallback}.
     */
    public void requestFacebookLogin(FlowType flowType) {
        // Recorded before the login starts, so FacebookLoginCallback can route the token when it
        // arrives.
        pendingFlowType = flowType;
        startFacebookLogin();
    }

    /**
     * Begins Facebook login via {@code LoginManager}.
     * Requests {@code email} and {@code public_profile} permissions only.
     */
    private void startFacebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("email", "public_profile"));
    }

    /**
     * Starts Google sign-in for the login or the 2FA flow.
     */
    public void requestGoogleLogin(FlowType flowType) {
        // Build the sign-in request
        GetSignInIntentRequest signInRequest =
                GetSignInIntentRequest.builder()
                        .setServerClientId(getString(R.string.google_web_client_id))
                        .build();

        SignInClient googleClient = Identity.getSignInClient(this);
        googleClient.getSignInIntent(signInRequest)
                .addOnSuccessListener(result -> {
                    try {
                        IntentSender intentSender = result.getIntentSender();
                        // The flow type picks the request code that routes the result in
                        // onActivityResult; any other flow type starts nothing. Start failures and
                        // task failures show the retry message.
                        if (flowType == FlowType.LOGIN) {
                            startIntentSenderForResult(
                                    intentSender,
                                    111,
                                    null, 0, 0, 0, null);

                        } else if (flowType == FlowType.TWOFA) {
                            startIntentSenderForResult(
                                    intentSender,
                                    112,
                                    null, 0, 0, 0, null);
                        }

                    } catch (IntentSender.SendIntentException e) {
                        Toast.makeText(this, getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
                });
    }

    // =========================================================================
    // File Upload and Download
    // =========================================================================

    /**
     * Delivers the resolved Uri array to the stored file chooser callback and
     * cleans up the state in {@link WebViewChromeClient}.
     */
    private void deliverFileChooserResult(@Nullable Uri[] uris) {
        ValueCallback<Uri[]> callback = webChromeClient.getFileCallback();

        // Null uris or no stored callback leaves the callback and photo path untouched.
        if (uris != null && callback != null) {
            callback.onReceiveValue(uris);
            webChromeClient.clearFileCallback();
            webChromeClient.clearPhotoPath();
        }
    }

    /**
     * Updates the top progress bar.
     */
    public void updateProgress(int progress) {
        // Does nothing before setupProgressBar has run. Example: 40 shows the bar at 40, while 100
        // or more sets the value and then hides the bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            if (progress >= 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens {@link ImageCodeActivity} with the given download metadata.
     */
    public void openImageCodeScreen(DownloadDataFile downloadFile) {
        Intent intent = new Intent(this, ImageCodeActivity.class);
        intent.putExtra("metadata", downloadFile);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows the offline screen only if the network is actually unavailable.
     */
    public void handleConnectionLost() {
        // Several sources report loss, and the screen appears only when the network check agrees.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showOfflineScreen();
        }
    }

    /**
     * Handles the back key:
     * <p>
     * 1. Collapses any open child WebViews.
     * 2. If a fullscreen custom view is active, exits it and reloads.
     * 3. Otherwise navigates back in the WebView history if possible.
     * 4. With no history left, shows the exit confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        // Child web views are removed on every back press, before any other step.
        webChromeClient.removeChildWebView(true);
        if (webView.canGoBack()) {
            // A showing custom view takes priority in both branches: it is hidden and the page
            // reloaded instead of navigating or asking to exit.
            if (webChromeClient.isCustomViewShowing()) {
                webChromeClient.onHideCustomView();
                webView.reload();
            } else {
                webView.goBack();
            }
        } else {
            if (webChromeClient.isCustomViewShowing()) {
                webChromeClient.onHideCustomView();
                webView.reload();
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Displays a Yes/No confirmation dialog before exiting the app.
     */
    private void showExitDialog() {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(getString(R.string.back_message));
        // Yes finishes the activity, and No only dismisses the dialog.
        alertDialog.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> finish());
        alertDialog.setNegativeButton(android.R.string.no, (dialogInterface, i) -> {});
        alertDialog.show();
    }

    /**
     * Handles the intent that launched or restored this activity.
     * <p>
     * 1. ACTION_VIEW with a link → load the URL in-app if allowed.
     * 2. Otherwise → {@link #handleLaunchBundle} with the intent extras.
     */
    private void handleIncomingIntent(Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        final Bundle bundle = intent.getExtras();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // Case 1: Incoming link
            final String incomingUrl = data.toString();
            final String targetHost = Uri.parse(incomingUrl).getHost();
            // A disallowed link is not loaded, and nothing else is loaded in its place.
            if (urlValidator.shouldOpenInApp(targetHost, incomingUrl)) {
                webView.loadUrl(incomingUrl);
            }
            // Clears the data on the intent returned by getIntent(), so a later restart with that
            // intent, as the debug menu does, skips this branch.
            getIntent().setData(null);

        } else {
            // Case 2: extras bundle or plain launch
            handleLaunchBundle(bundle);
        }
    }

    /**
     * Processes the launch extras (if any) and decides which URL to load.
     * <p>
     * - If an analytics URL is present → report the click.
     * - If the bundle URL is empty → {@link #loadHomeUrl}.
     * - Otherwise validate the URL and load it; fall back to {@link #loadHomeUrl} if disallowed.
     * - Without a bundle, {@link #loadHomeUrl} unless a file upload is in progress.
     */
    private void handleLaunchBundle(@Nullable Bundle bundle) {
        if (bundle != null) {
            final String urlKey = "url";
            final String analUrl = "urlAnalytics";
            final String clickAction = "click";

            String url = bundle.getString(urlKey);
            String urlAnalytics = bundle.getString(analUrl);

            if (urlAnalytics != null) {
                // Click reporting runs alongside the URL handling and does not change which page
                // loads.
                runOnUiThread(() -> ActionReporter.report(this, urlAnalytics, clickAction));
            }

            if (StringUtils.isNullOrEmpty(url)) {
                loadHomeUrl();
            } else {
                final String targetHost = Uri.parse(url).getHost();
                if (urlValidator.shouldOpenInApp(targetHost, url)) {
                    webView.loadUrl(url.replaceAll("\"", ""));
                } else {
                    loadHomeUrl();
                }
            }
        } else {
            // Without extras, the home page loads only when no photo path is stored and uploads
            // are not allowed, so a page waiting on an upload is not replaced.
            if (webChromeClient.getPhotoPath() == null && !webChromeClient.isUploadAllowed()) {
                loadHomeUrl();
            }
        }
    }

    /**
     * Determines the page to load when the app enters its home state.
     * <p>
     * With a saved endpoint and a stale session → loads the home URL.
     * Otherwise, if nothing is loaded yet → loads the saved endpoint, or the
     * home URL when there is none.
     */
    final void loadHomeUrl() {
        final String savedEndpoint = sessionStore.getLastEndpoint();
        // An empty saved endpoint counts as none.
        final boolean hasSavedEndpoint = savedEndpoint != null && !savedEndpoint.isEmpty();
        final boolean sessionExpired = sessionStore.isStale();

        // Example: a saved endpoint with a stale session loads the base URL even over a page
        // already shown; a saved endpoint, a fresh session and a loaded page leave the web view as
        // it is.
        if (hasSavedEndpoint && sessionExpired) {
            webView.loadUrl(getString(R.string.base_url_website));

        } else if (webView.getUrl() == null) {
            final String target = hasSavedEndpoint
                    ? savedEndpoint
                    : getString(R.string.base_url_website);
            webView.loadUrl(target);
        }
    }
}
