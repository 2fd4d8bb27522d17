/*
 * Listener that gets one string through onText, or an int code and text through onError.
 */
package com.draviza.sdk.draviza.callback;

/**
 * Receives the bound e-mail address. On failure, a code and a message.
 */
public interface TextListener {
    void onText(String text);

    void onError(int code, String message);
}
