/*
 * Passes the file that the selected node links to into the MapContentImporter chosen by its
 * extension. Nodes with no link, links of another scheme and nodes that already carry a "type"
 * attribute are refused with a warning. If the linked file is gone, the node loses its link and
 * attributes and gets an icon, and the nodes below it are checked the same way.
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
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.map.NodeUtils;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.url.mindmapmode.importer.MapContentImporter;

/**
 * Same flow as ImportContentAction, but with MapContentImporter importers and no folding afterwards.
 */
public class ImportCommentsAction extends AZendeDexAction {
    private static final long serialVersionUID = 1L;
    private Controller controller;
    /**
     * Set at the start of each run and read by both helpers, so they act on the node that was
     * selected when the action fired.
     */
    private NodeModel node;
    private Path path = null;
    /**
     * Looked up once when the class loads, using the same text keys as the other import actions.
     */
    private static final String unsupportedLinkMsg = TextUtils.getText("an");
    private static final String noLinkMsg = TextUtils.getText("ni");
    private static final String invalidPathMsg = TextUtils.getText("iv");

    public ImportCommentsAction() {
        super("icma");

    }

    /**
     * Handle the action when a link is selected in the mind map.
     * If the link is a file, open its content.
     * If the link is not found, show a warning message.
     *
     * @param e The action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        controller = Controller.getCurrentController();
        node = controller.getSelection().getSelected();

        Object[] nodeLink = NodeLinks.getNodeLink(node);
        if (nodeLink == null) {
            UITools.showMessage(noLinkMsg, JOptionPane.WARNING_MESSAGE);
            return;
        }

        String pathText = String.valueOf(nodeLink[0]);
        String pathType = String.valueOf(nodeLink[1]);
        // Besides OTHER links, a node that already has a "type" attribute is refused here.
        if ("OTHER".equals(pathType) || pathText == null || node.getAttribute("type") != null) {
            UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
            return;
        } else {
            path = Paths.get(pathText);
            // The extension comes from the path text in lower case, so "Report.DOCX" is looked up
            // as "docx".
            String fileExtension = TextUtils.getExt(pathText);
            // Files.exists is also false when existence cannot be determined, for example without
            // permission, and that case is handled as a missing file.
            if (!Files.exists(path)) {
                handleMissingFile();
            } else {
                handleFileOpening(fileExtension, path);
            }
        }
    }

    /**
     * A missing file is shown as a warning. The link and attributes are cleared and an icon is
     * added, so the node is not treated as linked again.
     */
    private void handleMissingFile() {
        UITools.showMessage(invalidPathMsg, JOptionPane.WARNING_MESSAGE);
        node.setLink(null);
        node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
        node.removeAllAttributes();
        // The node itself has already been stripped; this step then checks every node below it for
        // dead file links.
        NodeUtils.checkChildrenIterative(node);
    }

    /**
     * The importer is chosen by extension alone. When no importer matches, the user is warned and
     * the node is left unchanged.
     */
    private void handleFileOpening(String extension, Path file) {
        MapContentImporter importer = MapContentImporter.getImporter(extension);
        if (importer != null) {
            // The importer gets the node and the resolved file path.
            importer.importContent(node, file);
        } else {
            UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
        }
    }
}
