/*
 * Unit tests for TextUtils: range parsing against an upper count, lower-case file extensions, and
 * text lookup that gives the key back.
 */
package org.zendedex.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void parseRangeReadsNumbersAndRangesWithinTheCount() {
        assertEquals(List.of(1, 2, 3, 5), TextUtils.parseRange(" 1-3, 5", 5));
        // Each of these must give null: blank, non-numeric, outside 1 to 5, reversed, malformed,
        // or ending in a comma.
        for (String bad : new String[]{null, " ", "a", "0", "6", "3-1", "1-2-3", "1,"}) {
            assertNull(TextUtils.parseRange(bad, 5), bad);
        }
    }

    @Test
    void getExtIsTheFileNameSuffixInLowerCase() {
        assertEquals("pdf", TextUtils.getExt("/a/b.v2/Report.PDF"));
        // A dot in a folder name is ignored, and a file name without a dot has an empty extension.
        assertEquals("", TextUtils.getExt("/a/b.v2/README"));
        assertEquals("", TextUtils.getExt(null));
    }

    @Test
    void getTextGivesAKeyWithoutTextBack() {
        assertEquals("Import folder", TextUtils.getText("ifa"));
        assertEquals("5E4742545E5A5769", TextUtils.getText("5E4742545E5A5769"));
    }
}
