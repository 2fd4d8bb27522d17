/*
 * Public static strings, each holding its own name as text; for example, GOOGLE holds "GOOGLE".
 */
package com.draviza.sdk.api.model;

public class OpenType {
    public static String GOOGLE = "GOOGLE";
    public static String FACEBOOK = "FACEBOOK";
    public static String DRAVIZA = "DRAVIZA";
    public static String DEVICE = "DEVICE";
    public static String NAVER = "NAVER";
    public static String GAME100 = "GAME100";
}
