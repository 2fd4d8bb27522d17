/*
 * Collects device facts for requests. fetchAdvertisingId runs a background thread to ask Google
 * Play services for the advertising id. When that fails or comes back empty, it falls back to
 * SdkPreferences.getAccountUuid. It then posts the result to the main thread. The other methods
 * read Build fields or the active network synchronously.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.common.callback.DeviceIdCallback;
import com.draviza.sdk.log.LogHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class DeviceUtils {

    /**
     * Looks up the advertising id off the main thread; where that fails, the stored generated id
     * stands in. The callback runs on the main thread.
     */
    public static void fetchAdvertisingId(final Context context, final DeviceIdCallback callback) {
        // Uses the application context so the background thread doesn't hold on to an activity.
        final Context appContext = context.getApplicationContext();
        // One new thread per call; Play services doesn't allow getAdvertisingIdInfo on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    id = info == null ? null : info.getId();
                } catch (Exception e) {
                    LogHelper.warn("advertising id unavailable: " + e);
                }
                // An empty id also falls back, so the callback doesn't receive an empty string
                // from the lookup.
                if (id == null || id.isEmpty()) {
                    id = SdkPreferences.getAccountUuid(appContext);
                }
                final String deviceId = id;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceId(deviceId);
                    }
                });
            }
        }).start();
    }

    /**
     * A random UUID string of 36 characters, different on every call.
     */
    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * @return WIFI, MOBILE, another connection's type name, or NONE
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network or a network that isn't connected all
        // give NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // The type name uppercased, for example WIFI or MOBILE.
        return info.getTypeName().toUpperCase();
    }
}
