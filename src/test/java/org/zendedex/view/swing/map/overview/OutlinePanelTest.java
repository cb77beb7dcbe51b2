/*
 * Checks that an outline panel built from a map's outline gives back the same type and value pairs
 * that were stored, in order, without any text it adds for display. The items are set on a map
 * with no file, started through Main.start, and the panel's current items are read back as
 * type:value strings.
 */
package org.zendedex.view.swing.map.overview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.outline.MapOutline;
import org.zendedex.main.Main;

class OutlinePanelTest {

    @Test
    void theMapsItemsLoadAndComeBackWithoutTheirDisplayPrefix() throws Exception {
        MapModel map = new MapModel(null);
        Controller controller = Main.start(map);
        map.getOutline().setItems(List.of(new MapOutline.OutlineItem("7046424A5E5647422532", "Author"),
                new MapOutline.OutlineItem("7851595644", "54112EBB36B9DBFA1AE2D2")));
        List<String> items = new ArrayList<>();
        // The panel is created and read on the event thread, as Swing components require;
        // invokeAndWait makes the list complete before the assertion runs.
        SwingUtilities.invokeAndWait(() -> {
            OutlinePanel panel = new OutlinePanel(controller.getModeController());
            panel.loadFromOutline(map.getOutline());
            panel.getCurrentItems().forEach(item -> items.add(item.getType() + ":" + item.getValue()));
        });
        assertEquals(List.of("7046424A5E5647422532:Author", "7851595644:54112EBB36B9DBFA1AE2D2"), items);
    }
}
