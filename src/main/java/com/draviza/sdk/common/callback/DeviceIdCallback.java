/*
 * A single-method interface, so a lambda taking the device id string can serve as the callback.
 */
package com.draviza.sdk.common.callback;

/**
 * Receives the device id on the main thread.
 */
public interface DeviceIdCallback {
    void onDeviceId(String deviceId);
}
