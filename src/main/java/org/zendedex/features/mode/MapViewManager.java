/*
 * Stores the shown map and notifies selection listeners in the order they were added.
 */
package org.zendedex.features.mode;

import java.util.ArrayList;
import java.util.List;

import org.zendedex.features.map.IMapSelectionListener;
import org.zendedex.features.map.MapModel;

/**
 * Keeps the map that is shown, and tells its listeners when another map is shown.
 */
public class MapViewManager {
    private final List<IMapSelectionListener> listeners = new ArrayList<>();
    private MapModel map;

    public void addMapSelectionListener(IMapSelectionListener listener) {
        listeners.add(listener);
    }

    public MapModel getMap() {
        return map;
    }

    public void changeToMap(MapModel newMap) {
        MapModel oldMap = map;
        // The field is set before the listeners run, so a listener that calls getMap already sees
        // the new map; the old map is null on the first change.
        map = newMap;
        listeners.forEach(listener -> listener.afterMapChange(oldMap, newMap));
    }
}
