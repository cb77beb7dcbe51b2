/*
 * Callback for map changes; only mapChanged must be implemented, and the insert and delete hooks
 * do nothing unless overridden.
 */
package org.zendedex.features.map;

public interface IMapChangeListener {
    void mapChanged(MapChangeEvent event);

    default void onNodeInserted(NodeModel parent, NodeModel child, int newIndex) {
    }

    default void onNodeDeleted(NodeDeletionEvent event) {
    }
}
