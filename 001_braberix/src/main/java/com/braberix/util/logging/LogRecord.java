/*
 * Immutable value passed from a logger to a LogRecordFormat. Every field is set once in the
 * constructor and is only read afterwards.
 */
package com.braberix.util.logging;

/**
 * One log entry: where it comes from, its level, message and throwable.
 */
public class LogRecord {

    private final Level level;
    private final String sourceClassName;
    private final String sourceMethodName;
    private final String message;
    private final Throwable thrown;

    /**
     * No argument is checked, so any of them may be null, and the getters return it exactly as
     * given.
     */
    public LogRecord(Level level, String sourceClassName, String sourceMethodName, String message, Throwable thrown) {
        this.level = level;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.message = message;
        this.thrown = thrown;
    }

    public Level getLevel() {
        return level;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public String getSourceMethodName() {
        return sourceMethodName;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrown() {
        return thrown;
    }
}
