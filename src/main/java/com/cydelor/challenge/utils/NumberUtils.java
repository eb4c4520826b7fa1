package com.cydelor.challenge.utils;

/**
 * Lenient number parsing for values that come as text from the server, IM and push payloads.
 */
public class NumberUtils {

    /**
     * Surrounding spaces are trimmed. null, empty or non-numeric text gives 0.
     */
    public static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Surrounding spaces are trimmed. null, empty or non-numeric text gives 0.
     */
    public static long parseLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
