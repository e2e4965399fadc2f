/*
 * hasText is true for any non-null string longer than zero, including one of only spaces.
 */
package com.velrilia.andTest;

public class StringUtils {

    public static boolean hasText(String s) {
        return (s != null) && (s.length() > 0);
    }
}
