/*
 * Event whose source is a NodeModel.
 */
package org.zendedex.features.map;

import java.util.EventObject;

public class NodeChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public NodeChangeEvent(NodeModel node) {
        super(node);
    }
}
