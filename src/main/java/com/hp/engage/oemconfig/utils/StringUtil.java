/*
 * Parses numbers that may be decimal or hexadecimal, choosing the base by the string's content.
 */
package com.hp.engage.oemconfig.utils;

public class StringUtil {
    public static int strToInt(String string) throws NumberFormatException{
        if (string == null) {
            throw new NumberFormatException("null");
        }
        if (string.isEmpty()) {
            throw new NumberFormatException("For input string: \"" + string + "\"");
        }
        // Strings of only digits are decimal, so "10" gives 10. Anything else is parsed as hex, so
        // "1A" gives 26 and "0x1A" throws. A value out of range also throws NumberFormatException.
        if (string.matches("[0-9]+")) {
            return Integer.parseInt(string);
        }
        return Integer.parseInt(string, 16);
    }



    public static long strToLong(String string) throws NumberFormatException{
        if (string == null) {
            throw new NumberFormatException("null");
        }
        if (string.isEmpty()) {
            throw new NumberFormatException("For input string: \"" + string + "\"");
        }
        if (string.matches("[0-9]+")) {
            return Long.parseLong(string);
        }
        return Long.parseLong(string, 16);
    }
}
