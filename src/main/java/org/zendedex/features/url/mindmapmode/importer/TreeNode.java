/*
 * A mutable outline node that holds a title, a page number and a vertical top position, plus a
 * link to its parent and a growable list of children in insertion order.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.util.ArrayList;
import java.util.List;

class TreeNode {

    private final String title;
    private final int pageNumber;
    private final float top;
    private final TreeNode parent;
    private final List<TreeNode> children;


    /**
     * The parent is only stored. The constructor does not add this node to the parent's children,
     * so callers must also call addChild on the parent.
     */
    public TreeNode(String title, int pageNumber, float top, TreeNode parent) {
        this.title = title;
        this.pageNumber = pageNumber;
        this.top = top;
        this.parent = parent;
        this.children = new ArrayList<TreeNode>();
    }

    public String getTitle() {
        return title;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public float getTop() {
        return top;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Returns the internal list itself, so any change made through it changes this node's
     * children.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
