/*
 * Log thresholds with names, compared only by their int value. ALL and OFF sit at the int
 * extremes, so ALL covers every level and OFF covers only records at OFF itself.
 */
package com.braberix.util.logging;

/**
 * Log levels, ordered by value: ALL < FINEST < FINER < FINE < INFO < WARNING < SEVERE < OFF.
 */
public class Level {

    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);
    public static final Level FINEST = new Level("FINEST", 300);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);

    public final String name;

    public final int value;

    /**
     * Protected so that subclasses can add levels with other values, which then slot into the same
     * ordering.
     */
    protected Level(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * True when a record of the given level passes a threshold of this level.
     */
    public boolean covers(Level level) {
        // Example: INFO (800) covers WARNING (900) but not FINE (500). A null level is never
        // covered.
        return level != null && level.value >= value;
    }

    @Override
    public String toString() {
        return name;
    }
}
