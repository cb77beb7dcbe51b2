/*
 * Owns a map's root node, file, outline, icon registry and the counter that gives each node its
 * id; each NodeModel takes its id from here when it is made.
 */
package org.zendedex.features.map;

import java.io.File;

import org.zendedex.core.util.TextUtils;
import org.zendedex.features.icon.IconRegistry;
import org.zendedex.features.outline.MapOutline;

/**
 * A map: its root node, the file it belongs to (null while unsaved), its outline and its icons.
 */
public class MapModel {
    private final File file;
    private final IconRegistry iconRegistry = new IconRegistry();
    private final MapOutline outline = new MapOutline();
    private final NodeModel rootNode;
    /**
     * Starts at 0 and only goes up, so ids are unique within one map but repeat across maps.
     */
    private int lastID;

    public MapModel(File file) {
        this.file = file;
        // The root is made in the constructor, so it always gets ID_1.
        this.rootNode = new NodeModel(this);
        rootNode.setText(file != null ? file.getName() : TextUtils.getText("newMap"));
    }

    public File getFile() {
        return file;
    }

    public NodeModel getRootNode() {
        return rootNode;
    }

    public MapOutline getOutline() {
        return outline;
    }

    public IconRegistry getIconRegistry() {
        return iconRegistry;
    }

    String createID() {
        return "ID_" + ++lastID;
    }
}
