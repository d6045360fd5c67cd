/*
 * Immutable snapshot of one reader state during a financial operation. Mped400Connection builds it
 * from each STATE message, with 0 for a missing state and false for a missing cancel flag.
 */
package com.braberix.headstart.eft;

/**
 * A state of the reader during an operation, with its message and whether it may be cancelled.
 */
public class DeviceState {

    private final int state;

    private final String statusMessage;

    private final boolean cancelAllowed;

    public DeviceState(int state, String statusMessage, boolean cancelAllowed) {
        this.state = state;
        this.statusMessage = statusMessage;
        this.cancelAllowed = cancelAllowed;
    }

    public int getState() {
        return state;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isCancelAllowed() {
        return cancelAllowed;
    }
}
