/*
 * Owns one MapController, created with it and never replaced.
 */
package org.zendedex.features.mode;

import org.zendedex.features.map.MapController;

public class ModeController {
    private final MapController mapController = new MapController();

    public MapController getMapController() {
        return mapController;
    }
}
