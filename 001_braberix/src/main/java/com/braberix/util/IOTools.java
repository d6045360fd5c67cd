/*
 * Quiet close helper for cleanup code.
 */
package com.braberix.util;

import java.io.Closeable;

public final class IOTools {

    private IOTools() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close, including runtime ones, is swallowed, so a cleanup
                // path never throws.
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
