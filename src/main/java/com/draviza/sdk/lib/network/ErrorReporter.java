/*
 * Writes a caught exception's full stack trace text to the SDK log at error level.
 */
package com.draviza.sdk.lib.network;

import android.util.Log;

import com.draviza.sdk.log.LogHelper;

public class ErrorReporter {

    /**
     * Logs an error that the network layer caught.
     */
    public static void report(Exception e) {
        LogHelper.error(Log.getStackTraceString(e));
    }
}
