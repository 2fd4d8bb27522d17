/*
 * Wraps a billing failure as a checked exception that carries its IabResult. Every constructor
 * ends in the (IabResult, Exception) one, which takes the exception message from the result.
 */
package com.draviza.sdk.pay.google;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To determine what went wrong, call getResult(), which returns the
 * IabResult.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 6247409031119161632L;
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // A null result throws NullPointerException here, because r.getMessage() runs before
        // mResult is assigned.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IabResult (error) that this exception signals.
     * 
     * @return IabResult
     */
    public IabResult getResult() {
        return mResult;
    }
}
