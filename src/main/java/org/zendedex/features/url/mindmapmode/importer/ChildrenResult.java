/*
 * Pairs a found flag with a list of TreeNode children in one value.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.util.List;

class ChildrenResult {
    boolean found;
    List<TreeNode> children;

    public ChildrenResult(boolean found, List<TreeNode> children) {
        this.found = found;
        this.children = children;
    }
}
