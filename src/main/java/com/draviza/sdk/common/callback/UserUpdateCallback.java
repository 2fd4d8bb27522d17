/*
 * Reports a user update: the resulting MAPIUser, or an error code and message.
 */
package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

public interface UserUpdateCallback {
    void onSuccess(MAPIUser userInfo);

    void onFail(int code, String msg);
}
