/*
 * Searches a map depth first for a node by id and hands the node to the current controller's
 * selection, which then updates the view.
 */
package org.zendedex.features.map;

import org.zendedex.features.mode.Controller;

public class GotoNodeAction {

    /** Selects the node with the given ID below root. */
    public void gotoNode(NodeModel root, String id) {
        NodeModel node = find(root, id);
        if (node != null) {
            Controller.getCurrentController().getSelection().select(node);
        }
    }

    private NodeModel find(NodeModel node, String id) {
        // Children are searched in order, so the first match in preorder wins; an unknown id
        // leaves the selection unchanged.
        if (id.equals(node.getID())) {
            return node;
        }
        for (NodeModel child : node.getChildren()) {
            NodeModel found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
