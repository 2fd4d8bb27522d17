/*
 * Receives the result of creating an order: its id, or an error code and message.
 */
package com.draviza.sdk.common.callback;

public interface CreateOrderCallback {
    void CreateOrderSuccess(String orderId);

    void CreateOrderFail(int code, String errMsg);
}
