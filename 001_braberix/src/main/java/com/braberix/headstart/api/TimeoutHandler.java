/*
 * Lets the application keep a slow financial operation alive or end it.
 */
package com.braberix.headstart.api;

/**
 * Asked when the reader is silent for longer than the financial timeout: true waits again, false
 * gives the operation up.
 */
public interface TimeoutHandler {

    /**
     * Always gives up, so a connection using it disconnects at the first financial timeout.
     */
    TimeoutHandler DEFAULT_TIMEOUT_HANDLER = new TimeoutHandler() {
        public boolean handleTimeout(TimeoutException e) {
            return false;
        }
    };

    boolean handleTimeout(TimeoutException e);
}
