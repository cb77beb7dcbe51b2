/*
 * Pairs an icon name with its image; the image is null when no resource exists, and the name still
 * identifies the icon.
 */
package org.zendedex.features.icon;

import javax.swing.Icon;

public class UIIcon {
    private final String name;
    private final Icon icon;

    public UIIcon(String name, Icon icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }
}
