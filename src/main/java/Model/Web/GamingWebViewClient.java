/*
 * Routes navigation in an app WebView: shouldOverrideUrlLoading sorts each URL into an in-app
 * load, an external launch, a download, an image share or a dropped request, using UrlPolicy for
 * the rules and the chrome client to close its child WebView. A download link becomes
 * pendingDownload. That download goes to DownloadHelper after the storage permission check, or to
 * the chrome client for images, and the completion receiver later clears it. After each page
 * finishes, cookies are flushed and the update time is stored. A background thread also records
 * the page and refreshes the token when the page is on the host site, and load errors are passed
 * to the JS bridge.
 */
package Model.Web;

import Model.DownloadDataFile;

import app.bridge.JsBridge;
import app.session.DownloadHelper;
import app.session.FileExtensions;
import app.session.SessionStore;
import app.session.TokenService;
import app.util.CookieUtils;
import app.util.ImageFileHelper;
import app.util.MediaPermissions;
import app.util.UrlPolicy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dravevik.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GamingWebViewClient extends WebViewClient {
    /**
     * Holds the latest download built by handleDownloadUrl. A newer download link replaces it, and
     * the completion receiver created in the constructor sets it back to null.
     */
    public DownloadDataFile pendingDownload;
    private final Activity activity;
    private final TokenService tokenService;
    private final SessionStore sessionStore;
    private final WebViewChromeClient controller;
    private final WebView webView;
    private final ImageFileHelper fileHelper;
    private final DownloadHelper downloader;
    public JsBridge jsBridge;
    private final UrlPolicy urlFilter;

    public GamingWebViewClient(Activity activity, WebViewChromeClient controller, WebView webView, JsBridge jsBridge) {
        this.activity = activity;
        this.tokenService = new TokenService(activity);
        this.sessionStore = new SessionStore(activity);
        this.controller = controller;
        this.webView = webView;
        this.fileHelper = new ImageFileHelper(activity);
        // Passed to DownloadHelper. When it fires, it shows a short toast and drops
        // pendingDownload.
        this.downloader = new DownloadHelper(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(context.getApplicationContext(), "Download completed", Toast.LENGTH_SHORT).show();
                GamingWebViewClient.this.pendingDownload = null;
            }
        });
        this.jsBridge = jsBridge;
        this.urlFilter = new UrlPolicy(activity);
    }

    private boolean handleDownloadUrl(String url) {
        if (url.contains("?order=download") || url.contains(".pdf")) {
            this.pendingDownload = new DownloadDataFile(url, "application/pdf", "inline; filename=\"ig_doc_" + System.currentTimeMillis() + ".pdf");
            return startDownload(this.pendingDownload, ".pdf");
        } else if (url.contains("?export_data=1")) {
            this.pendingDownload = new DownloadDataFile(url, "application/json", "inline; filename=\"data_" + System.currentTimeMillis() + ".json");
            return startDownload(this.pendingDownload, ".json");
        } else if (url.contains("?i=true")) {
            this.pendingDownload = new DownloadDataFile(url, "image/jpeg", "inline; filename=\"image_" + System.currentTimeMillis() + ".jpeg");
            this.controller.startDownload(this.pendingDownload);
            this.controller.removeChildWebView(false);
            return true;
        }
        return false;
    }

    /**
     * When the permission prompt has to be shown (request code 134), nothing is downloaded. False
     * goes back through shouldOverrideUrlLoading, so the WebView loads the URL itself. Otherwise
     * the file goes to DownloadHelper and the child WebView is closed.
     */
    private boolean startDownload(DownloadDataFile dl, String extension) {
        if (!MediaPermissions.requestPermissions(this.activity, 134)) {
            return false;
        }
        this.downloader.download(dl.url, dl.path, dl.fileName, extension);
        this.controller.removeChildWebView(false);
        return true;
    }

    /**
     * Asks another app to view the URL. When no activity resolves, the launch is still tried and
     * any exception it raises is ignored, so a URL with no handler leads nowhere.
     */
    private void openExternal(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
            this.activity.startActivity(intent);
            return;
        }
        try {
            this.activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void trackPage(final String url) {
        Runnable runnable = () -> {
            if (!url.startsWith("https://" + this.activity.getString(R.string.host_website))) {
                return;
            }
            if (this.urlFilter.isDownloadLink(url) || this.urlFilter.isOAuthUrl(url)) {
                return;
            }
            this.sessionStore.setLastEndpoint(Uri.parse(url).toString());
            this.tokenService.refreshToken();
        };
        new Thread(runnable).start();
    }

    /**
     * Removes browsing state: all Web Storage data, all cookies, the WebView cache including its
     * disk files, form autofill data, back/forward history and remembered SSL decisions.
     */
    public void clearBrowserData() {
        WebStorage.getInstance().deleteAllData();
        CookieUtils.clearCookies();
        this.webView.clearCache(true);
        this.webView.clearFormData();
        this.webView.clearHistory();
        this.webView.clearSslPreferences();
    }

    /**
     * Takes a data URL such as "data:image/png;base64,iVBOR...". The text after the first
     * "base64," is decoded and saved to the gallery through ImageFileHelper, then the first
     * resulting URI is shared through a chooser. Returns false when the marker is missing, when no
     * URI or path comes back, or when starting the chooser throws.
     */
    public boolean shareBase64Image(String base64ImageRaw) {
        String[] split = base64ImageRaw.split("base64,");
        if (split.length > 1) {
            Bitmap bitmap = this.fileHelper.decodeBase64Image(split[1]);
            Uri[] uris = this.fileHelper.bitmapToUris(bitmap);
            Intent shareIntent = new Intent("android.intent.action.SEND");
            if (uris != null && uris.length > 0) {
                String path = uris[0].getPath();
                if (path != null) {
                    try {
                        // The MIME type comes from the saved file's extension, so the share type
                        // follows what the gallery save wrote, not the type named in the data URL.
                        String extension = FileExtensions.getFileExtension(path);
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        shareIntent.putExtra("android.intent.extra.STREAM", uris[0]);
                        shareIntent.setType(mime);
                        // Lets the receiving app read the content URI without holding a storage
                        // permission of its own.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        this.activity.startActivity(Intent.createChooser(shareIntent, ""));
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs after each page load in this order: cookies are persisted, the page is tracked on a
     * background thread, and the last update time is stamped in milliseconds.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(this.webView, url);
        CookieUtils.flushCookies();
        trackPage(url);
        this.sessionStore.setLastUpdate(System.currentTimeMillis());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Every failing request reaches the bridge, subresources included, since the request is
        // not checked with isForMainFrame.
        this.jsBridge.onPageError();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Defers to WebViewClient's default handling of the authentication request.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * Returning true means the app handled the URL and the WebView must not load it; false lets
     * the WebView load it normally. Branches are tried in order and the first match wins. For
     * example, a facebook.com URL containing "oauth" and "?auth_twitter=1" is treated as Facebook
     * and dropped.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String website = this.activity.getString(R.string.host_website);
        // Host equality here is exact and case-sensitive, so a subdomain of host_website falls
        // through to the later checks.
        if (host != null && host.equals(website)) {
            this.controller.removeChildWebView(true);
            // Only https links are downloaded; an http link with the same marker is loaded as a
            // page.
            if (url.startsWith("https:") && this.urlFilter.isDownloadLink(url)) {
                return handleDownloadUrl(url);
            }
            if (!this.urlFilter.isDataImage(url)) {
                String redirectUrl = Uri.parse(url).getQueryParameter("redirect");
                // Discord connect links on the site carry the target in the redirect parameter; it
                // is URL-decoded and opened outside the app.
                if (redirectUrl != null && url.contains("user/connect/discord?redirect=")) {
                    try {
                        String finalUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                        openExternal(finalUrl);
                        return true;
                    } catch (UnsupportedEncodingException e) {
                        this.webView.loadUrl(uri.toString());
                        return true;
                    }
                }
                this.webView.loadUrl(uri.toString());
                return true;
            }
            return shareBase64Image(url);
        } else if (this.urlFilter.isFacebookAuth(url)) {
            // Facebook OAuth is cancelled: the child WebView closes and nothing is loaded.
            this.controller.removeChildWebView(false);
            return true;
        } else if (this.urlFilter.isTwitterAuth(url)) {
            // Twitter sign-in leaves the app and opens in another app.
            this.controller.removeChildWebView(false);
            openExternal(url);
            return true;
        } else if (this.urlFilter.isAppleSignIn(url)) {
            // Apple sign-in returns false, so the WebView loads it in place.
            return false;
        } else if (this.urlFilter.isDiscordAuth(url)) {
            this.controller.removeChildWebView(false);
            // Discord OAuth and login pages load in the main WebView once the child closes.
            this.webView.loadUrl(uri.toString());
            return true;
        } else if (this.urlFilter.shouldOpenInApp(host, url)) {
            this.webView.loadUrl(uri.toString());
            return true;
        } else {
            // Any URL matching no rule closes the child WebView and opens in another app.
            this.controller.removeChildWebView(false);
            openExternal(url);
            return true;
        }
    }
}
