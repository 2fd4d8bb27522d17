/*
 * Reports payment verification: a message on success, or an error code and message.
 */
package com.draviza.sdk.common.callback;

public interface VerifyPayCallback {
    void VerifyPaySuccess(String msg);

    void VerifyPayFail(int code, String msg);
}
