/*
 * Builds small Office and PDF files with Apache POI and PDFBox for the import tests. Each static
 * method writes a fresh document to the given file, replacing anything already there, and returns
 * that same file so a call can sit inside a test's setup. Tests call a method again on the same
 * file to stand for a document edited after an import. The PDF outline is built through the
 * private bookmark helper, which nests an item under whatever node it is handed. No state is kept
 * between calls.
 */
package org.zendedex.features.url.mindmapmode;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFComments;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Writes the documents the tests import.
 */
public final class Docs {
    private Docs() {
    }

    /**
     * Writes an .xlsx workbook with one empty sheet per name, in the order given, so sheet order
     * in the file matches argument order; with no names, no sheet is created.
     */
    public static File workbook(File file, String... sheets) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            for (String sheet : sheets) {
                workbook.createSheet(sheet);
            }
            workbook.write(out);
        }
        return file;
    }

    /** Slides holding one text box each, with the given texts. */
    public static File slideshow(File file, String... texts) throws Exception {
        try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = new FileOutputStream(file)) {
            for (String text : texts) {
                // One slide per text, so slide n (counting from 1) holds the n-th text, the
                // numbering a slide range answer refers to.
                XSLFTextBox box = show.createSlide().createTextBox();
                box.setAnchor(new Rectangle(50, 50, 400, 60));
                box.setText(text);
            }
            show.write(out);
        }
        return file;
    }

    /**
     * Two pages. The bookmarks "Chapter 1" (with "Section 1.1" below it) and "Chapter 2" point to
     * the top of pages 1 and 2; each comment text given is put on its page, below the bookmark.
     */
    public static File pdf(File file, String... comments) throws Exception {
        // Only two pages are ever made; comment texts past the second are ignored because of the
        // index check below.
        try (PDDocument document = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                // Chapter bookmarks point 700 units above the page bottom; on PDFBox's default US
                // Letter page, 792 high, that is 92 from the top, the TOP value the tests expect.
                PDOutlineItem chapter = bookmark(outline, "Chapter " + (i + 1), page, 700);
                if (i == 0) {
                    // Section 1.1 is nested under chapter 1 at height 400, which is 392 from the
                    // top, so it lies between the chapter and a comment placed lower on the page.
                    bookmark(chapter, "Section 1.1", page, 400);
                }
                if (i < comments.length) {
                    PDAnnotationText note = new PDAnnotationText();
                    note.setContents(comments[i]);
                    // The annotation name is what the tests read back as the comment ID, e.g.
                    // note0 on the first page.
                    note.setAnnotationName("note" + i);
                    // PDRectangle takes lower-left x and y, then width and height, so the note
                    // spans y 200 to 220; its upper edge is 792 - 220 = 572 from the top, below
                    // both bookmarks of page one.
                    note.setRectangle(new PDRectangle(100, 200, 20, 20));
                    page.getAnnotations().add(note);
                }
            }
            // Attaching the outline to the catalog is what puts the bookmarks into the saved file;
            // items built but not attached would not be written.
            document.getDocumentCatalog().setDocumentOutline(outline);
            document.save(file);
        }
        return file;
    }

    /** One page whose annotation list holds a number where an annotation belongs. */
    public static File damagedPdf(File file) throws Exception {
        // Builds the annotation array by hand at the COS level, bypassing the typed annotation
        // API, so the page's Annots entry holds the integer 1 where an annotation dictionary
        // belongs; the file still saves, and the comment import is expected to report it.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            COSArray annotations = new COSArray();
            annotations.add(COSInteger.ONE);
            page.getCOSObject().setItem(COSName.ANNOTS, annotations);
            document.save(file);
        }
        return file;
    }

    /**
     * Appends an outline item that jumps to page with the view's top edge at top, in PDF units
     * from the page bottom; because addLast appends, siblings keep call order, and the returned
     * item can be passed back as parent to nest a child under it.
     */
    private static PDOutlineItem bookmark(PDOutlineNode parent, String title, PDPage page, int top) {
        PDPageXYZDestination destination = new PDPageXYZDestination();
        destination.setPage(page);
        destination.setTop(top);
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(destination);
        parent.addLast(item);
        return item;
    }

    /**
     * Paragraphs given as "style:text" ("Heading1:Intro", or ":plain text"); a text written as
     * "text#author#comment" gets that comment on it, and a text starting with "http" is written as a
     * hyperlink.
     */
    public static File word(File file, String... paragraphs) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
            XWPFComments comments = document.createComments();
            int id = 0;
            for (String paragraph : paragraphs) {
                // Limit 2 splits only at the first colon, so a text keeps its own colons, as in a
                // URL; every argument must contain a colon, otherwise index 1 doesn't exist and
                // the call throws.
                String[] styleAndText = paragraph.split(":", 2);
                // Exactly three #-parts make a commented paragraph; with one part the text is
                // written plainly, and with two parts only the first is written and no comment is
                // added.
                String[] parts = styleAndText[1].split("#");
                XWPFParagraph para = document.createParagraph();
                // An empty style, as in ":body", leaves the paragraph in the default style.
                if (!styleAndText[0].isEmpty()) {
                    para.setStyle(styleAndText[0]);
                }
                // The ID advances for every paragraph, with or without a comment, so IDs stay
                // unique but skip numbers: the fourth argument "Heading1:Plan#..." gets ID 3.
                BigInteger commentId = BigInteger.valueOf(id++);
                if (parts.length == 3) {
                    XWPFComment comment = comments.createComment(commentId);
                    comment.setAuthor(parts[1]);
                    comment.createParagraph().createRun().setText(parts[2]);
                    // The range start is added before the run and the end after it, so the comment
                    // covers exactly the run's text.
                    para.getCTP().addNewCommentRangeStart().setId(commentId);
                }
                (parts[0].startsWith("http") ? para.createHyperlinkRun(parts[0]) : para.createRun()).setText(parts[0]);
                if (parts.length == 3) {
                    para.getCTP().addNewCommentRangeEnd().setId(commentId);
                }
            }
            document.write(out);
        }
        return file;
    }
}
