/*
 * Listener that gets one string through onText, or an int code and text through onError; same
 * shape as TextResponder.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The old phone was verified; receives the validated token. On failure, a code and a message.
 */
public interface TextReceiver {
    void onText(String text);

    void onError(int code, String message);
}
