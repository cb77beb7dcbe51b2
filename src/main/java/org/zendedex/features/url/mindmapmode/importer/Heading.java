/*
 * Holds one node of the heading tree that WordImporter builds: its text, its numeric level and the
 * enclosing heading, with children added by the builder after construction.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * A heading of a Word document. The parent is the nearest heading of a lower level before it.
 */
class Heading {

    private final String text;
    private final int level;
    private final Heading parent;
    /**
     * This mutable list is returned as is by getChildren, so sub-headings are added to it
     * directly.
     */
    private final List<Heading> children = new ArrayList<>();

    Heading(String text, int level, Heading parent) {
        this.text = text;
        this.level = level;
        this.parent = parent;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    public Heading getParent() {
        return parent;
    }

    public List<Heading> getChildren() {
        return children;
    }
}
