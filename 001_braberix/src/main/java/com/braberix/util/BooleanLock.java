/*
 * A flag guarded by its own monitor. setValue wakes every waiter, and waitUntilTrue returns at
 * once if the flag is already true.
 */
package com.braberix.util;

/**
 * A boolean that threads can wait on until it turns true.
 */
public class BooleanLock {

    private boolean value;

    public BooleanLock(boolean value) {
        this.value = value;
    }

    public synchronized void setValue(boolean value) {
        this.value = value;
        notifyAll();
    }

    public synchronized void waitUntilTrue() throws InterruptedException {
        // Rechecks the flag after every wake-up, so a spurious wake or a value set back to false
        // keeps the caller waiting.
        while (!value) {
            wait();
        }
    }
}
