/*
 * Callback that receives an event whose source is a NodeModel.
 */
package org.zendedex.features.map;

public interface INodeChangeListener {
    void nodeChanged(NodeChangeEvent event);
}
