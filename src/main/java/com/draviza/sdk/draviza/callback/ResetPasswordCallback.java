/*
 * Listener for a password reset: a bare success, or an int code with text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * The password was reset. On failure, a code and a message.
 */
public interface ResetPasswordCallback {
    void onSuccess();

    void onError(int code, String message);
}
