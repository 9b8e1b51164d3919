/*
 * Splits a string on one separator character and drops the empty pieces.
 */
package com.fenbetix.util;

import java.util.ArrayList;

public class ec {

    /**
     * @return the non-empty parts of s between the separators
     */
    public static String[] parse(String s, char separator) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        // Running i up to s.length() flushes the last piece, and i > start skips empty ones, so
        // "a..b." split on '.' gives [a, b] and "" gives an empty array.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (i > start) {
                    parts.add(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
