/*
 * Stand-in for Crashlytics (not served by any registry): a Fabric kit that keeps the user id and
 * the keys it is given, in memory.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static volatile String userIdentifier;
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
