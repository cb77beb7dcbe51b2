package org.zendedex.features.url.mindmapmode.importer;

import java.nio.file.Path;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.map.NodeModel;

/**
 * Imports a file's content into a map node. getImporter picks the implementation by comparing the
 * type string.
 */
public interface ContentImporter {

    String importerTitle = TextUtils.getText("ni");

    public void importContent(NodeModel node, Path path);

    /**
     * Returns null when the type matches none of the known values, so callers must check the
     * result before use.
     */
    public static ContentImporter getImporter(String type) {

        if (libZendeDex.INSTANCE.gd2().equals(type) || libZendeDex.INSTANCE.gd1().equals(type)) {
            return new WordImporter();
        } else if (libZendeDex.INSTANCE.gx1().equals(type) || libZendeDex.INSTANCE.gx2().equals(type)) {
            return new ExcelImporter();
        } else if (libZendeDex.INSTANCE.gp1().equals(type)) {
            return new PdfImporter();
        } else if (libZendeDex.INSTANCE.gp2().equals(type) || libZendeDex.INSTANCE.gp3().equals(type)) {
            return new PptImporter();
        } else {
            return null;
        }
    }
}
