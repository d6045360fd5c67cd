/*
 * Thrown when a reader reply does not come in time, and shown to a TimeoutHandler during financial
 * operations.
 */
package com.braberix.headstart.api;

public class TimeoutException extends HeadstartOperationException {

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }
}
