/*
 * Root of the SDK's checked exceptions, so callers can catch one type for every failure the API
 * reports.
 */
package com.braberix.headstart.api;

/**
 * Base of every exception the SDK reports.
 */
public class HeadstartOperationException extends Exception {

    public HeadstartOperationException() {
        super();
    }

    public HeadstartOperationException(String message) {
        super(message);
    }

    public HeadstartOperationException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the throwable itself when it already is a HeadstartOperationException, else wraps it.
     */
    public static HeadstartOperationException headstartOperationException(Throwable e) {
        if (e instanceof HeadstartOperationException) {
            return (HeadstartOperationException) e;
        }
        return new HeadstartOperationException(e);
    }
}
