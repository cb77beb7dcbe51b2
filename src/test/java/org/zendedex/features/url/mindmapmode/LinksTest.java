/*
 * Checks how NodeLinks classifies a node's link and resolves relative ones, how UrlManager turns a
 * path into a link and back, and the insert index helper. Nodes come from MapTest.linked, so
 * relative links resolve against the temporary folder holding map.mm.
 */
package org.zendedex.features.url.mindmapmode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.zendedex.core.libZendeDex;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.url.UrlManager;

/**
 * Link types and their resolution against the map file's folder, and the insert positions.
 */
class LinksTest extends MapTest {

    @Test
    void linkTypes() {
        String absolute = new File(dir, "a.pdf").getPath();
        // A bare name resolves to an absolute path in the map folder but keeps the RELATIVE type;
        // an absolute path and a file URI both give the same path as ABSOLUTE; a # link is an ID;
        // any other scheme is OTHER.
        assertArrayEquals(new Object[]{absolute, "RELATIVE"}, NodeLinks.getNodeLink(linked("a.pdf")));
        assertArrayEquals(new Object[]{absolute, "ABSOLUTE"}, NodeLinks.getNodeLink(linked(absolute)));
        assertArrayEquals(new Object[]{absolute, "ABSOLUTE"}, NodeLinks.getNodeLink(linked(new File(absolute).toURI().toString())));
        assertArrayEquals(new Object[]{"#ID_1", "ID"}, NodeLinks.getNodeLink(linked("#ID_1")));
        assertArrayEquals(new Object[]{"mailto:a@b.c", "OTHER"}, NodeLinks.getNodeLink(linked("mailto:a@b.c")));
    }

    @Test
    void relativeLinksRoundTripThroughTheMapFolder() {
        File file = new File(dir, "sub/my file.pdf");
        String base = dir.toURI().toString();
        // true makes the link relative to base and escaped as a URI, so the space becomes %20;
        // false keeps the absolute path unchanged.
        String link = new UrlManager().convertToUriString(file.getPath(), base, true);
        assertEquals("sub/my%20file.pdf", link);
        assertEquals(file.getPath(), linked(link).getLink());
        assertEquals(file.getPath(), new UrlManager().convertToUriString(file.getPath(), base, false));
    }

    @Test
    void insertPositionIsAfterTheGivenChildOrAtTheEnd() {
        // After child 2 of 5 the position is 3; -1 means no child was given, so it appends at 5,
        // the count.
        assertEquals(3, libZendeDex.INSTANCE.computeInsertPosition(2, 5));
        assertEquals(5, libZendeDex.INSTANCE.computeInsertPosition(-1, 5));
    }
}
