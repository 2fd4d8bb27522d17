/*
 * Hashes text to a lower-case hex MD5 digest, always 32 characters.
 */
package com.draviza.sdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * The password digest sent to the server instead of the password: lower-case hex MD5.
     */
    public static String hash(String text) {
        try {
            // A null text throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff mask keeps byte -1 as ff rather than ffffffff, and %02x pads 0x0a to
                // 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
