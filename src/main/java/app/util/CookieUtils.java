/*
 * Static helpers over the WebView CookieManager: clearing and flushing cookies, reading those
 * stored for base_url_website, and copying Set-Cookie headers from an OkHttp response into that
 * store.
 */
package app.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.dravevik.android.R;

import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public abstract class CookieUtils {
    public static void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static String getCookies(Context context) {
        String cookieString = CookieManager.getInstance().getCookie(context.getString(R.string.base_url_website));

        return cookieString;
    }

    public static void flushCookies() {
        CookieManager.getInstance().flush();
    }

    public static void syncResponseCookies(Headers response, Context context) {
        for (Map.Entry<String, List<String>> entry : response.toMultimap().entrySet()) {
            // Header names match case-insensitively. Every Set-Cookie value is stored under
            // base_url_website, whatever host sent the response.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("set-cookie")) {
                for (int i = 0; i < entry.getValue().size(); i++) {
                    String cookie = entry.getValue().get(i);
                    CookieManager.getInstance().setCookie(context.getString(R.string.base_url_website), cookie);
                }
            }
        }
    }
}
