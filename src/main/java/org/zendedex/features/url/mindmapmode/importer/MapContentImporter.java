package org.zendedex.features.url.mindmapmode.importer;

import java.nio.file.Path;

import org.zendedex.core.libZendeDex;
import org.zendedex.features.map.NodeModel;

public interface MapContentImporter {

    public void importContent(NodeModel node, Path path);

    /**
     * Chooses the comment importer by type. Any other type yields null, which callers must handle.
     */
    public static MapContentImporter getImporter(String type) {

        if (libZendeDex.INSTANCE.getDocExtension().equals(type) || libZendeDex.INSTANCE.getDocxExtension().equals(type)) {
            return new WordCommentImporter();
        } else if (libZendeDex.INSTANCE.getPdfExtension().equals(type)) {
            return new PdfCommentImporter();
        } else {
            return null;
        }
    }


}
