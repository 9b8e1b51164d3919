/*
 * Checks whether a string holds only digits.
 */
package com.fenbetix.util;

public class xb {

    /**
     * @return true when every character of s is a digit
     */
    public static boolean isDigit(String s) {
        // An empty string passes because the loop never runs, and Character.isDigit also accepts
        // non-ASCII digits.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
