/*
 * Gives each name one cached UIIcon and loads the image only on the first request for that name.
 */
package org.zendedex.features.icon;

import java.util.HashMap;
import java.util.Map;

/**
 * A map's icons by name; an icon is made the first time its name is used.
 */
public class IconRegistry {
    private final Map<String, UIIcon> icons = new HashMap<>();

    public UIIcon getIcon(String name) {
        // Repeated names return the same UIIcon object; a name with no image still gets a UIIcon,
        // whose image is null.
        return icons.computeIfAbsent(name, key -> new UIIcon(key, IconUtils.getIconForName(key)));
    }
}
