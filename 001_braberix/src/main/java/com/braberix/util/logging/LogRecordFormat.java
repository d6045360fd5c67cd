/*
 * Turns one LogRecord into a string.
 */
package com.braberix.util.logging;

public interface LogRecordFormat {

    String format(LogRecord record);
}
