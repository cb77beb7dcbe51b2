/*
 * Reads a .docx file's comments and mirrors each one as a mind-map node, recording its author, its
 * text and the document text it covers. Comments are first collected by id; a walk over paragraphs
 * and table cells, in document order, records for each comment the heading in effect at its range
 * start and the run text inside its range, using instance state shared across paragraphs. Each
 * comment is then placed under the branch node whose "Heading" attribute text matches its heading,
 * or under the selected node when the branch has no heading nodes. Finally, comment nodes whose
 * signature no longer matches any placed comment are flagged with a red cross.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.features.icon.IconController;
import org.zendedex.features.icon.mindmapmode.MIconController;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

public class WordCommentImporter implements MapContentImporter {

    /**
     * Carries across paragraphs and table cells, so a heading or an open comment range persists
     * until replaced or closed; importContent resets both before each walk.
     */
    private String currentHeadingText = "";
    private final Set<BigInteger> activeIds = new HashSet<>();

    /**
     * Hex strings passed to decryptString at each use.
     */
    private static final String ICON_COMMENT = "545F59525E19037074052A";
    private static final String ICON_RED_CROSS = "5347424C585A6D55212F0D0D1C";

    @Override
    public void importContent(NodeModel selectedNode, Path file) {
        // Closes the document and stream on every path; any exception, including a non-numeric
        // comment id, ends up in the error dialog.
        try (FileInputStream fis = new FileInputStream(file.toFile());
             XWPFDocument document = new XWPFDocument(fis)) {

            XWPFComment[] comments = document.getComments();
            // Returning here skips syncAndMarkDeletedNodes, so existing comment nodes are left
            // unmarked when the document has no comments.
            if (comments == null || comments.length == 0) return;

            Map<BigInteger, CommentDetail> commentMap = new HashMap<>();
            for (XWPFComment c : comments) {
                commentMap.put(new BigInteger(c.getId()), new CommentDetail(c));
            }

            currentHeadingText = "";
            activeIds.clear();
            processBodyElements(document.getBodyElements(), commentMap);

            Map<String, NodeModel> mindmapHeadingNodes = new HashMap<>();
            collectHeadingNodesInBranch(selectedNode, mindmapHeadingNodes);

            // Once any heading node exists, a comment whose heading matches none of them
            // (including "" before the first heading) is not placed and its signature is not kept,
            // so an existing node for it will be flagged.
            boolean branchHasHeadings = !mindmapHeadingNodes.isEmpty();
            Set<String> activeSignatures = new HashSet<>();

            for (CommentDetail detail : commentMap.values()) {
                NodeModel targetParentNode = null;
                if (branchHasHeadings) {
                    // Lowercased and trimmed the same way as the keys built in
                    // collectHeadingNodesInBranch.
                    String headingKey = detail.headingText.trim().toLowerCase();
                    targetParentNode = mindmapHeadingNodes.get(headingKey);
                } else {
                    targetParentNode = selectedNode;
                }
                if (targetParentNode != null) {
                    updateOrCreateCommentNode(targetParentNode, detail);
                    activeSignatures.add(detail.getSignature());
                }
            }

            syncAndMarkDeletedNodes(selectedNode, activeSignatures);

        } catch (Exception ex) {
            ex.printStackTrace();
            UITools.showMessage("Error reading document comments: " + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void processBodyElements(List<IBodyElement> elements, Map<BigInteger, CommentDetail> commentMap) {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph) {
                processParagraph((XWPFParagraph) element, commentMap);
            } else if (element instanceof XWPFTable) {
                processTable((XWPFTable) element, commentMap);
            }
        }
    }

    private void processTable(XWPFTable table, Map<BigInteger, CommentDetail> commentMap) {
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                processBodyElements(cell.getBodyElements(), commentMap);
            }
        }
    }

    private void processParagraph(XWPFParagraph para, Map<BigInteger, CommentDetail> commentMap) {
        String style = para.getStyleID();
        // Matching is by style ID, case-insensitively, e.g. "Heading1"; the heading is set before
        // the paragraph's markers are read, so a comment starting inside a heading belongs to that
        // heading.
        if (style != null && style.toLowerCase().contains("heading")) {
            currentHeadingText = para.getText().trim();
        }

        XmlCursor cursor = para.getCTP().newCursor();
        // Descendants, in document order, so runs nested in hyperlinks or tracked insertions count.
        cursor.selectPath(".//*");

        while (cursor.toNextSelection()) {
            XmlObject obj = cursor.getObject();

            if (obj instanceof CTMarkupRange markup) {
                BigInteger id = markup.getId();
                String nodeName = markup.getDomNode().getNodeName();

                // Matching uses contains on the node name, so prefixed names such as
                // "w:commentRangeStart" are recognized.
                if (nodeName.contains("commentRangeStart")) {
                    activeIds.add(id);
                    if (commentMap.containsKey(id)) {
                        commentMap.get(id).headingText = currentHeadingText;
                    }
                } else if (nodeName.contains("commentRangeEnd")) {
                    activeIds.remove(id);
                }

            } else if (obj instanceof CTR && !activeIds.isEmpty()) {
                CTR run = (CTR) obj;
                for (CTText textNode : run.getTList()) {
                    for (BigInteger id : activeIds) {
                        if (commentMap.containsKey(id)) {
                            commentMap.get(id).highlightedText.append(textNode.getStringValue());
                        }
                    }
                }
            }
        }
        // Frees the cursor.
        cursor.dispose();
    }

    /**
     * Looks for a match only among direct children of parent, by author, content and trimmed
     * highlight. A new node is appended last with its attributes, the parent's link and the
     * comment icon; an existing one has its link refreshed, its icons cleared if it carries the
     * red cross, and the comment icon added if missing.
     */
    private void updateOrCreateCommentNode(NodeModel parent, CommentDetail detail) {
        String highlighted = detail.highlightedText.toString().trim();
        NodeModel existingNode = findCommentNodeBySignature(parent, detail.author, detail.commentContent, highlighted);

        if (existingNode == null) {
            NodeModel newNode = new NodeModel(parent.getMap());
            parent.addChildAt(newNode, parent.getChildCount());
            newNode.setText(detail.commentContent);
            newNode.setAttribute("Author", detail.author);
            newNode.setAttribute("text", highlighted);
            newNode.setLink(NodeLinks.getLinkAsString(parent));
            newNode.addIcon(libZendeDex.INSTANCE.decryptString(ICON_COMMENT));
        } else {
            existingNode.setLink(NodeLinks.getLinkAsString(parent));
            if (hasIcon(existingNode, libZendeDex.INSTANCE.decryptString(ICON_RED_CROSS))) {
                MIconController iconController = (MIconController) IconController.getController();
                iconController.removeAllIcons(existingNode);
            }
            if (!hasIcon(existingNode, libZendeDex.INSTANCE.decryptString(ICON_COMMENT))) {
                existingNode.addIcon(libZendeDex.INSTANCE.decryptString(ICON_COMMENT));
            }
        }
    }

    private void collectHeadingNodesInBranch(NodeModel node, Map<String, NodeModel> map) {
        // When two heading nodes share a normalized text, the one visited later replaces the
        // earlier in the map.
        if (node.getAttribute("Heading") != null) {
            map.put(node.getText().trim().toLowerCase(), node);
        }
        for (NodeModel child : node.getChildren()) {
            collectHeadingNodesInBranch(child, map);
        }
    }

    /**
     * Checks the whole branch; a node with both "Author" and "text" attributes whose signature is
     * not active is unlinked, has its icons replaced by the red cross and loses all attributes, so
     * it is not checked again on later imports.
     */
    private void syncAndMarkDeletedNodes(NodeModel node, Set<String> activeSignatures) {
        Object authorAttr = node.getAttribute("Author");
        Object textAttr = node.getAttribute("text");

        if (authorAttr != null && textAttr != null) {
            // Same order as getSignature, with no separator: author "Ann", node text "Fix", text
            // "typo" gives "AnnFixtypo".
            String nodeSignature = authorAttr.toString() + node.getText() + textAttr.toString();
            if (!activeSignatures.contains(nodeSignature)) {
                node.setLink(null);
                MIconController iconController = (MIconController) IconController.getController();
                iconController.removeAllIcons(node);
                node.addIcon(libZendeDex.INSTANCE.decryptString(ICON_RED_CROSS));
                node.removeAllAttributes();
            }
        }

        // Iterates over a copy of the children list rather than the live list.
        List<NodeModel> children = new ArrayList<>(node.getChildren());
        for (NodeModel child : children) {
            syncAndMarkDeletedNodes(child, activeSignatures);
        }
    }

    private NodeModel findCommentNodeBySignature(NodeModel parent, String author, String content, String highlighted) {
        for (NodeModel child : parent.getChildren()) {
            Object authorValue = child.getAttribute("Author");
            Object textValue = child.getAttribute("text");
            String childContent = child.getText();

            if (author.equals(authorValue) && content.equals(childContent) && highlighted.equals(textValue)) {
                return child;
            }
        }
        return null;
    }

    private boolean hasIcon(NodeModel node, String iconId) {
        // Substring match on the icon name, so any name containing iconId counts.
        return node.getIcons().stream().anyMatch(icon -> icon.getName().contains(iconId));
    }

    /**
     * Holds one comment's data; highlightedText and headingText are filled in during the body
     * walk.
     */
    private static class CommentDetail {
        BigInteger id;
        String author;
        String commentContent;
        StringBuilder highlightedText = new StringBuilder();
        String headingText = "";

        CommentDetail(XWPFComment comment) {
            this.id = new BigInteger(comment.getId());
            // A missing author becomes "Unknown" and missing text becomes "", so signatures and
            // lookups never see null.
            this.author = comment.getAuthor() != null ? comment.getAuthor() : "Unknown";
            this.commentContent = comment.getText() != null ? comment.getText() : "";
        }

        String getSignature() {
            // Trimmed like the highlight stored in the "text" attribute, so it equals the
            // signature syncAndMarkDeletedNodes builds for the same comment's node.
            return author + commentContent + highlightedText.toString().trim();
        }
    }
}
