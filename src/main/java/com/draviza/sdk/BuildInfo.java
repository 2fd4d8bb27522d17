/*
 * Compile-time constants for a release build with debugging off: distribution channel, package
 * name, version code and name, and build time.
 */
package com.draviza.sdk;

public final class BuildInfo {
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG_ENABLED = false;

    public static final String CHANNEL = "ht";
    public static final String PACKAGE_NAME = "com.draviza.sdk";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "1.9.0";
    public static final String BUILD_TIME = "2019-12-24 18:21";

}
