/*
 * Thrown when the link to a reader cannot be made, is not up, is lost, or is given up after a
 * timeout.
 */
package com.braberix.headstart.api;

public class DeviceConnectionException extends HeadstartOperationException {

    public DeviceConnectionException(String message) {
        super(message);
    }

    public DeviceConnectionException(Throwable cause) {
        super(cause);
    }
}
