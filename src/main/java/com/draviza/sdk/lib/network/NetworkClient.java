/*
 * One shared OkHttp client for the account server. Every public call builds its request through
 * request(), which stamps the GameInfo headers and an optional token. The other calls finish in
 * enqueue(), which turns OkHttp's outcome into a ResponseCallback call. postWithCallback and
 * refreshAccessToken skip that translation and expose OkHttp directly. Parsing happens on OkHttp's
 * thread; only the final delivery hops to the main thread through mainHandler.
 */
package com.draviza.sdk.lib.network;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.lib.network.callback.ResponseCallback;
import com.draviza.sdk.lib.network.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the account server: GET and DELETE carry their params in the query, POST and PUT as a
 * form. The user token goes in the accessToken header, the GameInfo values in headers of their
 * own. Callbacks run on the main thread.
 */
public class NetworkClient {

    /**
     * Kept as a field so enableLogging can change its level after the client is built.
     */
    private final HttpLoggingInterceptor interceptor;
    private final OkHttpClient client;
    /**
     * Bound to the main looper; every ResponseCallback call is posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NetworkClient() {
        interceptor = new HttpLoggingInterceptor("DraviZa");
        interceptor.setJavaLogLevel(Level.INFO);
        client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
    }

    public static NetworkClient getInstance() {
        return ClientHolder.sInstance;
    }

    private static class ClientHolder {
        static final NetworkClient sInstance = new NetworkClient();
    }

    public void get(String url, Map<String, String> params, ResponseCallback callback) {
        get(url, params, null, callback);
    }

    /**
     * A null token means no accessToken header is sent.
     */
    public void get(String url, Map<String, String> params, String token, ResponseCallback callback) {
        enqueue(request(withQuery(url, params), token).get().build(), callback);
    }

    public void post(String url, Map<String, String> params, ResponseCallback callback) {
        post(url, params, null, callback);
    }

    public void post(String url, Map<String, String> params, String token, ResponseCallback callback) {
        // Params whose value is null are left out of the form; see form().
        enqueue(request(url, token).post(form(params)).build(), callback);
    }

    public void put(String url, Map<String, String> params, String token, ResponseCallback callback) {
        enqueue(request(url, token).put(form(params)).build(), callback);
    }

    public void delete(String url, Map<String, String> params, String token, ResponseCallback callback) {
        enqueue(request(withQuery(url, params), token).delete().build(), callback);
    }

    /**
     * Posts the form and hands the raw outcome to an OkHttp callback, on OkHttp's thread.
     */
    public void postWithCallback(String url, Map<String, String> params, String token, Callback callback) {
        // No JSON parsing or main-thread hop here; the OkHttp callback gets the raw Response and,
        // as OkHttp requires, must close its body.
        client.newCall(request(url, token).post(form(params)).build()).enqueue(callback);
    }

    /**
     * Asks for a new token pair, synchronously: the interceptor calls it while retrying.
     */
    public Response refreshAccessToken(String url, Map<String, String> params, String refreshToken) throws IOException {
        // Sends no accessToken header; a null refresh token goes out as an empty header value.
        Request request = request(url, null).header("refreshToken", refreshToken == null ? "" : refreshToken)
                .post(form(params)).build();
        // execute blocks the calling thread, so on Android this must not run on the main thread.
        return client.newCall(request).execute();
    }

    /**
     * Logs every request and response body from now on.
     */
    public void enableLogging() {
        interceptor.setLogLevel(HttpLoggingInterceptor.LogLevel.BODY);
    }

    /**
     * Cancels every queued and running call.
     */
    public void cancelAll() {
        // Cancelled calls end in onFailure, so their ResponseCallbacks get onError with code -1.
        client.dispatcher().cancelAll();
    }

    private Request.Builder request(String url, String token) {
        Request.Builder builder = new Request.Builder().url(url);
        // GameInfo is read on every request, so values changed after start-up apply to later
        // calls.
        GameInfo gameInfo = ApiUrls.getInstance().getGameInfo();
        header(builder, "gameId", gameInfo.getGameId());
        header(builder, "packageId", gameInfo.getPackageId());
        header(builder, "gameRegion", gameInfo.getGameRegion());
        header(builder, "gameChannel", gameInfo.getGameChannel());
        header(builder, "appsflyerId", gameInfo.getAppsflyerId());
        header(builder, "deviceId", gameInfo.getDeviceId());
        header(builder, "versionId", gameInfo.getVersionId());
        // header() replaces any earlier value with the same name.
        if (token != null) {
            builder.header("accessToken", token);
        }
        return builder;
    }

    private static void header(Request.Builder builder, String name, String value) {
        // A null GameInfo field is omitted rather than sent empty.
        if (value != null) {
            builder.header(name, value);
        }
    }

    private static String withQuery(String url, Map<String, String> params) {
        // HttpUrl.get rejects a malformed url with IllegalArgumentException, thrown to the caller
        // before anything is queued.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each entry is encoded as a query pair; for example {a=1, b=x y} gives
                // ?a=1&b=x%20y.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    private static RequestBody form(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Only null values are skipped; an empty string is still sent as key=.
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    private void enqueue(Request request, final ResponseCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null exception message into the text "null", not a null
                // argument.
                fail(callback, -1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; a missing body becomes "".
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    // A non-2xx status reports the HTTP code and reason phrase; whatever body the
                    // server sent is dropped.
                    fail(callback, response.code(), response.message());
                    return;
                }
                final JSONObject json;
                try {
                    // The body must be a JSON object: "" or "[]" throws here and becomes error -1
                    // "invalid response: …".
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    fail(callback, -1, "invalid response: " + e.getMessage());
                    return;
                }
                // The JSON is final and already parsed, so only the callback itself runs on the
                // main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(json);
                    }
                });
            }
        });
    }

    /**
     * Every error path comes through here, so onError also runs on the main thread.
     */
    private void fail(final ResponseCallback callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }
}
