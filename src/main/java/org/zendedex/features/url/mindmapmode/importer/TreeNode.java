package org.zendedex.features.url.mindmapmode.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of an in-memory outline tree. The parent is fixed at construction and children are added
 * later through addChild, so the tree is built top-down.
 */
class TreeNode {

    private final String text;
    private final int pageIndex;
    private final float textPosition;
    private final TreeNode parent;
    private final List<TreeNode> children;


    public TreeNode(String text, int pageIndex, float textPosition, TreeNode parent) {
        this.text = text;
        this.pageIndex = pageIndex;
        this.textPosition = textPosition;
        this.parent = parent;
        this.children = new ArrayList<TreeNode>();
    }

    public String getTitle() {
        return text;
    }

    public int getPageNumber() {
        return pageIndex;
    }

    public float getTop() {
        return textPosition;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
