/*
 * onPair hands over two strings together, named first and second; onError gives an int code and
 * text.
 */
package com.draviza.sdk.draviza.callback;

/**
 * Receives the bound phone number and its validated token. On failure, a code and a message.
 */
public interface PairCallback {
    void onPair(String first, String second);

    void onError(int code, String message);
}
