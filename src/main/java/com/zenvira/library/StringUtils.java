package com.zenvira.library;

public class StringUtils {

    /**
     * True for a string that is neither null nor empty.
     */
    public static boolean isValid(String value) {
        return value != null && value.length() > 0;
    }

}
