/*
 * Argument guards that return the checked value, so a call can wrap an assignment inline. notNull
 * throws NullPointerException carrying the parameter name, and notEmpty throws
 * IllegalArgumentException for text StringExtensions treats as null or whitespace.
 */
package com.dorsaza.core.cplatform.utilities;

public class Check {
    public static <T> T notNull(T value, String parameterName) {
        if (value == null)
            throw new NullPointerException(parameterName);
        return value;
    }

    public static String notEmpty(String value, String parameterName) {
        if (StringExtensions.isNullOrWhitespace(value))
            throw new IllegalArgumentException("参数‘" + parameterName + "’为空");
        return value;
    }
}
