/*
 * String helper. isValidString rejects null, empty and whitespace-only strings, so " a " passes
 * and "  " fails.
 */
package com.braberix.util;

public final class StringTools {

    private StringTools() {
    }

    /**
     * True for a string with at least one non-blank character.
     */
    public static boolean isValidString(String string) {
        return string != null && string.trim().length() > 0;
    }
}
