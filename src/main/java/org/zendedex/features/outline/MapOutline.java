/*
 * Stores a map's outline as a list of type and value pairs.
 */
package org.zendedex.features.outline;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a map keeps for its outline panel.
 */
public class MapOutline {
    /**
     * setItems keeps the list it is given, and getItems returns the live list, so the caller and
     * the outline share one list.
     */
    private List<OutlineItem> items = new ArrayList<>();

    public List<OutlineItem> getItems() {
        return items;
    }

    public void setItems(List<OutlineItem> items) {
        this.items = items;
    }

    /**
     * An immutable pair of two strings.
     */
    public static class OutlineItem {
        private final String type;
        private final String value;

        public OutlineItem(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
