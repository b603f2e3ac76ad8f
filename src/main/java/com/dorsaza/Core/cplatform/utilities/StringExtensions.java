/*
 * Null-tolerant string checks and a suffix trimmer, used by helpers such as NetUtils.
 */
package com.dorsaza.core.cplatform.utilities;

public class StringExtensions {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrWhitespace(String value) {
        // Whitespace here follows String.trim, so only characters up to U+0020 count.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Removes every trailing repetition of suffix: trimEnd("a//", "/") gives "a".
     */
    public static String trimEnd(String value, String suffix) {
        // An empty suffix would loop forever, so in that case the value is returned unchanged.
        while (!suffix.isEmpty() && value.endsWith(suffix)) {
            value = value.substring(0, value.length() - suffix.length());
        }
        return value;
    }
}
