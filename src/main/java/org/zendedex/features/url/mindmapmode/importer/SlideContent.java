/*
 * Holds the text shapes read from one slide, keyed by their 1-based shape index.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.util.Map;
import java.util.TreeMap;

class SlideContent {
    private final int slideNumber;
    /**
     * The TreeMap keeps indices ascending, and putting an existing index replaces its text.
     */
    private final Map<Integer, String> texts = new TreeMap<>();

    public SlideContent(int slideNumber) {
        this.slideNumber = slideNumber;
    }

    public void putText(int index, String text) {
        texts.put(index, text);
    }

    public int getSlideNumber() {
        return slideNumber;
    }

    /**
     * Returns the live map, which addMissingNodes iterates in index order.
     */
    public Map<Integer, String> getTexts() {
        return texts;
    }
}
