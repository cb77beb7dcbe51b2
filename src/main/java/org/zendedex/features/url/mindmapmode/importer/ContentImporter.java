/*
 * Declares how file content is imported beneath a map node and maps a file-extension string to an
 * importer. getImporter returns a WordImporter, ExcelImporter, PdfImporter or PptImporter, and
 * returns null for any other type. Each call builds a new importer instance.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.nio.file.Path;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.map.NodeModel;

public interface ContentImporter {

    /**
     * As an interface field this is implicitly public static final. It is looked up once, when the
     * interface is first initialized. ExcelImporter shows it as its warning text.
     */
    String importerTitle = TextUtils.getText("ni");

    public void importContent(NodeModel node, Path path);

    /**
     * Matches with equals against each extension getter's string. The check is exact and
     * case-sensitive, and callers must handle the null result for unknown types.
     */
    public static ContentImporter getImporter(String type) {

        if (libZendeDex.INSTANCE.getDocExtension().equals(type) || libZendeDex.INSTANCE.getDocxExtension().equals(type)) {
            return new WordImporter();
        } else if (libZendeDex.INSTANCE.getXlsxExtension().equals(type) || libZendeDex.INSTANCE.getXlsExtension().equals(type)) {
            return new ExcelImporter();
        } else if (libZendeDex.INSTANCE.getPdfExtension().equals(type)) {
            return new PdfImporter();
        } else if (libZendeDex.INSTANCE.getPptxExtension().equals(type) || libZendeDex.INSTANCE.getPptExtension().equals(type)) {
            return new PptImporter();
        } else {
            return null;
        }
    }
}
