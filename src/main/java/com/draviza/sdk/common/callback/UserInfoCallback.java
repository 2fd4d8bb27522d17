/*
 * Hands back an MAPIUser on success, or an error code and message on failure.
 */
package com.draviza.sdk.common.callback;

import com.draviza.sdk.api.model.MAPIUser;

public interface UserInfoCallback {
    void onSuccess(MAPIUser userInfo);

    void onFail(int code, String msg);
}
