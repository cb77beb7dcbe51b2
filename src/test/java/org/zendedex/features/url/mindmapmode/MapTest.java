/*
 * Base class for the import tests. Before each test, a fresh map named map.mm in a JUnit temporary
 * folder is started with Main.start and its root is kept for the helpers. linked hangs a node with
 * a given link under the root, and texts reads children's texts in order for comparisons.
 */
package org.zendedex.features.url.mindmapmode;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.map.NodeModel;
import org.zendedex.main.Main;

/**
 * A map file in a temporary folder, with the program's controllers started on it.
 */
abstract class MapTest {
    /**
     * Keys as the code under test writes them; tests compare against them verbatim.
     */
    static final String ERROR_ICON = "5347424C585A6D55212F0D0D1C";
    static final String SHEET = "425A535D43";
    static final String PAGE = "4153515D";
    static final String TOP = "5D5D55";

    @TempDir
    File dir;
    NodeModel root;

    @BeforeEach
    void startProgram() {
        MapModel map = new MapModel(new File(dir, "map.mm"));
        Main.start(map);
        root = map.getRootNode();
        // Driver.messages is static and shared across tests, so it is cleared for each one; this
        // first access also loads Driver, starting its dialog watcher.
        Driver.messages.clear();
    }

    NodeModel linked(String link) {
        NodeModel node = new NodeModel(root.getMap());
        node.setLink(link);
        // Appends as the last child, so successive calls give root children in call order; link
        // may be null.
        root.addChildAt(node, root.getChildCount());
        return node;
    }

    static List<String> texts(NodeModel node) {
        return node.getChildren().stream().map(NodeModel::getText).collect(Collectors.toList());
    }
}
