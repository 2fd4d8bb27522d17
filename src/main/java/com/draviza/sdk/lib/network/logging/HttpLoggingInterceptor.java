package com.draviza.sdk.lib.network.logging;

import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.lib.network.StreamUtils;
import com.draviza.sdk.lib.network.ErrorReporter;
import com.draviza.sdk.lib.network.NetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import org.json.JSONObject;

/**
 * OkHttp interceptor that inspects text responses and, when the server reports an expired
 * access token (code 110013), refreshes the token and retries the request.
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public enum LogLevel {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    private Logger logger;
    private volatile LogLevel logLevel = LogLevel.NONE;
    private Level javaLogLevel;

    public HttpLoggingInterceptor(String loggerName) {
        logger = Logger.getLogger(loggerName);
    }

    /**
     * Change the level at which this interceptor logs.
     */
    public void setLogLevel(LogLevel logLevel) {
        if (this.logLevel == null) {
            throw new NullPointerException("printLevel == null. Use Level.NONE instead.");
        }
        this.logLevel = logLevel;
    }

    public void setJavaLogLevel(Level level) {
        this.javaLogLevel = level;
    }

    private void log(String message) {
        logger.log(javaLogLevel, message);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        return handleResponse(chain.proceed(request), request, chain);
    }

    /**
     * Re-buffers text bodies; on an expired-token response refreshes the token, stores it and
     * retries the request with the new access token.
     */
    private Response handleResponse(Response response, Request request, Chain chain) throws IOException {
        // Rebuilt copy used only to test for a body and grab its content type; the original
        // response is what gets peeked and returned.
        Response finalResponse = response.newBuilder().build();
        ResponseBody responseBody = finalResponse.body();
        try {
            if (HttpHeaders.hasBody(finalResponse)) {
                if (responseBody == null) {
                    return response;
                }
                if (isTextBody(responseBody.contentType())) {
                    // peekBody buffers the bytes without consuming the original body, so the
                    // original response stays readable if nothing below replaces it. The whole body
                    // is peeked, as its length may be unknown (-1).
                    ResponseBody tmpResponse = response.peekBody(Long.MAX_VALUE);
                    InputStream in = tmpResponse.byteStream();
                    byte[] bytes = StreamUtils.toByteArray(in);
                    MediaType mediaType = responseBody.contentType();
                    String body = new String(bytes, charsetOf(mediaType));
                    in.close();
                    JSONObject result = new JSONObject(body);
                    // If the refresh below does not return code 0 with a data object, control
                    // falls through and the original response is returned with its buffered body.
                    if (result.optInt("code") == ResultModel.REFRESH_TOKEN) {
                        MAPIUser mapiUser = SdkPreferences.getCurrentLoginUser(com.draviza.sdk.AppContextProvider.getContext());
                        if (mapiUser != null) {
                            log("\tbody:" + body);
                            // The refresh call goes through the network client directly, not
                            // through this chain.
                            Response res = NetworkClient.getInstance().refreshAccessToken(com.draviza.sdk.api.ApiUrls.getInstance().getRefreshTokenUrl(), null, mapiUser.getRefreshToken());
                            result = new JSONObject(res.body().string());
                            if (result.optInt("code") == ResultModel.SUCCESS_CODE && result.optJSONObject("data") != null) {
                                    String accessToken = result.optJSONObject("data").optString("accessToken");
                                    String refreshToken = result.optJSONObject("data").optString("refreshToken");
                                    // Remove first so the retried request carries exactly one
                                    // accessToken header.
                                    Request rq = request.newBuilder().removeHeader("accessToken").addHeader("accessToken", accessToken).build();
                                    // Tokens are persisted before the retry so later requests read
                                    // the new pair even if the retry fails.
                                    mapiUser.setRefreshToken(refreshToken);
                                    mapiUser.setToken(accessToken);
                                    SdkPreferences.setCurrentLoginUser(com.draviza.sdk.AppContextProvider.getContext(), mapiUser);
                                    // chain.proceed only runs the interceptors after this one, so
                                    // a second expired-token reply is returned as is, not retried
                                    // again. The expired reply is closed once the retry answers.
                                    Response retried = chain.proceed(rq);
                                    response.close();
                                    return retried;
                            }
                        }else {
                            return response;
                        }
                    }
                    // Hand downstream a fresh body built from the buffered bytes, with the same
                    // content type, and close the original.
                    ResponseBody newBody = ResponseBody.create(responseBody.contentType(),bytes);
                    response.close();
                    return response.newBuilder().body(newBody).build();
                } else {
                    log("\tbody: maybe [binary body], omitted!");
                }
                return response;
            }
            return response;
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return response;
    }

    /**
     * A missing media type counts as binary. Otherwise top-level type "text", or a subtype
     * containing form-urlencoded, json, xml or html (case-insensitive), counts as text.
     */
    private static boolean isTextBody(MediaType mediaType) {
        if (mediaType == null) return false;
        if (mediaType.type() != null && mediaType.type().equals("text")) {
            return true;
        }
        String subtype = mediaType.subtype();
        if (subtype != null) {
            subtype = subtype.toLowerCase();
            return subtype.contains("x-www-form-urlencoded") || subtype.contains("json") || subtype.contains("xml") || subtype.contains("html");
        }
        return false;
    }

    private static Charset charsetOf(MediaType responseBody) {
        // Uses the Content-Type charset parameter when present, else UTF-8; for example
        // "application/json" with no charset decodes as UTF-8.
        Charset charset = responseBody != null ? responseBody.charset(UTF8_CHARSET) : UTF8_CHARSET;
        if (charset == null) charset = UTF8_CHARSET;
        return charset;
    }
}
