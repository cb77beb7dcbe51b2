/*
 * Starts the whole program through main on a map file in a temporary folder, clicks the folder
 * import menu item twice on the event thread, and checks both the map model and the Swing tree.
 * The folder holds one subfolder with a file and one file at the top level.
 */
package org.zendedex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.mode.Controller;

class MainTest {

    @Test
    void folderImportFromTheMenuShowsInTheTreeOnce(@TempDir File dir) throws Exception {
        new File(dir, "docs").mkdir();
        new File(dir, "docs/a.txt").createNewFile();
        new File(dir, "b.txt").createNewFile();
        Main.main(new String[]{new File(dir, "map.mm").getPath()});
        // Running an empty task with invokeAndWait returns only after the events queued before it,
        // such as showing the window, have been processed.
        SwingUtilities.invokeAndWait(() -> { });
        // Expects the first showing frame to be the map window.
        MapWindow window = (MapWindow) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
        JMenuItem folderImport = window.getJMenuBar().getMenu(0).getItem(0);
        assertEquals(TextUtils.getText("ifa"), folderImport.getText());

        SwingUtilities.invokeAndWait(folderImport::doClick);
        // The second click must add nothing.
        SwingUtilities.invokeAndWait(folderImport::doClick);
        NodeModel root = Controller.getCurrentController().getMap().getRootNode();
        assertEquals("map.mm", root.getText());
        // The folder comes before the file although b.txt sorts first by name; the file inside
        // docs gets a link relative to the map's folder.
        assertEquals(List.of("docs", "b.txt"), texts(root));
        assertEquals(List.of("a.txt"), texts(root.getChildAt(0)));
        assertEquals("docs/a.txt", root.getChildAt(0).getChildAt(0).getLinkText());
        // The tree is the view of the scroll pane on the left of the split pane, which is the
        // content pane's first component; its root must show the same two children, not four.
        JTree tree = (JTree) ((javax.swing.JScrollPane) ((javax.swing.JSplitPane) window.getContentPane()
                .getComponent(0)).getLeftComponent()).getViewport().getView();
        assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()));
        // Disposes the window so it doesn't outlive the test.
        SwingUtilities.invokeAndWait(window::dispose);
    }

    private static List<String> texts(NodeModel node) {
        return node.getChildren().stream().map(NodeModel::getText).collect(Collectors.toList());
    }
}
