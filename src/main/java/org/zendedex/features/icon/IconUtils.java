/*
 * Loads icon images from the classpath folder /images and finds icons through a map's registry.
 */
package org.zendedex.features.icon;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconUtils {
    private IconUtils() {
    }

    /** The image of the icon name from the program's resources, or null when it has none. */
    public static Icon getIconForName(String name) {
        // The name becomes the file name, so the name "x" loads /images/x.png.
        URL url = IconUtils.class.getResource("/images/" + name + ".png");
        return url == null ? null : new ImageIcon(url);
    }

    public static UIIcon findUIIconByName(String name, IconRegistry registry) {
        return registry.getIcon(name);
    }
}
