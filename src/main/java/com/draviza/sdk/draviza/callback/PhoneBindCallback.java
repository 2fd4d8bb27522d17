/*
 * Listener for a phone bind or change: a bare success, or an int code with text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The phone number was bound or changed. On failure, a code and a message.
 */
public interface PhoneBindCallback {
    void onSuccess();

    void onError(int code, String message);
}
