/*
 * Holds the process-wide current controller; each controller creates its own selection, map view
 * manager and mode controller and keeps them for its lifetime.
 */
package org.zendedex.features.mode;

import org.zendedex.features.map.MapModel;

/**
 * The program's controller: the current map, the selection in its view and the mode's map
 * controller.
 */
public class Controller {
    /**
     * Static and shared; the actions read it through getCurrentController each time they run.
     */
    private static Controller currentController;
    private final Selection selection = new Selection();
    private final MapViewManager mapViewManager = new MapViewManager();
    private final ModeController modeController = new ModeController();

    public static Controller getCurrentController() {
        return currentController;
    }

    public static void setCurrentController(Controller controller) {
        currentController = controller;
    }

    public Selection getSelection() {
        return selection;
    }

    public MapViewManager getMapViewManager() {
        return mapViewManager;
    }

    public ModeController getModeController() {
        return modeController;
    }

    public MapModel getMap() {
        // The current map is whatever the view manager shows, which is null before the first
        // changeToMap.
        return mapViewManager.getMap();
    }
}
