/*
 * Logger with a name that takes a level, a message and an optional throwable.
 */
package com.braberix.util.logging;

public interface Logger {

    void log(Level level, String msg);

    void log(Level level, String msg, Throwable thrown);
}
