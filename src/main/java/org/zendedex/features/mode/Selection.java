/*
 * Keeps one selected node and passes each selection to a view callback, which does nothing until
 * setView is called.
 */
package org.zendedex.features.mode;

import java.util.function.Consumer;

import org.zendedex.features.map.NodeModel;

/**
 * The selected node, shown by the view that is set here.
 */
public class Selection {
    private NodeModel selected;
    private Consumer<NodeModel> view = node -> {
    };

    public NodeModel getSelected() {
        return selected;
    }

    public void select(NodeModel node) {
        selected = node;
        // The view is called even when the same node is selected again.
        view.accept(node);
    }

    public void setView(Consumer<NodeModel> view) {
        this.view = view;
    }
}
