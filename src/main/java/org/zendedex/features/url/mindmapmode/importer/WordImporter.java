/*
 * Reads a Word document with Apache POI and turns its heading paragraphs into a tree of Heading
 * objects, then merges that tree into the map below a node. When the node is itself a heading
 * node, its path of heading texts is looked up in the tree and only that heading's children are
 * synced. Stale heading nodes anywhere under the node are marked first. Missing headings are then
 * added in document order, and existing ones are matched by text and kept. Map nodes are never
 * removed here, only marked.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Imports the headings of a Word document as a tree of heading nodes: nodes with a "Heading"
 * attribute (the level) whose text is the heading, as WordCommentImporter looks them up.
 */
public class WordImporter implements ContentImporter {

    private static final String HEADING_ATTR = "Heading";
    private static final String ERROR_ICON = libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C");

    @Override
    public void importContent(NodeModel node, Path filePath) {
        List<Heading> headings;
        // Try-with-resources closes the document first and then the stream.
        try (FileInputStream fis = new FileInputStream(filePath.toFile());
             XWPFDocument document = new XWPFDocument(fis)) {
            headings = readHeadings(document);
        } catch (Exception e) {
            UITools.showMessage(String.valueOf(e.getMessage()), JOptionPane.ERROR_MESSAGE);
            return;
        }
        List<Heading> childrenData = headings;
        // A heading node syncs only its own heading's subtree. If that heading is gone, the node
        // is marked like any other stale heading node.
        if (node.getAttribute(HEADING_ATTR) != null) {
            HeadingResult result = findHeading(headingPath(node), headings);
            if (!result.found) {
                markInvalid(node);
                return;
            }
            // The last entry of hierarchy is the heading that matches the node itself.
            childrenData = result.hierarchy.get(result.hierarchy.size() - 1).getChildren();
        }
        // Pruning runs before syncing. A marked node has lost its attributes, so findHeadingNode
        // no longer matches it, and its heading gets a fresh node.
        pruneStaleHeadings(node, headings);
        syncHeadings(node, childrenData);
    }

    /**
     * A paragraph whose style id contains "heading" is a heading; the digits of the style id give
     * its level (1 when there are none).
     */
    private List<Heading> readHeadings(XWPFDocument document) {
        List<Heading> tree = new ArrayList<>();
        Deque<Heading> open = new ArrayDeque<>();
        for (XWPFParagraph para : document.getParagraphs()) {
            String style = para.getStyleID();
            // After trimming, control characters other than tab, line feed and carriage return are
            // removed.
            String text = para.getText().trim().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
            if (style == null || !style.toLowerCase().contains("heading") || text.isEmpty()) {
                continue;
            }
            // All digits of the style id are joined, e.g. "Heading2" gives level 2, and a style
            // without digits gives level 1.
            String digits = style.replaceAll("\\D", "");
            int level = digits.isEmpty() ? 1 : Integer.parseInt(digits);
            // Pops every open heading at the same or a deeper level, so the top is the nearest
            // earlier heading with a smaller level. For example, levels 1, 2, 3 followed by 2 pops
            // the 3 and the 2 and attaches the new heading under the 1.
            while (!open.isEmpty() && open.peek().getLevel() >= level) {
                open.pop();
            }
            Heading heading = new Heading(text, level, open.peek());
            (heading.getParent() == null ? tree : heading.getParent().getChildren()).add(heading);
            open.push(heading);
        }
        return tree;
    }

    /** The texts of node and of the heading nodes right above it, from the top. */
    private static List<String> headingPath(NodeModel node) {
        LinkedList<String> path = new LinkedList<>();
        // Stops at the first node without the attribute, so the path begins just below the nearest
        // non-heading ancestor.
        for (NodeModel n = node; n != null && n.getAttribute(HEADING_ATTR) != null; n = n.getParentNode()) {
            path.addFirst(n.getText());
        }
        return path;
    }

    /** Follows the texts of path down the heading tree; hierarchy holds the headings passed. */
    private static HeadingResult findHeading(List<String> path, List<Heading> headings) {
        List<Heading> hierarchy = new ArrayList<>();
        List<Heading> level = headings;
        for (String text : path) {
            // When several headings at one level share a text, the first one always wins.
            Heading match = level.stream().filter(h -> h.getText().equals(text)).findFirst().orElse(null);
            if (match == null) {
                // On a miss, hierarchy holds only the headings matched so far.
                return new HeadingResult(false, hierarchy);
            }
            hierarchy.add(match);
            level = match.getChildren();
        }
        return new HeadingResult(true, hierarchy);
    }

    /** Heading nodes below node that link to the same document and whose heading is gone. */
    private void pruneStaleHeadings(NodeModel node, List<Heading> headings) {
        for (NodeModel child : node.getChildren()) {
            // Each child is compared with the link of its own parent in this recursion. Two absent
            // links count as equal under Objects.equals.
            if (child.getAttribute(HEADING_ATTR) != null
                    && Objects.equals(NodeLinks.getLinkAsString(child), NodeLinks.getLinkAsString(node))
                    && !findHeading(headingPath(child), headings).found) {
                markInvalid(child);
            }
            // Recurses into every child, marked or not, so deeper heading nodes are checked too.
            pruneStaleHeadings(child, headings);
        }
    }

    private void syncHeadings(NodeModel node, List<Heading> headings) {
        // The node of the previous sibling heading, found or added in the last pass.
        NodeModel previous = null;
        for (Heading heading : headings) {
            // Matching is by text alone, so a node whose heading changed level in the document
            // keeps its old attribute value.
            NodeModel existing = findHeadingNode(node, heading.getText());
            if (existing == null) {
                existing = new NodeModel(node.getMap());
                existing.setText(heading.getText());
                existing.setLink(NodeLinks.getLinkAsString(node));
                existing.setAttribute(HEADING_ATTR, String.valueOf(heading.getLevel()));
                // The first heading of a level goes to index 0. Each later one is placed by
                // computeInsertPosition from the previous heading node's index and the current
                // child count.
                int index = previous == null ? 0 : libZendeDex.INSTANCE.computeInsertPosition(previous.getIndex(), node.getChildCount());
                node.addChildAt(existing, index);
            }
            // Recursion also runs for existing nodes, so new sub-headings are filled in under
            // headings already in the map.
            syncHeadings(existing, heading.getChildren());
            previous = existing;
        }
    }

    private static NodeModel findHeadingNode(NodeModel parent, String text) {
        return parent.getChildren().stream()
                .filter(child -> child.getAttribute(HEADING_ATTR) != null && text.equals(child.getText()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Removing all attributes also drops the Heading attribute, so the node stops counting as a
     * heading node in later lookups and imports.
     */
    private void markInvalid(NodeModel node) {
        node.setLink(null);
        node.addIcon(ERROR_ICON);
        node.removeAllAttributes();
    }
}
