/*
 * Brings a map node's sheet subtree up to date with the sheets of an Excel workbook. Sheet nodes
 * are recognized by a sheet-name attribute that holds the raw sheet name. importContent reads the
 * workbook's sheet names in order, then calls processSheetNodes and then mergeIntoNode.
 * processSheetNodes flags existing sheet nodes whose sheet is gone. mergeIntoNode inserts a direct
 * child for each sheet that no node in the subtree represents yet, placing it after the node of
 * the sheet before it.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelImporter implements ContentImporter {


    @Override
    public void importContent(NodeModel node, Path path) {
        // A node that already has the sheet-name attribute is a sheet node made by mergeIntoNode,
        // so importing into it is refused with a warning.
        if (node.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")) == null) {
            List<String> sheetNames = getSheetNames(String.valueOf(path));
            // Null means reading failed and the error was already shown. Returning here leaves the
            // map untouched.
            if (sheetNames == null) {
                return;
            }
            processSheetNodes(node, sheetNames);
            mergeIntoNode(node, sheetNames);
        } else {
            UITools.showMessage(importerTitle, JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * The workbook format is chosen by file name suffix, not by content. Any other suffix throws
     * IllegalArgumentException, which is not caught here. On IOException the error is shown and
     * null is returned, so the import changes no node.
     */
    private List<String> getSheetNames(String filePath) {
        List<String> sheetNames = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            Workbook workbook;
            if (filePath.toLowerCase().endsWith(libZendeDex.INSTANCE.getXlsxExtension())) {
                workbook = new XSSFWorkbook(fis);
            } else if (filePath.toLowerCase().endsWith(libZendeDex.INSTANCE.getXlsExtension())) {
                workbook = new HSSFWorkbook(fis);
            } else {
                throw new IllegalArgumentException(TextUtils.getText("usf"));
            }

            int numberOfSheets = workbook.getNumberOfSheets();
            // Sheet names are kept in workbook order. mergeIntoNode depends on this order to
            // position each new node after its predecessor.
            for (int i = 0; i < numberOfSheets; i++) {
                sheetNames.add(workbook.getSheetName(i));
            }

            workbook.close();
        } catch (IOException e) {
            e.printStackTrace();
            UITools.showMessage("Error reading workbook: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return sheetNames;
    }


    /**
     * Walks the whole subtree depth first. A node is flagged only if it has the sheet-name
     * attribute, its link has an Excel extension, and its sheet is absent from the workbook.
     * Flagging adds the icon and clears the link, but the attribute stays, so findMatchingNode can
     * still find the node.
     */
    private void processSheetNodes(NodeModel node, List<String> sheetNames) {
        for (NodeModel child : node.getChildren()) {
            // String.valueOf turns a missing attribute into the string "null", and the next check
            // treats that string as absent.
            String sheetName = String.valueOf(child.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")));
            if (sheetName != null && !sheetName.equals("null")) {
                if (TextUtils.getExt(NodeLinks.getLinkAsString(child)).endsWith(libZendeDex.INSTANCE.getXlsxExtension())
                        || TextUtils.getExt(NodeLinks.getLinkAsString(child)).endsWith(libZendeDex.INSTANCE.getXlsExtension())) {

                    boolean exists = sheetNames.contains(sheetName);

                    if (!exists) {
                        child.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
                        child.setLink(null);
                    }
                }
            }
            // Recursion also descends into nodes that were just flagged.
            processSheetNodes(child, sheetNames);
        }
    }


    /**
     * Searches the whole subtree for each sheet, so a sheet node that was moved deeper is still
     * recognized and is not duplicated. Missing sheets are always added as direct children of
     * node.
     */
    private void mergeIntoNode(NodeModel node, List<String> sheetNames) {
        for (int i = 0; i < sheetNames.size(); i++) {
            String sheetName = sheetNames.get(i);
            NodeModel targetNode = findMatchingNode(node, sheetName);

            if (targetNode == null) {
                int insertPosition = calculateInsertPosition(node, sheetNames, i, sheetName);

                NodeModel newNode = new NodeModel(node.getMap());
                // strip control characters that are not allowed in node text
                newNode.setText(sheetName.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
                // The new node reuses the parent's link. The attribute stores the unstripped name
                // because matching compares against raw workbook names.
                newNode.setLink(NodeLinks.getLinkAsString(node));
                newNode.setAttribute(libZendeDex.INSTANCE.ds("425A535D43"), sheetName);
                node.addChildAt(newNode, insertPosition);
            }
        }
    }

    /**
     * The first sheet goes to position 0. Any other sheet is placed relative to the previous
     * sheet's node, which may itself have been inserted in an earlier loop pass.
     */
    private int calculateInsertPosition(NodeModel node, List<String> sheetNames, int i, String sheetName) {
        if (i == 0) {
            return 0;
        } else {
            // Example: sheets A, B and C, where A's node is child 0, C's node is child 1, and B is
            // missing. For i=1 this searches for A and passes index 0 and size 2 to
            // computeInsertPosition.
            return findInsertPosition(node, sheetNames.get(i - 1));
        }
    }

    /**
     * Checks direct children first and returns the first whose attribute equals sheetName. Only
     * then does it recurse into each child in order, stopping at the first hit. Null means no node
     * in the subtree holds that sheet name.
     */
    private NodeModel findMatchingNode(NodeModel node, String sheetName) {
        NodeModel result = node.getChildren().stream()
                .filter(child -> child.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")) != null && child.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")).equals(sheetName))
                .findFirst()
                .orElse(null);

        if (result == null) {
            for (NodeModel child : node.getChildren()) {
                result = findMatchingNode(child, sheetName);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only direct children are scanned. If several children match, the last one wins. If the
     * previous sheet's node sits deeper or is absent, the index stays -1.
     */
    private static int findInsertPosition(NodeModel parentNode, String previousNodeName) {
        int positionIndex = -1;
        List<NodeModel> children = parentNode.getChildren();

        for (int i = 0; i < children.size(); i++) {
            NodeModel child = children.get(i);
            if (child.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")) != null && child.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")).equals(previousNodeName)) {
                positionIndex = i;
            }
        }

        return libZendeDex.INSTANCE.computeInsertPosition(positionIndex, children.size());
    }


}
