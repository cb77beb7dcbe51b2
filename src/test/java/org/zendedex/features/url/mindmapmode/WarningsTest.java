/*
 * Checks the refusals the actions show before importing: no link, a missing file, an unsupported
 * target, and folder import on an unsaved map. Expected messages are looked up through TextUtils
 * by key, so the assertions follow the text resources rather than fixed wording. Driver answers
 * each warning with Cancel, since no answer is queued.
 */
package org.zendedex.features.url.mindmapmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.Action;

import org.junit.jupiter.api.Test;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.map.NodeModel;
import org.zendedex.main.Main;

/**
 * The warnings each action checks for before it imports.
 */
class WarningsTest extends MapTest {

    @Test
    void noLinkIsRefusedByEveryAction() throws Exception {
        NodeModel plain = linked(null);
        // Four messages are expected, one per action that ImportActions.create returns, each the
        // same no-link text.
        for (Action action : ImportActions.create()) {
            Driver.run(action, plain);
        }
        assertEquals(List.of(text("ni"), text("ni"), text("ni"), text("ni")), Driver.messages);
    }

    @Test
    void missingFileClearsTheLinkOfTheNodeAndOfItsDeadChildren() throws Exception {
        // gone.pdf is never created, so the content import finds the file missing.
        NodeModel gone = linked("gone.pdf");
        gone.setAttribute(PAGE, "1");
        NodeModel child = new NodeModel(root.getMap());
        child.setLink("gone.pdf");
        gone.addChildAt(child, 0);
        Driver.run(new ImportContentAction(), gone);
        assertEquals(List.of(text("iv")), Driver.messages);
        // The child that links to the same missing file is cleared too, and the parent's PAGE
        // attribute goes with its link.
        for (NodeModel node : List.of(gone, child)) {
            assertNull(node.getLink());
            assertTrue(node.hasIcon(ERROR_ICON));
        }
        assertNull(gone.getAttribute(PAGE));
    }

    @Test
    void unsupportedLinksAreRefused() throws Exception {
        // notes.txt exists, so the refusal concerns its type rather than a missing file; the web
        // address is refused for comments, and a plain file for folder import.
        assertTrue(new File(dir, "notes.txt").createNewFile());
        Driver.run(new ImportContentAction(), linked("notes.txt"));
        Driver.run(new ImportCommentsAction(), linked("https://example.org/a.pdf"));
        Driver.run(new ImportFolderAction(), linked("notes.txt"));
        assertEquals(List.of(text("an"), text("an"), text("an")), Driver.messages);
    }

    @Test
    void folderImportWantsASavedMap() throws Exception {
        // A map with no file has no folder to import; Main.start switches the program to it, and
        // the action must warn and add nothing.
        MapModel unsaved = new MapModel(null);
        Main.start(unsaved);
        Driver.run(new ImportFolderAction(), unsaved.getRootNode());
        assertEquals(List.of(text("saveBefore")), Driver.messages);
        assertEquals(0, unsaved.getRootNode().getChildCount());
    }

    private static String text(String key) {
        return TextUtils.getText(key);
    }
}
