/*
 * Runs the content and comment imports end to end. Each test writes a document with Docs, links a
 * node under the map root to it by name, runs actions through Driver and inspects the child nodes
 * made. Running an action twice checks that a repeat import adds no duplicates. Rewriting the file
 * with Docs and importing again checks how nodes for removed parts are marked. The hex strings are
 * attribute and icon keys exactly as the code under test uses them.
 */
package org.zendedex.features.url.mindmapmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.zendedex.features.map.NodeModel;

/**
 * Each content and comment import, run through the actions on documents made here.
 */
class ImportersTest extends MapTest {

    @Test
    void workbookSheetsThenTableLinkThenRemovedSheet() throws Exception {
        // The sheets become children of the linked node in workbook order.
        File file = Docs.workbook(new File(dir, "book.xlsx"), "Sales", "Costs");
        NodeModel book = linked("book.xlsx");
        Driver.run(new ImportContentAction(), book);
        assertEquals(List.of("Sales", "Costs"), texts(book));

        NodeModel sales = book.getChildAt(0);
        // Queued before the run: the table dialog's first field gets the node text Q1 and the
        // second gets the range A1:B4.
        Driver.answer("Q1", "A1:B4");
        Driver.run(new LinkTableRangeAction(), sales);
        NodeModel table = sales.getChildAt(0);
        assertEquals("Q1", table.getText());
        assertEquals("A1:B4", table.getAttribute("4353585F52"));
        assertEquals("Sales", table.getAttribute(SHEET));
        assertEquals(file.getPath(), table.getLink());

        // The rewrite drops Sales and adds Plan. The reimport keeps the existing Sales and Costs
        // nodes and appends Plan; Sales gets the error icon and loses its link rather than being
        // deleted.
        Docs.workbook(file, "Costs", "Plan");
        Driver.run(new ImportContentAction(), book);
        assertEquals(List.of("Sales", "Costs", "Plan"), texts(book));
        assertTrue(sales.hasIcon(ERROR_ICON));
        assertNull(sales.getLink());

        // A workbook that can't be read is reported and changes no node.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 1000));
        Driver.run(new ImportContentAction(), book);
        assertTrue(Driver.messages.get(Driver.messages.size() - 1).startsWith("Error reading workbook"));
        // Plan, added by the earlier import, still has its link and no error icon, showing the
        // failed read marked nothing.
        assertEquals(file.getPath(), book.getChildAt(2).getLink());
        assertFalse(book.getChildAt(2).hasIcon(ERROR_ICON));
    }

    @Test
    void pdfBookmarksKeepTheirNestingAndImportOnce() throws Exception {
        Docs.pdf(new File(dir, "doc.pdf"));
        NodeModel doc = linked("doc.pdf");
        Driver.run(new ImportContentAction(), doc);
        // The second run checks that bookmarks already present aren't added again.
        Driver.run(new ImportContentAction(), doc);
        assertEquals(List.of("Chapter 1", "Chapter 2"), texts(doc));
        NodeModel chapter = doc.getChildAt(0);
        assertEquals(List.of("Section 1.1"), texts(chapter));
        // PAGE counts from 1; TOP is 792 - 700 = 92, the destination's distance from the top of
        // PDFBox's default page.
        assertEquals("1", chapter.getAttribute(PAGE));
        assertEquals("92", chapter.getAttribute(TOP));
        assertTrue(chapter.isFolded());
    }

    @Test
    void pdfCommentsGoUnderTheirBookmarks() throws Exception {
        File file = Docs.pdf(new File(dir, "doc.pdf"), "Check page one", "Check page two");
        NodeModel doc = linked("doc.pdf");
        Driver.run(new ImportContentAction(), doc);
        // Bookmarks are imported first so the comments have nodes to go under; the repeat run and
        // the run on Chapter 1 must add no duplicate.
        Driver.run(new ImportCommentsAction(), doc);
        Driver.run(new ImportCommentsAction(), doc);
        Driver.run(new ImportCommentsAction(), doc.getChildAt(0));
        // After all three runs, the PDF must not still be held open by this process.
        assertFalse(isOpen(file));
        NodeModel section = doc.getChildAt(0).getChildAt(0);
        // Page one's note, 572 from the top, lies below Section 1.1 at 392, so it lands under the
        // section; page two's note goes under Chapter 2.
        assertEquals(List.of("Check page one"), texts(section));
        assertEquals(List.of("Check page two"), texts(doc.getChildAt(1)));
        NodeModel comment = section.getChildAt(0);
        // The comment ID comes from the annotation name, and the type from the annotation's Text
        // subtype.
        assertEquals("note0", comment.getAttribute("commentID"));
        assertEquals("Text", comment.getAttribute("type"));
        assertEquals("572", comment.getAttribute(TOP));
    }

