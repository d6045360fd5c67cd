/*
 * Holds errors reported by the reader. Mped400Connection sets code to 0 when the reader's ERROR
 * message carries none.
 */
package com.braberix.headstart.api;

/**
 * An error reported by the reader itself, with the reader's error code.
 */
public class DeviceException extends HeadstartOperationException {

    public final int code;

    public DeviceException(int code, String message) {
        super(message);
        this.code = code;
    }
}
