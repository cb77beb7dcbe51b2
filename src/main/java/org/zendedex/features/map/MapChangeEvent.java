/*
 * Event whose source is a MapModel, created by MapController.fireMapChanged.
 */
package org.zendedex.features.map;

import java.util.EventObject;

public class MapChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public MapChangeEvent(MapModel map) {
        super(map);
    }
}
