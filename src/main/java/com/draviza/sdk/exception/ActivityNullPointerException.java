package com.draviza.sdk.exception;

/**
 * Thrown when a facade method is given no activity.
 */
public class ActivityNullPointerException extends Exception {

    public ActivityNullPointerException(String message) {
        super(message);
    }
}
