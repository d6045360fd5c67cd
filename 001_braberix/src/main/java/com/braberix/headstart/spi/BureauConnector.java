/*
 * Contract for opening a raw link to the payment host at a given host and port, with a timeout in
 * milliseconds. Failures arrive wrapped in ConnectorException.
 */
package com.braberix.headstart.spi;

/**
 * Opens links to the payment host (bureau) that the reader asks for.
 */
public interface BureauConnector {

    SyncRawConnection openConnection(String serverHost, int serverPort, long timeoutMillis) throws ConnectorException;

    class ConnectorException extends Exception {

        public ConnectorException(Throwable cause) {
            super(cause);
        }
    }
}
