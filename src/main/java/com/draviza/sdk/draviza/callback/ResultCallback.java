/*
 * Listener for an e-mail bind or change: bare success, or an int code with text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The e-mail was bound or changed. On failure, a code and a message.
 */
public interface ResultCallback {
    void onSuccess();

    void onError(int code, String message);
}
