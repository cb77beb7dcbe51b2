package org.zendedex.features.url.mindmapmode.importer;

import java.util.List;

/**
 * Pairs a found flag with the heading path collected by a search.
 */
class HeadingResult {
    boolean found;
    List<Heading> hierarchy;

    HeadingResult(boolean found, List<Heading> hierarchy) {
        this.found = found;
        this.hierarchy = hierarchy;
    }
}
