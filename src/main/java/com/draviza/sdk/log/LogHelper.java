/*
 * Static logging gate for the SDK: each write goes to android.util.Log under one tag and only
 * while enabled is true, which callers set through setEnabled. It also decides whether debug is
 * requested by looking in the app's own APK for META-INF entries named by SdkManager identifiers,
 * and one of those checks also sets AppsFlyer's debug logging.
 */
package com.draviza.sdk.log;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.AppContextProvider;
import com.draviza.sdk.SdkManager;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipFile;

public class LogHelper {
    static boolean enabled = false;
    static String tag = "BBGSDK";
    /**
     * Produces text such as "com.x.Foo.bar()  Line:42" from a caller frame.
     */
    final static String lineFormat = "%s.%s()  Line:%d";

    public static void logWithCaller(Object msg) {
        if (enabled) {
            StackTraceElement ste[] = Thread.currentThread().getStackTrace();
            // Index 3 is taken as the frame that called logWithCaller, above the runtime's
            // stack-trace frames and this method's own; calling this through another helper would
            // report that helper instead.
            StackTraceElement caller = ste[3];
            String info = String.format(Locale.getDefault(), lineFormat,
                    caller.getClassName(), caller.getMethodName(),
                    caller.getLineNumber());

            // All four lines go through debug, so they appear at debug level and obey the same
            // gate.
            debug("\n=====================LogHelper Start======================");
            debug(info);
            debug(String.valueOf(msg));
            debug("=====================LogHelper End  ======================\n");
        }
    }

    public static void verbose(String msg) {
        if (enabled)
            Log.v(tag, msg);
    }

    public static void debug(String msg) {
        if (enabled)
            Log.d(tag, msg);
    }

    public static void info(String msg) {
        if (enabled)
            Log.i(tag, msg);
    }

    public static void warn(String msg) {
        if (enabled)
            Log.w(tag, msg);
    }

    public static void error(String msg) {
        if (enabled)
            Log.e(tag, msg);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean applyAppsFlyerDebug() {
        // AppsFlyer debug logging is set on each call, switched off as well when the unique-id
        // entry is absent.
        boolean debugActive = hasApkMetaEntry(SdkManager.getInstance().getUniqueId());
        AppsFlyerLib.getInstance().setDebugLog(debugActive);
        return debugActive;
    }

    public static boolean isDebugRequested() {
        // Short-circuit: when the sender-id entry exists, applyAppsFlyerDebug is not called and
        // AppsFlyer's debug setting is left as it was.
        return hasApkMetaEntry(SdkManager.getInstance().getSenderId()) || applyAppsFlyerDebug();
    }

    // Checks whether the APK contains the given entry under META-INF
    private static boolean hasApkMetaEntry(String metaName) {
        // Null or empty names return false without opening the APK.
        if (metaName == null || "".equals(metaName)) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            String apkPath = AppContextProvider.getContext().getApplicationInfo().sourceDir;
            // E.g. the name "abc" is looked up as the zip entry "META-INF/abc".
            String entryPath = "META-INF/" + metaName;
            zipFile = new ZipFile(apkPath);
            return zipFile.getEntry(entryPath) != null;
        } catch (IOException ignored) {
            return false;
        } finally {
            // The zip is closed on every path, and a failure while closing is ignored.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
