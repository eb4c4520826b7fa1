package com.cydelor.challenge.util;

import java.util.List;

/**
 * Null-safe equality helpers for the equals methods of the user models. Two nulls are equal; null
 * never equals a non-null value, so a null list differs from an empty one.
 */
public class CompareUtils {

    public static boolean objectsEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean stringsEqual(String a, String b) {
        return objectsEqual(a, b);
    }

    /**
     * Element by element, in order.
     */
    public static boolean stringListsEqual(List<String> a, List<String> b) {
        return objectsEqual(a, b);
    }

    public static boolean integerListsEqual(List<Integer> a, List<Integer> b) {
        return objectsEqual(a, b);
    }

    public static boolean intsEqual(int a, int b) {
        return a == b;
    }

    public static boolean longsEqual(long a, long b) {
        return a == b;
    }
}
