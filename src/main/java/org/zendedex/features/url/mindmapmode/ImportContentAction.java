/*
 * Imports the file a node links to into that node. The selected node's link is checked for
 * presence, type and existence. A dead link is stripped from the node and the dead links below it
 * are stripped as well. A live link is passed to the ContentImporter for its extension, and then
 * each direct child's subtree is folded.
 */
package org.zendedex.features.url.mindmapmode;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.AZendeDexAction;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.FoldingController;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.map.NodeUtils;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.url.mindmapmode.importer.ContentImporter;

/**
 * Imports the file a node links to into that node, using an importer chosen by the file's
 * extension, then folds each direct child.
 */
public class ImportContentAction extends AZendeDexAction {
    private static final String unsupportedLinkMsg = TextUtils.getText("an");
    private static final String noLinkMsg = TextUtils.getText("ni");
    private static final String invalidPathMsg = TextUtils.getText("iv");

    private static final long serialVersionUID = 1L;

    private Controller controller = null;
    /**
     * controller and node are set at the start of each run; handleFileOpening reads node from the
     * field, so both must be set before it is called.
     */
    private NodeModel node = null;
    /**
     * Static, so all instances share it, and each run overwrites it before use.
     */
    private static Path path = null;

    public ImportContentAction() {
        super("ica");
    }

    /**
     * Handle the action when a link is selected in the mind map.
     * If the link is a file, open its content.
     * If the link is not found, show an error message.
     *
     * @param e The action event
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        controller = Controller.getCurrentController();
        node = controller.getSelection().getSelected();
        // Null means the node has no link; otherwise a relative link arrives here already resolved
        // to an absolute path.
        Object[] nodeLink = NodeLinks.getNodeLink(node);

        if (nodeLink == null) {
            UITools.showMessage(noLinkMsg, JOptionPane.WARNING_MESSAGE);
            return;
        }
        String pathText = String.valueOf(nodeLink[0]);
        String pathType = String.valueOf(nodeLink[1]);
        // Links of type OTHER are rejected before any file-system lookup.
        if (pathType.equals("OTHER") || pathText == null) {
            UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
            return;
        }
        path = Paths.get(pathText);
        // For example, /m/a.PDF gives the key "pdf".
        String extension = TextUtils.getExt(pathText);
        // A link whose target is gone is cleared, the node is marked with an icon, its attributes
        // are removed and its children are checked, so the dead link is not followed again.
        if (!Files.exists(path)) {
            // This action shows an error box here, while the comments and folder actions show a
            // warning.
            UITools.showMessage(invalidPathMsg, JOptionPane.ERROR_MESSAGE);
            node.setLink(null);
            node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
            node.removeAllAttributes();
            // Runs after the node's own cleanup and covers only the nodes below it.
            NodeUtils.checkChildrenIterative(node);
            return;
        }
        handleFileOpening(extension, path);

        // Folding runs on each direct child, not on the node itself. It also runs when no importer
        // matched the extension.
        FoldingController.FoldAllAction fold = new FoldingController.FoldAllAction();
        // FoldAllAction never reads the event, so its source is just a new Object.
        ActionEvent actionEvent = new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "FoldAllAction");
        // getChildren is a live view, so children an importer has just added are folded too. For
        // example, with a child A that has children and a leaf child B, A and every parent below
        // it are folded, B stays unchanged, and the node keeps its own state.
        for (NodeModel child : node.getChildren()) {
            fold.actionPerformed(actionEvent, child);
        }
    }

    /**
     * The importer depends only on the extension. A null importer means the type is unsupported,
     * so the user is warned and nothing is imported.
     */
    private void handleFileOpening(String extension, Path file) {
        ContentImporter importer = ContentImporter.getImporter(extension);
        if (importer != null) {
            importer.importContent(node, file);
        } else {
            UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
        }
    }
}
