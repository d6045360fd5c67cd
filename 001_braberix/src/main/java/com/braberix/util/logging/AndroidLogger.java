/*
 * Adapts a named log4j logger to the project's Logger interface and converts levels both ways.
 * Each log call first checks the requested level against the effective log4j level. It then passes
 * the converted level, the message and any throwable to log4j. The converters map by ranges of
 * values, so a level between two named ones maps to the first listed level whose value it does not
 * exceed.
 */
package com.braberix.util.logging;

/**
 * Logger for Android
 *
 */
public class AndroidLogger implements Logger {
    private final org.apache.log4j.Logger log4jLogger;

    public AndroidLogger(String name) {
        log4jLogger = org.apache.log4j.Logger.getLogger(name);
    }

    public Level getLevel() {
        // log4j gives null when this logger has no level of its own, and fromLog4jLevel turns that
        // into INFO rather than the inherited level.
        return fromLog4jLevel(log4jLogger.getLevel());
    }

    public void setLevel(Level newLevel) {
        log4jLogger.setLevel(toLog4jLevel(newLevel));
    }

    public boolean isLoggable(Level level) {
        // The effective level walks up to the root when this logger has none, so the root level
        // set by LoggerManagerAndroid applies.
        return fromLog4jLevel(log4jLogger.getEffectiveLevel()).covers(level);
    }

    public void log(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown) {
        // Records are filtered here first; the two-argument log4j call is used when there is no
        // throwable.
        if (isLoggable(level)) {
            if (null == thrown) {
                log4jLogger.log(toLog4jLevel(level), msg);
            } else {
                log4jLogger.log(toLog4jLevel(level), msg, thrown);
            }
        }
    }

    public void log(Level level, String sourceClass, String sourceMethod, String msg) {
        log(level,sourceClass,sourceMethod,msg,null);
    }

    @Override
    public void log(Level level, String msg) {
        log(level,null,null,msg);
    }

    @Override
    public void log(Level level, String msg, Throwable thrown) {
        log(level,null,null,msg,thrown);
    }

    /**
     * FINEST, FINER and ALL give V, FINE gives D, INFO gives I, WARNING gives W and SEVERE gives
     * E; every other level falls through to S.
     */
    public static String getLevelAsString(Level level) {
        if (Level.FINEST.equals(level) || Level.FINER.equals(level) || Level.ALL.equals(level)) {
            return "V";
        } else if (Level.FINE.equals(level)) {
            return "D";
        } else if (Level.INFO.equals(level)) {
            return "I";
        } else if (Level.WARNING.equals(level)) {
            return "W";
        } else if (Level.SEVERE.equals(level)) {
            return "E";
        } else {
            return "S";
        }
    }

    //converters

    public static org.apache.log4j.Level toLog4jLevel(Level level) {
        // Null maps to INFO. Otherwise the first threshold the value does not exceed wins, so the
        // branches must stay in rising order; anything above SEVERE becomes OFF.
        if (null == level) {
            return org.apache.log4j.Level.INFO;
        } else if (level.value <= Level.ALL.value) {
            return org.apache.log4j.Level.ALL;
        } else if (level.value <= Level.FINEST.value) {
            return org.apache.log4j.Level.TRACE;
        } else if (level.value <= Level.FINE.value) {
            return org.apache.log4j.Level.DEBUG;
        } else if (level.value <= Level.INFO.value) {
            return org.apache.log4j.Level.INFO;
        } else if (level.value <= Level.WARNING.value) {
            return org.apache.log4j.Level.WARN;
        } else if (level.value <= Level.SEVERE.value) {
            return org.apache.log4j.Level.ERROR;
        } else {
            return org.apache.log4j.Level.OFF;
        }
    }

    /**
     * Null maps to INFO. log4j's ints rise from ALL through TRACE, DEBUG, INFO, WARN and ERROR to
     * FATAL and OFF; FATAL (50000) is above ERROR_INT (40000), so it maps to Level.OFF, not
     * SEVERE.
     */
    public static Level fromLog4jLevel(org.apache.log4j.Level level) {
        if (null == level) {
            return Level.INFO;
        } else if (level.toInt() <= org.apache.log4j.Level.ALL_INT) {
            return Level.ALL;
        } else if (level.toInt() <= org.apache.log4j.Level.TRACE_INT) {
            return Level.FINEST;
        } else if (level.toInt() <= org.apache.log4j.Level.DEBUG_INT) {
            return Level.FINE;
        } else if (level.toInt() <= org.apache.log4j.Level.INFO_INT) {
            return Level.INFO;
        } else if (level.toInt() <= org.apache.log4j.Level.WARN_INT) {
            return Level.WARNING;
        } else if (level.toInt() <= org.apache.log4j.Level.ERROR_INT) {
            return Level.SEVERE;
        } else {
            return Level.OFF;
        }
    }
}
