/*
 * Posts the action as a query parameter to url through HttpPoster, with no headers and no body,
 * and returns at once. An empty url sends nothing, and both the response and any error are
 * dropped.
 */
package app.session;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class ActionReporter {
    public static void report(Context context, String url, String action) {
        if (url.isEmpty()) return;
        HttpPoster poster = new HttpPoster();
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        poster.post(url, headers, params, new HttpPoster.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(Exception e) {}
        });
    }
}
