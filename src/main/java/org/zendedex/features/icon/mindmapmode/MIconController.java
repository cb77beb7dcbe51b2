/*
 * Adds icon removal to IconController; removing index 0 until the list is empty clears all of a
 * node's icons.
 */
package org.zendedex.features.icon.mindmapmode;

import org.zendedex.features.icon.IconController;
import org.zendedex.features.map.NodeModel;

public class MIconController extends IconController {

    public void removeAllIcons(NodeModel node) {
        while (!node.getIcons().isEmpty()) {
            node.removeIcon(0);
        }
    }
}
