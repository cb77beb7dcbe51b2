/*
 * Holds a node's attribute list and returns the live list itself, so NodeModel reads, replaces and
 * clears attributes through it directly.
 */
package org.zendedex.features.attribute;

import java.util.ArrayList;
import java.util.List;

import org.zendedex.features.map.NodeModel;

/**
 * The attributes of one node, in the order they were added.
 */
public class NodeAttributeTableModel {
    private final List<Attribute> attributes = new ArrayList<>();

    public static NodeAttributeTableModel getModel(NodeModel node) {
        return node.getAttributeTableModel();
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }
}
