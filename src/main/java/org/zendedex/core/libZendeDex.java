/*
 * Holds one shared instance that hands out fixed names: the file suffixes the importers match on,
 * the attribute that keeps a PDF comment's id, strings passed through ds unchanged, and the rule
 * for where a new child goes after a sibling. The private constructor means INSTANCE is the only
 * object of this class.
 */
package org.zendedex.core;

/**
 * The program's shared names: hidden strings, the file suffixes each importer handles, and the
 * insert position rule used by the importers.
 */
public final class libZendeDex {
    public static final libZendeDex INSTANCE = new libZendeDex();

    private libZendeDex() {
    }

    /**
     * Hidden strings are kept as they are written, so a name is the same text wherever it is used.
     */
    public String ds(String text) {
        return text;
    }

    public String decryptString(String text) {
        return ds(text);
    }

    /** The workbook suffix opened as XSSF. */
    public String getXlsxExtension() {
        return "xlsx";
    }

    /** The workbook suffix opened as HSSF. */
    public String getXlsExtension() {
        return "xls";
    }

    public String getDocxExtension() {
        return "docx";
    }

    public String getDocExtension() {
        return "doc";
    }

    public String getPdfExtension() {
        return "pdf";
    }

    public String getPptxExtension() {
        return "pptx";
    }

    public String getPptExtension() {
        return "ppt";
    }

    /** The attribute that keeps a PDF comment's id. */
    public String getCommentIdAttribute() {
        return "commentID";
    }

    /**
     * The position after the child at index, or the end (size) when index is -1.
     */
    public int computeInsertPosition(int index, int size) {
        // For example, index 2 gives 3, and index -1 with size 5 gives 5.
        return index == -1 ? size : index + 1;
    }
}
