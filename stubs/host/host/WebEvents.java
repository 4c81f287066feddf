// Part of the start: the web view screen's page events (links, pages, popups, downloads, file chooser, video, menus).
// No web engine runs here: these call the app's registered clients and listeners as the engine would.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

public final class WebEvents implements Events {
    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        Activity screen = host.screen;
        WebView main = screen == null ? null : screen.findViewById(id(host, "webview"));
        WebView view = main;
        WebChromeClient chrome = main == null ? null : shadowOf(main).getWebChromeClient();
        WebView child = chrome == null ? null : (WebView) chrome.getClass().getField("webView").get(chrome);
        if (child != null) view = child; // an open popup covers the page and takes its events
        switch (name) {
            case "click": // the page navigates: the engine asks the view's client first, else loads it itself
                if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(value))) {
                    System.out.println("engine loads " + value + " itself");
                    view.loadUrl(value);
                }
                break;
            case "finished":
                shadowOf(main).pushEntryToHistory(value);
                chrome.onProgressChanged(main, 100);
                shadowOf(main).getWebViewClient().onPageFinished(main, value.isEmpty() ? main.getUrl() : value);
                break;
            case "error":
                shadowOf(main).getWebViewClient().onReceivedError(main, request(main.getUrl()), new WebResourceError() {
                    @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
                });
                break;
            case "popup": { // window.open: the engine hands the new view back through the transport
                WebView.WebViewTransport transport = main.new WebViewTransport();
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
                chrome.onCreateWindow(main, false, true, message);
                break;
            }
            case "download": // the site answers a navigation with a file (or hands over a data:image URL)
                shadowOf(main).getDownloadListener().onDownloadStart(value, "Mozilla/5.0",
                        "attachment; filename=\"" + Uri.parse(value).getLastPathSegment() + "\"", "application/pdf", 100);
                break;
            case "download-complete": { // the download manager finishes the last enqueued file
                DownloadManager manager = host.app.getSystemService(DownloadManager.class);
                ShadowDownloadManager shadow = shadowOf(manager);
                long downloadId = shadow.getRequestCount() - 1;
                DownloadManager.Request request = shadow.getRequest(downloadId);
                File file = new File(shadowOf(request).getDestination().getPath());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), "file from the site".getBytes());
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
                // Delivered as a device does: to each registered receiver, with the context that registered it (the screen).
                for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
                    if (w.intentFilter.hasAction(done.getAction())) w.broadcastReceiver.onReceive(screen, done);
                }
                break;
            }
            case "chooser": { // an <input type=file> is tapped; the device has a camera app
                android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
                camera.activityInfo = new android.content.pm.ActivityInfo();
                camera.activityInfo.packageName = camera.activityInfo.name = "camera";
                shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
                boolean opened = chrome.onShowFileChooser(main, (ValueCallback<Uri[]>) uris -> {
                    pageFiles = Arrays.toString(uris);
                    System.out.println("page got files: " + pageFiles);
                }, null);
                System.out.println("chooser " + (opened ? "opened" : "not opened"));
                break;
            }
            case "chooser-result": { // the camera or gallery answers request 154
                Intent data = null;
                int result = Activity.RESULT_OK;
                if (value.equals("gallery")) {
                    data = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
                } else if (value.equals("camera")) {
                    Uri output = (Uri) chrome.getClass().getMethod("getCameraUri").invoke(chrome);
                    try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(output)) {
                        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else {
                    result = Activity.RESULT_CANCELED;
                }
                shadowOf(screen).callOnActivityResult(154, result, data);
                break;
            }
            case "video": // a player enters or leaves fullscreen
                if (value.equals("show")) {
                    chrome.onShowCustomView(new View(screen), () -> System.out.println("video view hidden"));
                } else {
                    chrome.onHideCustomView();
                }
                break;
            case "scroll": // the page scrolls to y
                main.scrollTo(0, Integer.parseInt(value));
                System.out.println("web view scrolled to y=" + main.getScrollY());
                break;
            case "refresh": { // the pull-to-refresh gesture ends
                View swipe = screen.findViewById(id(host, "swipe"));
                java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
                break;
            }
            case "menu": // a long press on the page (context menu), or the screen's options menu
                if (main == null) {
                    shadowOf(screen).clickMenuItem(id(host, value));
                    break;
                }
                View.OnCreateContextMenuListener menuListener = shadowOf(main).getOnCreateContextMenuListener();
                if (menuListener == null) {
                    System.out.println("no context menu");
                    break;
                }
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                menuListener.onCreateContextMenu(menu, main, null);
                MenuItem item = menu.findItem(id(host, value));
                System.out.println("menu item: " + item.getTitle());
                screen.onContextItemSelected(item);
                break;
            case "long-press":
                screen.findViewById(id(host, value.isEmpty() ? "touchImageView" : value)).performLongClick();
                break;
            case "tap":
                screen.findViewById(id(host, value)).performClick();
                break;
            case "permission": { // the user answers the last permission prompt: grant or deny
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                int[] answers = new int[asked.requestedPermissions.length];
                Arrays.fill(answers, value.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (value.equals("grant")) shadowOf(host.app).grantPermissions(asked.requestedPermissions);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
                break;
            }
            case "image": // the web view screen opens the image screen for url
                screen.getClass().getMethod("openImageCodeScreen", Model.DownloadDataFile.class)
                        .invoke(screen, new Model.DownloadDataFile(value, "image/jpeg", "inline"));
                break;
            case "cookie": // the site sets a cookie (name=value) on its base URL
                CookieManager.getInstance().setCookie(host.app.getString(res(host, "string", "base_url_website")), value);
                break;
            case "legacy": // a value left in the old plain preferences file: key=value
                host.app.getSharedPreferences("IG-PREFS", 0).edit()
                        .putString(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1)).commit();
                break;
            case "away": { // the app is left for MIN minutes: the saved time of the last page moves back
                app.session.SecurePreferences prefs = new app.session.SecurePreferences(host.app);
                String last = prefs.getString("last_update_key");
                if (last != null) prefs.putString(String.valueOf(Long.parseLong(last) - Long.parseLong(value) * 60000), "last_update_key");
                break;
            }
            case "recreate": // the screen is closed and started again with its intent
                host.screen.finish();
                host.screen = org.robolectric.Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
                break;
            case "js-result": { // the page answers the last evaluateJavascript call
                shadowOf(main).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
                break;
            }
            default:
                return false;
        }
        host.idle();
        DownloadManager downloads = host.app.getSystemService(DownloadManager.class);
        for (; downloadsSeen < shadowOf(downloads).getRequestCount(); downloadsSeen++) {
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(downloads).getRequest(downloadsSeen));
            System.out.println("download manager got: " + r.getUri() + " -> " + r.getDestination().getLastPathSegment() + " " + r.getRequestHeaders());
        }
        return true;
    }

    private int downloadsSeen;
    /** The files the page's chooser callback got last. */
    public static String pageFiles;

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static int id(AppHost host, String name) {
        return res(host, "id", name);
    }

    static int res(AppHost host, String type, String name) {
        return host.app.getResources().getIdentifier(name, type, AppHost.PACKAGE);
    }
}
