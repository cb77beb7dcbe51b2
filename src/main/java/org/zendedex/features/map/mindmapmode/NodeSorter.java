/*
 * Builds comparators for the map entries that describe scanned files.
 */
package org.zendedex.features.map.mindmapmode;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

public final class NodeSorter {
    private NodeSorter() {
    }

    /** Orders entries by the text of their key. */
    public static Comparator<Map<String, Object>> commonComparator(Function<Map<String, Object>, Object> key) {
        // String.valueOf turns a null key into the text "null"; the comparison is case-sensitive,
        // so "B" sorts before "a".
        return Comparator.comparing(entry -> String.valueOf(key.apply(entry)));
    }
}
