/*
 * Listener with the text-or-error shape: onText gets one string, onError a code and text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The reset e-mail was sent; receives the server's message. On failure, a code and a message.
 */
public interface TextHandler {
    void onText(String text);

    void onError(int code, String message);
}
