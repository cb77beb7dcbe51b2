/*
 * Keeps one process-wide controller, set by install and read by getController; it is null until
 * install runs.
 */
package org.zendedex.features.icon;

public class IconController {
    private static IconController controller;

    public static IconController getController() {
        return controller;
    }

    public static void install(IconController iconController) {
        controller = iconController;
    }
}
