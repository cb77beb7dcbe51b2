/*
 * Event whose source is a NodeModel, passed to IMapChangeListener.onNodeDeleted.
 */
package org.zendedex.features.map;

import java.util.EventObject;

public class NodeDeletionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public NodeDeletionEvent(NodeModel node) {
        super(node);
    }
}
