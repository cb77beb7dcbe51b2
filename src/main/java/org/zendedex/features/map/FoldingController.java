/*
 * Folds a subtree depth first; only nodes with children are set folded and recursed into, so
 * leaves are never marked folded.
 */
package org.zendedex.features.map;

import java.awt.event.ActionEvent;

public class FoldingController {

    public static class FoldAllAction {
        /** Folds node and every node below it that has children. */
        public void actionPerformed(ActionEvent e, NodeModel node) {
            if (node.getChildCount() > 0) {
                node.setFolded(true);
                node.getChildren().forEach(child -> actionPerformed(e, child));
            }
        }
    }
}
