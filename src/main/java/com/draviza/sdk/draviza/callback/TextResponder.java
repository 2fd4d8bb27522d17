/*
 * Listener that gets one string through onText, or an int code and text through onError; same
 * shape as TextReceiver.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The e-mail code was verified; receives the validated token. On failure, a code and a message.
 */
public interface TextResponder {
    void onText(String text);

    void onError(int code, String message);
}
