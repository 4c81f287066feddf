/*
 * Sends a POST with an empty body through OkHttp, wrapped by Firebase Performance's enqueue, and
 * reports the result through ResponseCallback. post puts each param in the query string and each
 * header on the request. A 2xx reply goes to onSuccess with its body text, and any other code or a
 * network failure goes to onError. Each instance has its own client with 60-second connect and
 * read timeouts.
 */
package app.session;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPoster {

    private final OkHttpClient client;

    public HttpPoster() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public void post(String url, Map<String, String> headers, Map<String, String> params, ResponseCallback callback) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, before anything
        // is sent.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        String fullUrl = urlBuilder.build().toString();

        Request.Builder requestBuilder = new Request.Builder()
                .url(fullUrl)
                .post(RequestBody.create(null, new byte[0]));

        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header replaces any value set earlier under the same name.
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();

        FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), new Callback() {
            // Both callbacks run on an OkHttp worker thread, not the caller's.
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Safely get response body as a string
                    String result = "";
                    if (response.body() != null) {
                        // string reads and closes the body; a reply with no body reports an empty
                        // string.
                        result = response.body().string();
                    }
                    callback.onSuccess(result);
                } else {
                    response.close();
                    // The message carries the status code, such as HTTP error code: 404.
                    callback.onError(new Exception("HTTP error code: " + response.code()));
                }
            }
        });

    }

    // Simple callback interface
    public interface ResponseCallback {
        void onSuccess(String response);
        void onError(Exception e);
    }
}
