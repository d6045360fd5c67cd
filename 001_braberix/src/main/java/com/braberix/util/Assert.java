/*
 * Stateless argument checks that throw IllegalArgumentException on failure and return normally
 * otherwise.
 */
package com.braberix.util;

/**
 * Argument checks; each failure is an IllegalArgumentException.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value.");
        }
    }

    public static void areEqual(Object expected, Object actual, String message) {
        // Null-safe: two nulls count as equal, while a null on only one side fails.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void greater(long value, long limit, String message) {
        // Strict comparison: a value equal to the limit fails, so greater(0, 0, m) throws.
        if (value <= limit) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void inRangeInclusive(long value, long min, long max, String message) {
        // Both ends count as in range, so inRangeInclusive(5, 5, 5, m) passes.
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
    }
}
