/*
 * Fixed six-digit string codes, one for each named game region plus one global code.
 */
package com.draviza.sdk.open;

public class GameRegion {
    public static final String REGION_HT = "886852";
    public static final String REGION_KR = "000082";
    public static final String REGION_CN = "000086";
    public static final String REGION_US = "000001";

    public static final String REGION_GLOBAL = "000083";
}
