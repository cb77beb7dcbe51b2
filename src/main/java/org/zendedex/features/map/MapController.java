/*
 * Keeps registration lists for map and node listeners, and sends map change events to the map
 * listeners in the order they were added.
 */
package org.zendedex.features.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners of a map when it has changed.
 */
public class MapController {
    private final List<IMapChangeListener> mapChangeListeners = new ArrayList<>();
    private final List<INodeChangeListener> nodeChangeListeners = new ArrayList<>();

    public void addMapChangeListener(IMapChangeListener listener) {
        mapChangeListeners.add(listener);
    }

    public void addNodeChangeListener(INodeChangeListener listener) {
        nodeChangeListeners.add(listener);
    }

    public void fireMapChanged(MapModel map) {
        MapChangeEvent event = new MapChangeEvent(map);
        // All listeners share one event object; a listener that throws stops the ones after it.
        mapChangeListeners.forEach(listener -> listener.mapChanged(event));
    }
}
