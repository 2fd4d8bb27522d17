/*
 * Listener that gets a MAPIUser object through onUser, or an int code and text through onError.
 */
package com.draviza.sdk.draviza.callback;

import com.draviza.sdk.api.model.MAPIUser;

/**
 * Receives the logged-in user. On failure, a code and a message.
 */
public interface UserCallback {
    void onUser(MAPIUser user);

    void onError(int code, String message);
}
