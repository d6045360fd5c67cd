/*
 * The checked IOException that link operations throw, built from either a message or a cause.
 */
package com.braberix.headstart.spi;

import java.io.IOException;

public class ConnectionException extends IOException {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
