/*
 * Reads the program's texts from the "texts" resource bundle and turns file names and range text
 * into the values that the actions and importers use.
 */
package org.zendedex.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public final class TextUtils {
    /**
     * Loaded once, when the class is first used; if the bundle is missing, that first use fails.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("texts");

    private TextUtils() {
    }

    /**
     * The program's text for key; a key without text comes back as it is.
     */
    public static String getText(String key) {
        return TEXTS.containsKey(key) ? TEXTS.getString(key) : key;
    }

    /**
     * The suffix of the file name after its last dot, in lower case; "" for none or null.
     */
    public static String getExt(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // A dot that comes before the last separator belongs to a folder name, so "a.b/c" gives
        // "", while "Doc.PDF" gives "pdf".
        if (dot < Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Reads numbers and ranges such as "1-3,5" into [1, 2, 3, 5]. Gives null for empty or
     * malformed text, or for a number outside 1..count.
     */
    public static List<Integer> parseRange(String text, int count) {
        if (text == null || text.isBlank()) {
            return null;
        }
        List<Integer> numbers = new ArrayList<>();
        for (String part : text.split(",", -1)) {
            // The limit -1 keeps empty pieces, so "1,,2" or "3-" yields an empty number and the
            // whole call returns null.
            String[] bounds = part.trim().split("-", -1);
            if (bounds.length > 2) {
                return null;
            }
            int from;
            int to;
            try {
                from = Integer.parseInt(bounds[0].trim());
                // A single number uses the same piece for both bounds, so "5" adds just 5, and
                // "2-4" with count 4 adds 2, 3 and 4.
                to = Integer.parseInt(bounds[bounds.length - 1].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (from < 1 || to > count || from > to) {
                return null;
            }
            for (int i = from; i <= to; i++) {
                // Overlapping parts are not merged: "1-2,2" gives [1, 2, 2].
                numbers.add(i);
            }
        }
        return numbers;
    }
}
