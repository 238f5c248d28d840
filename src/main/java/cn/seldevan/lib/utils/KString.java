/*
 * Joins array elements into one string, with the separator between elements but not after the
 * last; a null separator counts as empty.
 */
package cn.seldevan.lib.utils;

public class KString {
    public static String join(String[] strings, String separator) {
        if (separator == null) { separator = ""; }
        StringBuilder buffer = new StringBuilder();
        // For example {"a","b","c"} with ", " gives "a, b, c"; an empty array gives an empty
        // string.
        for (int i = 0; i < strings.length; ++i) {
            buffer.append(strings[i]);
            if (i < strings.length - 1) {
                buffer.append(separator);
            }
        }

        return buffer.toString();
     }

    public static String join(Integer[] integers, String separator) {
        if (separator == null) { separator = ""; }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < integers.length; ++i) {
            // A null element appears as the text null.
            buffer.append(String.valueOf(integers[i]));
            if (i < integers.length - 1) {
                buffer.append(separator);
            }
        }

        return buffer.toString();
    }
}
