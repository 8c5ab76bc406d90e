/*
 * Pins StringUtil's parsing: a string of decimal digits reads as decimal, anything else as
 * hexadecimal, so "1A" gives 26 and "ea60" gives 60000. Null, empty, a "0x" prefix and a lone
 * minus all throw NumberFormatException.
 */
package com.hp.engage.oemconfig.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The decimal and hex parsing of the string-valued keys. */
public class StringUtilTest {
    @Test
    public void digitsAreDecimalAndAnythingElseHex() {
        assertEquals(10, StringUtil.strToInt("10"));
        assertEquals(26, StringUtil.strToInt("1A"));
        assertEquals(60000L, StringUtil.strToLong("60000"));
        assertEquals(0xEA60L, StringUtil.strToLong("ea60"));
    }

    @Test
    public void invalidStringsThrow() {
        for (String bad : new String[] {null, "", "0x1A", "-"}) {
            assertThrows(NumberFormatException.class, () -> StringUtil.strToInt(bad));
            assertThrows(NumberFormatException.class, () -> StringUtil.strToLong(bad));
        }
    }
}
