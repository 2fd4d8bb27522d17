package com.draviza.sdk.lib.network.callback;

import org.json.JSONObject;

/**
 * The outcome of one server call, delivered on the main thread.
 */
public interface ResponseCallback {

    /**
     * The server answered with a JSON body; its own code may still be an error.
     */
    void onSuccess(JSONObject response);

    /**
     * No connection, a non-2xx status or a body that isn't JSON.
     */
    void onError(int code, String message);
}
