/*
 * Turns a node's stored link text into a path and a type tag, which the import actions and the
 * dead link checks then switch on.
 */
package org.zendedex.features.link;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.zendedex.features.map.NodeModel;

public final class NodeLinks {
    private NodeLinks() {
    }

    /** The link text as stored on the node, or null. */
    public static String getLinkAsString(NodeModel node) {
        return node.getLinkText();
    }

    /**
     * Null for a node without a link, else {path, type}. A file link gives its file path: a
     * relative link (type RELATIVE) is resolved against the map file's folder, and an absolute
     * path or file URI has type ABSOLUTE. A link to a node ("#id") has type ID and any other
     * scheme type OTHER; both keep their text.
     */
    public static Object[] getNodeLink(NodeModel node) {
        String link = getLinkAsString(node);
        if (link == null) {
            return null;
        }
        if (link.startsWith("#")) {
            return new Object[]{link, "ID"};
        }
        // An absolute path is returned as written and never goes through URI parsing.
        if (new File(link).isAbsolute()) {
            return new Object[]{link, "ABSOLUTE"};
        }
        // URI.create throws IllegalArgumentException for text that is not a valid URI, and the
        // exception reaches the caller.
        URI uri = URI.create(link);
        if ("file".equals(uri.getScheme())) {
            return new Object[]{Paths.get(uri).toString(), "ABSOLUTE"};
        }
        if (uri.getScheme() != null) {
            return new Object[]{link, "OTHER"};
        }
        File mapFile = node.getMap().getFile();
        File folder = mapFile != null ? mapFile.getParentFile() : new File("");
        // For example, with the map at /m/map.mm the link "docs/a.pdf" resolves to /m/docs/a.pdf;
        // an unsaved map resolves the link against the working folder.
        return new Object[]{Paths.get(folder.getAbsoluteFile().toURI().resolve(uri)).toString(), "RELATIVE"};
    }
}
