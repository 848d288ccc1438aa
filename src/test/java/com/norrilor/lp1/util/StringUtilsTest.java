/*
 * Pins StringUtils' checks and helpers down by example: blank and empty tests, pattern checks for
 * digits, letters, mobile numbers and Chinese names, length counting, MD5 hex digests, string
 * insertion, builder appending and the success-code check.
 */
package com.norrilor.lp1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void blankAndEmpty() {
        assertTrue(StringUtils.isBlank(" "));
        // The literal text "null" counts as blank, as do whitespace and null itself.
        assertTrue(StringUtils.isBlank("null"));
        assertTrue(StringUtils.isBlank(null));
        assertFalse(StringUtils.isBlank("a"));
        assertTrue(StringUtils.isEmpty(""));
        // isEmpty, unlike isBlank, treats a single space as not empty.
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void patterns() {
        assertTrue(StringUtils.isNumber("0123"));
        assertFalse(StringUtils.isNumber(""));
        assertFalse(StringUtils.isNumber("12a"));
        assertTrue(StringUtils.isNumberOrChar("aZ9"));
        assertFalse(StringUtils.isNumberOrChar("a-9"));
        assertTrue(StringUtils.isMobile("13812345678"));
        // A leading 2 fails, and so does a number one digit short.
        assertFalse(StringUtils.isMobile("23812345678"));
        assertFalse(StringUtils.isMobile("1381234567"));
        assertTrue(StringUtils.isChinesName("王小明"));
        // A single Chinese character is too short for a name, and Latin letters fail.
        assertFalse(StringUtils.isChinesName("王"));
        assertFalse(StringUtils.isChinesName("Wang"));
    }

    @Test
    public void lengthsDigestsAndBuilders() {
        // Chinese characters count as two: a, b and 中 give 1 + 1 + 2 = 4, while U+0390 counts as
        // one, giving 3.
        assertEquals(4, StringUtils.chinaLength("ab中"));
        assertEquals(3, StringUtils.chinaLength("ab\u0390"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.MD5("abc"));
        // Digests are lowercase hex; this case fixes which byte encoding of the Chinese character
        // is hashed.
        assertEquals("aed1dfbc31703955e64806b799b67645", StringUtils.MD5("中"));
        assertEquals("aXbc", StringUtils.insertString("abc", "X", 1).toString());
        // An index past the end, 4 on a three-character string, leaves the text unchanged instead
        // of throwing.
        assertEquals("abc", StringUtils.insertString("abc", "X", 4).toString());
        StringBuilder builder = new StringBuilder("a");
        // append writes into the given builder and returns that same builder.
        assertSame(builder, StringUtils.append(builder, "b", "c"));
        assertEquals("abc", builder.toString());
        assertTrue(StringUtils.isSuccessCode("success", null));
        assertFalse(StringUtils.isSuccessCode("noLogin", null));
        // "success" passes, while "noLogin" and the empty string fail, all with a null second
        // argument.
        assertFalse(StringUtils.isSuccessCode("", null));
    }
}