    @Test
    void pdfCommentsOfADamagedPageAreReportedAndChangeNothing() throws Exception {
        Docs.damagedPdf(new File(dir, "bad.pdf"));
        NodeModel bad = linked("bad.pdf");
        Driver.run(new ImportCommentsAction(), bad);
        // Exactly one message, the read error, and no child node made.
        assertEquals(1, Driver.messages.size());
        assertTrue(Driver.messages.get(0).startsWith("Error reading PDF annotations"));
        assertEquals(0, bad.getChildCount());
    }

    @Test
    void slidesInTheEnteredRange() throws Exception {
        Docs.slideshow(new File(dir, "talk.pptx"), "Hello", "World", "Later");
        NodeModel talk = linked("talk.pptx");
        // Each run asks for a slide range, so each needs its own answer; 1-2 takes the first two
        // of three slides, and the second run adds nothing.
        Driver.answer("1-2");
        Driver.run(new ImportContentAction(), talk);
        Driver.answer("1-2");
        Driver.run(new ImportContentAction(), talk);
        assertEquals(List.of("625E5F5C52141", "625E5F5C52142"), texts(talk));
        assertEquals(List.of("World"), texts(talk.getChildAt(1)));
        // The text node of the second slide carries 2 under this attribute.
        assertEquals("2", talk.getChildAt(1).getChildAt(0).getAttribute("425E5F5C52"));
    }

    @Test
    void wordHeadingsImportOnceMarkDeletedOnesAndTakeComments() throws Exception {
        File file = Docs.word(new File(dir, "spec.docx"),
                "Heading1:Intro", "Heading2:Scope", ":body", "Heading1:Plan#Ann#Add dates");
        NodeModel spec = linked("spec.docx");
        Driver.run(new ImportContentAction(), spec);
        Driver.run(new ImportContentAction(), spec);
        // Only heading-styled paragraphs become nodes: the body paragraph is skipped, Scope nests
        // under Intro as a level-2 heading, and two runs still give one node each.
        assertEquals(List.of("Intro", "Plan"), texts(spec));
        assertEquals(List.of("Scope"), texts(spec.getChildAt(0)));
        assertEquals("2", spec.getChildAt(0).getChildAt(0).getAttribute("Heading"));

        // Scope is left out of the rewritten file; its node stays but loses its Heading attribute
        // and link and gets the error icon.
        Docs.word(file, "Heading1:Intro", ":body", "Heading1:Plan#Ann#Add dates");
        Driver.run(new ImportContentAction(), spec);
        NodeModel scope = spec.getChildAt(0).getChildAt(0);
        assertNull(scope.getAttribute("Heading"));
        assertNull(scope.getLink());
        assertTrue(scope.hasIcon(ERROR_ICON));

        // The comment on the Plan heading becomes a child of that heading's node, with its author
        // as an attribute.
        Driver.run(new ImportCommentsAction(), spec);
        NodeModel plan = spec.getChildAt(1);
        assertEquals(List.of("Add dates"), texts(plan));
        assertEquals("Ann", plan.getChildAt(0).getAttribute("Author"));
    }

    @Test
    void wordCommentsImportOnceAndMarkRemovedOnes() throws Exception {
        File file = Docs.word(new File(dir, "notes.docx"), ":Some text#Bob#Reword", ":More");
        NodeModel notes = linked("notes.docx");
        // With no headings in the file, the comment goes directly under the linked node; the
        // repeat run adds nothing.
        Driver.run(new ImportCommentsAction(), notes);
        Driver.run(new ImportCommentsAction(), notes);
        assertEquals(List.of("Reword"), texts(notes));
        NodeModel comment = notes.getChildAt(0);
        assertEquals("Some text", comment.getAttribute("text"));
        assertTrue(comment.hasIcon("545F59525E19037074052A"));

        // The old comment is gone and a new one sits on the second paragraph: the old node stays,
        // trades its icon for the error icon and loses its author, while the new comment is
        // appended.
        Docs.word(file, ":Some text", ":More#Bob#Shorten");
        Driver.run(new ImportCommentsAction(), notes);
        assertEquals(List.of("Reword", "Shorten"), texts(notes));
        assertFalse(comment.hasIcon("545F59525E19037074052A"));
        assertTrue(comment.hasIcon(ERROR_ICON));
        assertNull(comment.getAttribute("Author"));
    }

    @Test
    void wordCommentOnALinkKeepsTheLinkText() throws Exception {
        // The commented text sits inside a hyperlink run, and the attribute must still hold that
        // text.
        Docs.word(new File(dir, "links.docx"), ":https://example.org#Ann#Check link");
        NodeModel links = linked("links.docx");
        Driver.run(new ImportCommentsAction(), links);
        assertEquals("https://example.org", links.getChildAt(0).getAttribute("text"));
    }

    /** Whether this process holds file open, as its descriptors in /proc show. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
        // needs a /proc file system, as on Linux; elsewhere Files.list throws.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd);
                } catch (IOException e) {
                    // An entry that can't be read, such as one closed in the meantime, maps to its
                    // own path, which never equals the file.
                    return fd;
                }
            }).anyMatch(file.toPath()::equals);
        }
    }
}
