/*
 * Process-wide holder of the LoggerManager. getLogger asks the current manager for a logger by
 * name.
 */
package com.braberix.util.logging;

import com.braberix.headstart.spi.LoggerManager;
import com.braberix.headstart.spi.logging.LoggerManagerAndroid;

/**
 * Hands out the loggers of one LoggerManager: a LoggerManagerAndroid unless another is set.
 */
public final class ApplicationLogger {

    private static LoggerManager loggerManager;

    private ApplicationLogger() {
    }

    public static synchronized LoggerManager getLoggerManager() {
        // Created lazily on first use. After setLoggerManager(null), the next call creates a fresh
        // LoggerManagerAndroid.
        if (loggerManager == null) {
            loggerManager = new LoggerManagerAndroid();
        }
        return loggerManager;
    }

    public static synchronized void setLoggerManager(LoggerManager manager) {
        loggerManager = manager;
    }

    /**
     * Not synchronized itself, but it goes through the synchronized getter, so it always uses the
     * latest manager.
     */
    public static Logger getLogger(String name) {
        return getLoggerManager().getLogger(name);
    }
}
