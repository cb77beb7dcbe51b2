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
    public String gx1() {
        return "xlsx";
    }

    /** The workbook suffix opened as HSSF. */
    public String gx2() {
        return "xls";
    }

    public String gd1() {
        return "docx";
    }

    public String gd2() {
        return "doc";
    }

    public String gp1() {
        return getPdfExtension();
    }

    public String getPdfExtension() {
        return "pdf";
    }

    public String gp2() {
        return "pptx";
    }

    public String gp3() {
        return "ppt";
    }

    /** The attribute that keeps a PDF comment's id. */
    public String gc() {
        return "commentID";
    }

    /**
     * The position after the child at index, or the end (size) when index is -1.
     */
    public int fp(int index, int size) {
        return index == -1 ? size : index + 1;
    }

    public int computeInsertPosition(int index, int size) {
        return fp(index, size);
    }
}
