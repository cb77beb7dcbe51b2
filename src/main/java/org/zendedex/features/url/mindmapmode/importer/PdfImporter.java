/*
 * Reads a PDF's outline (its bookmark tree) and mirrors it as child nodes under a mind-map node.
 * importContent loads the file into the shared document field, and readBookmarks turns the outline
 * into a TreeNode tree and then closes the document, so every PDF access must happen inside that
 * call. If the selected node already carries the attributes named by decryptedStrings[0] and [3],
 * it is treated as an imported bookmark, and findMatchingBranch narrows the outline to that
 * bookmark's children. pruneStaleLinks then unlinks and flags map nodes whose bookmark is gone,
 * and syncBookmarks inserts nodes for bookmarks not yet in the map.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class PdfImporter implements ContentImporter {

    /**
     * Filled once when the class loads and read by position throughout, so entry order matters; an
     * entry whose lookup throws becomes an empty string.
     */
    private static final String[] decryptedStrings = decryptStrings();
    /**
     * Set by importContent and read by readBookmarks and toBookmark; it stays assigned after
     * closeDocument closes it.
     */
    private PDDocument document = null;

    @Override
    public void importContent(NodeModel node, Path filePath) {
        try {
            // Any load failure is rethrown unchecked, so nothing below runs on a missing or
            // unreadable file.
            document = Loader.loadPDF(new File(String.valueOf(filePath)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A node carrying both decryptedStrings[0] and [1] is refused with a warning, and the
        // document is closed first because readBookmarks, which normally closes it, is skipped.
        if (node.getAttribute(decryptedStrings[0]) != null && node.getAttribute(decryptedStrings[1]) != null) {
            closeDocument();
            UITools.showMessage(TextUtils.getText(decryptedStrings[2]),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The document is closed once this returns, so later steps work only on the TreeNode list.
        List<TreeNode> childrenData = readBookmarks();

        // Both attributes mark a node created earlier by addBookmarkNode, so only the subtree
        // under its matching bookmark is synced.
        if (node.getAttribute(decryptedStrings[0]) != null && node.getAttribute(decryptedStrings[3]) != null) {
            ChildrenResult result = findMatchingBranch(node, childrenData);
            if (!result.found) {
                // When the bookmark is no longer in the outline, the node itself is unlinked,
                // given icon decryptedStrings[4], stripped of attributes, and left unsynced.
                node.setLink(null);
                node.addIcon(decryptedStrings[4]);
                node.removeAllAttributes();
                return;
            }
            childrenData = result.children;
        }

        // Pruning runs first, so stale nodes have already lost their attributes before
        // syncBookmarks looks for matches.
        pruneStaleLinks(node, childrenData);
        syncBookmarks(node, childrenData);
    }

    /**
     * Walks every descendant depth-first; a child qualifies for checking only if its link has the
     * PDF extension, equals its parent's link (addBookmarkNode copies that link) and it carries
     * icon decryptedStrings[5].
     */
    private void pruneStaleLinks(NodeModel parentNode, List<TreeNode> childrenData) {
        for (NodeModel child : parentNode.getChildren()) {
            if (NodeLinks.getLinkAsString(child) != null && TextUtils.getExt(NodeLinks.getLinkAsString(child)).equals(libZendeDex.INSTANCE.getPdfExtension()) &&
                    Objects.equals(NodeLinks.getLinkAsString(child), NodeLinks.getLinkAsString(parentNode)) && child.hasIcon(decryptedStrings[5])) {
                Object pageAttr = child.getAttribute(decryptedStrings[0]);
                Object topAttr = child.getAttribute(decryptedStrings[3]);
                if (pageAttr != null && topAttr != null) {
                    NodeModel parent = child.getParentNode();
                    String parentText = null;

                    // The parent's text is kept only when the parent is itself a bookmark node;
                    // otherwise the child is matched as a top-level bookmark.
                    if (parent.getAttribute(decryptedStrings[0]) != null && parent.getAttribute(decryptedStrings[3]) != null) {
                        parentText = parent.getText();
                    }

                    // Match exact structure
                    boolean[] found = {false};
                    // A one-element array lets the local class set the flag, since locals it
                    // captures must be effectively final; once set, every pending recursion
                    // returns early.
                    String finalParentText = parentText;
                    class BookmarkChecker {
                        void checkBranch(List<TreeNode> nodes) {
                            if (found[0]) return;

                            for (TreeNode tn : nodes) {
                                // A match needs equal title, page and top, and then the same
                                // parent shape: both top-level, or parents equal by title, page
                                // and top.
                                if (child.getText().equals(tn.getTitle()) &&
                                        Integer.parseInt(pageAttr.toString()) == tn.getPageNumber() &&
                                        Float.parseFloat((String) topAttr) == tn.getTop()) {

                                    // For root nodes: both should have no parent
                                    if (finalParentText == null && tn.getParent() == null) {
                                        found[0] = true;
                                        return;
                                    }
                                    // Non-root match - check exact parent
                                    else if (finalParentText != null && tn.getParent() != null) {
                                        if (parent.getAttribute(decryptedStrings[0]) != null && parent.getAttribute(decryptedStrings[3]) != null &&
                                                parent.getText().equals(tn.getParent().getTitle()) &&
                                                Integer.parseInt(parent.getAttribute(decryptedStrings[0]).toString()) == tn.getParent().getPageNumber() &&
                                                Float.parseFloat(parent.getAttribute(decryptedStrings[3]).toString()) == tn.getParent().getTop()) {
                                            found[0] = true;
                                            return;
                                        }
                                    }
                                }
                                // Searches the whole outline, not just one level, so a bookmark
                                // moved deeper still counts as present if its parent also matches.
                                if (tn.getChildren() != null && !found[0]) {
                                    checkBranch(tn.getChildren());
                                }
                            }
                        }
                    }

                    new BookmarkChecker().checkBranch(childrenData);

                    // A node with no matching bookmark anywhere is kept in the map but unlinked,
                    // flagged with icon decryptedStrings[4] and stripped of attributes.
                    if (!found[0]) {
                        child.setLink(null);
                        child.addIcon(decryptedStrings[4]);
                        child.removeAllAttributes();
                    }
                }
            }
            // Recursion runs for every child, checked or not, so bookmark nodes nested under
            // ordinary nodes are also reached.
            pruneStaleLinks(child, childrenData);
        }
    }

    /**
     * For each bookmark at this level, looks for a matching node anywhere under node; a missing
     * one is inserted near its previous sibling, and a found one is synced recursively with the
     * bookmark's own children. Example: outline [A, B] with only A present in the map descends
     * into A, then inserts B at a position derived from A's index.
     */
    private void syncBookmarks(NodeModel node, List<TreeNode> childrenData) {
        for (int i = 0; i < childrenData.size(); i++) {
            TreeNode bookmark = childrenData.get(i);
            NodeModel existingNode = findMatchingNode(node, bookmark);

            if (existingNode == null) {
                // The first bookmark goes to index 0; later ones use the last child whose text
                // equals the previous bookmark's title.
                int insertIndex = i == 0 ? 0 : findInsertIndex(node, childrenData.get(i - 1));
                addBookmarkNode(node, bookmark, insertIndex);
            } else {
                syncBookmarks(existingNode, bookmark.getChildren());
            }
        }
    }

    /**
     * Direct children are checked first, and the first child whose title, page and top agree
     * decides the result: that child if the parent relation also agrees, otherwise null, with no
     * further search. Only when no direct child agrees does the search descend into each child's
     * subtree in order.
     */
    private NodeModel findMatchingNode(NodeModel currentNode, TreeNode node) {
        NodeModel matchingNode = null;

        for (NodeModel childNode : currentNode.getChildren()) {

            Integer pageNumber = childNode.getAttribute(decryptedStrings[0]) != null ?
                    Integer.parseInt(childNode.getAttribute(decryptedStrings[0]).toString()) : null;
            Float top = childNode.getAttribute(decryptedStrings[3]) != null ?
                    Float.parseFloat(childNode.getAttribute(decryptedStrings[3]).toString()) : null;
            NodeModel parentNode = childNode.getParentNode();
            String parentText = null;

            if (parentNode.getAttribute(decryptedStrings[0]) != null && parentNode.getAttribute(decryptedStrings[3]) != null) {
                parentText = parentNode.getText();
            }

            // Missing attributes count as -1, so a node without them can only match a bookmark
            // that has no destination page and a top of -1.
            if (childNode.getText().equals(node.getTitle()) &&
                    (pageNumber != null ? pageNumber : -1) == node.getPageNumber() &&
                    (top != null ? top : -1) == node.getTop()) {

                // For root nodes: both should have no parent info
                if (parentText == null && node.getParent() == null) {
                    return childNode;  // Root match
                }
                // For non-root nodes: Check exact parent match
                else if (parentText != null && node.getParent() != null) {
                    if (parentNode.getAttribute(decryptedStrings[0]) != null && parentNode.getAttribute(decryptedStrings[3]) != null &&
                            parentNode.getText().equals(node.getParent().getTitle()) &&
                            Integer.parseInt(parentNode.getAttribute(decryptedStrings[0]).toString()) == node.getParent().getPageNumber() &&
                            Float.parseFloat(parentNode.getAttribute(decryptedStrings[3]).toString()) == node.getParent().getTop()) {
                        return childNode;
                    }
                }
                return null;
            }
        }

        for (NodeModel child : currentNode.getChildren()) {
            matchingNode = findMatchingNode(child, node);
            if (matchingNode != null) {
                return matchingNode;
            }
        }

        return matchingNode;
    }

    /**
     * Builds a node from the bookmark, inheriting the parent's link and getting icon
     * decryptedStrings[5], which are the two things pruneStaleLinks later requires, then adds the
     * bookmark's children beneath it.
     */
    private void addBookmarkNode(NodeModel parentNode, TreeNode bookmark, int index) {
        NodeModel newNode = new NodeModel(parentNode.getMap());
        newNode.setText(bookmark.getTitle());
        if (NodeLinks.getLinkAsString(parentNode) != null) {
            newNode.setLink(NodeLinks.getLinkAsString(parentNode));
        }
        newNode.setAttribute(decryptedStrings[0], String.valueOf(bookmark.getPageNumber()));
        // The int cast stores a whole number, e.g. top 92.0f becomes "92" rather than "92.0"; both
        // parse back to 92.0 for comparison.
        newNode.setAttribute(decryptedStrings[3], String.valueOf((int) bookmark.getTop()));
        newNode.addIcon(decryptedStrings[5]);
        parentNode.addChildAt(newNode, index);
        // The new node has no children yet, so each child bookmark finds no match and is inserted,
        // recursively building the whole subtree.
        syncBookmarks(newNode, bookmark.getChildren());
    }

    /**
     * Returns an empty list when no document is loaded or the PDF has no outline (the latter with
     * a warning). On an IOException it reports the error and returns whatever items were collected
     * before it.
     */
    private List<TreeNode> readBookmarks() {
        if (document == null) return new ArrayList<>();
        List<TreeNode> tree = new ArrayList<>();
        try {
            PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
            if (outline != null) {
                collectOutlineItems(outline.getFirstChild(), tree, null);
            } else {
                UITools.showMessage(TextUtils.getText(decryptedStrings[6]), JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException e) {
            handleError(decryptedStrings[7], e);
        } finally {
            // Runs on every path, so the document cannot be read again after this.
            closeDocument();
        }
        return tree;
    }

    /**
     * Follows sibling links in outline order and recurses into each item's first child, appending
     * the results to that item's TreeNode children.
     */
    private void collectOutlineItems(PDOutlineItem current, List<TreeNode> tree, TreeNode parent) throws IOException {
        while (current != null) {
            TreeNode node = toBookmark(current, parent);
            tree.add(node);
            if (current.getFirstChild() != null) {
                collectOutlineItems(current.getFirstChild(), node.getChildren(), node);
            }
            current = current.getNextSibling();
        }
    }

    private TreeNode toBookmark(PDOutlineItem item, TreeNode parent) throws IOException {
        String title = item.getTitle().trim().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");

        // Without a resolvable page, the bookmark keeps page -1 and top 0.
        PDPage page = item.findDestinationPage(document);
        int pageNumber = -1;
        float y = 0f;

        if (page != null) {
            // indexOf is zero-based, so the +1 gives one-based page numbers.
            pageNumber = document.getPages().indexOf(page) + 1;
            float pageHeight = page.getMediaBox().getHeight();
            PDDestination dest = null;

            // 1) Try GoTo action
            PDActionGoTo goToAction = (PDActionGoTo) item.getAction();
            // A destination from the GoTo action takes precedence; the outline item's own
            // destination is used only when the action gives none.
            if (goToAction != null) dest = goToAction.getDestination();

            // 2) Try direct destination
            if (dest == null) dest = item.getDestination();

            // Fractions are truncated, so the stored top is always a whole number.
            if (dest != null) {
                // Convert PDFBox top (bottom-up) → top-down offset
                y = (int) computeTopOffset(dest, pageHeight);
            }
        }

        return new TreeNode(title, pageNumber, y, parent);
    }

    /**
     * Only XYZ, fit-width and fit-rectangle destinations give a top; other kinds leave 0. PDF y
     * grows upward, so top 700 on a 792-high page becomes an offset of 92 from the top, while a
     * top of 0 stays 0 instead of becoming 792.
     */
    private float computeTopOffset(PDDestination dest, float pageHeight) {
        float y = 0f;
        if (dest instanceof PDPageXYZDestination xyz) {
            y = xyz.getTop();
        } else if (dest instanceof PDPageFitWidthDestination fw) {
            y = fw.getTop();
        } else if (dest instanceof PDPageFitRectangleDestination fr) {
            y = fr.getTop();
        }        // Convert bottom-up to top-down; if y==0, keep it 0
        return y == 0f ? 0f : pageHeight - y;
    }

    /**
     * Depth-first over the outline in document order, returning the children of the first bookmark
     * that matchesBookmark accepts; attributes the node lacks count as -1.
     */
    private static ChildrenResult findMatchingBranch(
            NodeModel node, List<TreeNode> currentNodes) {

        Integer pageNumber = node.getAttribute(decryptedStrings[0]) != null ?
                Integer.parseInt(node.getAttribute(decryptedStrings[0]).toString()) : -1;
        Float top = node.getAttribute(decryptedStrings[3]) != null ?
                Float.parseFloat(node.getAttribute(decryptedStrings[3]).toString()) : -1;

        NodeModel parentNode = node.getParentNode();
        String parentText = null;
        Integer parentPageNumber = null;
        Float parentTop = null;

        // Parent values are set only when the parent is a bookmark node; otherwise they stay null
        // and only top-level bookmarks can match.
        if (parentNode != null && parentNode.getAttribute(decryptedStrings[0]) != null && parentNode.getAttribute(decryptedStrings[3]) != null) {
            parentText = parentNode.getText();
            parentPageNumber = Integer.parseInt(parentNode.getAttribute(decryptedStrings[0]).toString());
            parentTop = Float.parseFloat(parentNode.getAttribute(decryptedStrings[3]).toString());
        }

        for (TreeNode child : currentNodes) {
            if (matchesBookmark(node, child, pageNumber, top, parentText, parentPageNumber, parentTop)) {
                // Null children become an empty list, so callers can iterate the result directly.
                return new ChildrenResult(true, child.getChildren() != null ? child.getChildren() : List.of());
            }
            if (child.getChildren() != null) {
                ChildrenResult r = findMatchingBranch(node, child.getChildren());
                if (r.found) return r;
            }
        }
        return new ChildrenResult(false, List.of());
    }

    /**
     * Title, page and top must agree; with no parent data the bookmark must be top-level, and
     * otherwise its parent must have the same title, page and top as the node's parent.
     */
    private static boolean matchesBookmark(
            NodeModel node, TreeNode child,
            Integer pageNumber, Float top, String parentText, Integer parentPageNumber, Float parentTop) {

        boolean basicMatch = node.getText().equals(child.getTitle()) &&
                pageNumber == child.getPageNumber() && top == child.getTop();
        if (!basicMatch) return false;

        if (parentText == null) {
            return child.getParent() == null;
        }

        return child.getParent() != null &&
                parentText.equals(child.getParent().getTitle()) &&
                parentPageNumber.equals(child.getParent().getPageNumber()) &&
                parentTop.equals(child.getParent().getTop());
    }

    /**
     * Later matches overwrite earlier ones, so the last child with the title wins; -1 means none,
     * and the result comes from computeInsertPosition given that index and the child count.
     */
    private static int findInsertIndex(NodeModel node, TreeNode data) {
        int index = -1;
        List<NodeModel> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            NodeModel child = children.get(i);
            if (child.getText().equals(data.getTitle())) {
                index = i;
            }
        }
        return libZendeDex.INSTANCE.computeInsertPosition(index, node.getChildren().size());
    }

    private void handleError(String message, Exception e) {
        e.printStackTrace();
        // decryptedStrings[10] joins the caller's message to the exception text.
        UITools.showMessage(message + decryptedStrings[10] + e.getMessage(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Close failures are reported rather than thrown; the field is not reset to null.
     */
    private void closeDocument() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            handleError(decryptedStrings[11], e);
        }
    }

    /**
     * Each hex entry goes through libZendeDex.INSTANCE.decryptString; any Throwable leaves that
     * position as "", which keeps the indexes used elsewhere aligned.
     */
    private static String[] decryptStrings() {
        String[] encryptedStrings = {
                "4153515D",
                "454B465D",
                "505C",
                "5D5D55",
                "5347424C585A6D55212F0D0D1C",
                "545F59525E190370757058",
                "5F5D695A585B595B213305",
                "74404457451442442F220B1B0301585F115059575C5953442B32",
                "6A6E6A4007041F6A1C395E502C344E08736E6A4007776E6A38712B452C344E09776F",
                "",
                "0B12",
                "744044574514515A2F3207061748525752475B5D5940"
        };
        String[] dec = new String[encryptedStrings.length];
        for (int i = 0; i < encryptedStrings.length; i++) {
            try {
                dec[i] = libZendeDex.INSTANCE.decryptString(encryptedStrings[i]);
            } catch (Throwable t) {
                dec[i] = "";
            }
        }
        return dec;
    }
}
