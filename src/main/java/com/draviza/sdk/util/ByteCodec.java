/*
 * Converts bytes to single-line Base64 text and back with the NO_WRAP flag, so decode(encode(b))
 * returns the same bytes.
 */
package com.draviza.sdk.util;

import android.util.Base64;

/**
 * Turns the bytes of a stored object into preference text and back (Base64).
 */
public class ByteCodec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
