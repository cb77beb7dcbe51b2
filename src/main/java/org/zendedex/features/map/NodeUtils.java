/*
 * Checks the file links in a subtree against the file system and strips every link whose target is
 * gone.
 */
package org.zendedex.features.map;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import org.zendedex.core.libZendeDex;
import org.zendedex.features.link.NodeLinks;

public final class NodeUtils {
    private NodeUtils() {
    }

    /**
     * Every node below node whose file link points to nothing loses its link and attributes and
     * gets the error icon.
     */
    public static void checkChildrenIterative(NodeModel node) {
        // An explicit stack replaces recursion, so deep trees do not exhaust the call stack; the
        // starting node itself is not checked.
        Deque<NodeModel> pending = new ArrayDeque<>(node.getChildren());
        while (!pending.isEmpty()) {
            NodeModel child = pending.pop();
            Object[] nodeLink = NodeLinks.getNodeLink(child);
            // ID and OTHER links are skipped; a relative link is tested after it is resolved
            // against the map file's folder.
            if (nodeLink != null && ("RELATIVE".equals(nodeLink[1]) || "ABSOLUTE".equals(nodeLink[1]))
                    && !Files.exists(Paths.get(nodeLink[0].toString()))) {
                child.setLink(null);
                // The icon name goes through ds, which returns it unchanged.
                child.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
                child.removeAllAttributes();
            }
            pending.addAll(child.getChildren());
        }
    }
}
