/*
 * Entry point: builds a map from an optional file argument and installs the icon controller. It
 * then makes a new controller current on that map with the root selected, and opens the window on
 * the Swing event thread.
 */
package org.zendedex.main;

import java.io.File;

import javax.swing.SwingUtilities;

import org.zendedex.features.icon.IconController;
import org.zendedex.features.icon.mindmapmode.MIconController;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.mode.Controller;

/**
 * Starts the program on the map file given as the first argument; without one the map is unsaved.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // The argument is made absolute, and with no argument MapModel gets null.
        File mapFile = args.length > 0 ? new File(args[0]).getAbsoluteFile() : null;
        Controller controller = start(new MapModel(mapFile));
        SwingUtilities.invokeLater(() -> new MapWindow(controller).setVisible(true));
    }

    /** Makes the program's controllers current on map, with its root selected. */
    public static Controller start(MapModel map) {
        IconController.install(new MIconController());
        Controller controller = new Controller();
        // Set as current before the map is shown, because actions find it through
        // Controller.getCurrentController().
        Controller.setCurrentController(controller);
        controller.getMapViewManager().changeToMap(map);
        controller.getSelection().select(map.getRootNode());
        return controller;
    }
}
