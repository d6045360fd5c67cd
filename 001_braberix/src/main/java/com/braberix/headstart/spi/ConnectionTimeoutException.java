/*
 * A ConnectionException with the fixed message "Timeout", so callers can catch timeouts
 * separately.
 */
package com.braberix.headstart.spi;

/**
 * A read that ran past the link's timeout.
 */
public class ConnectionTimeoutException extends ConnectionException {

    public ConnectionTimeoutException() {
        super("Timeout");
    }
}
