/*
 * Listener that gets one string through onText, or an int code and text through onError.
 */
package com.draviza.sdk.draviza.callback;

/**
 * A verification code was sent. On failure, a code and a message.
 */
public interface TextNotifier {
    void onText(String text);

    void onError(int code, String message);
}
