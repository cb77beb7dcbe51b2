/*
 * Builds the text written as a node's link from a file path.
 */
package org.zendedex.features.url;

import java.io.File;
import java.net.URI;

public class UrlManager {

    /**
     * The link text for path: when isRelative, a URI relative to base (with no base, the path's
     * own URI), else the absolute path.
     */
    public String convertToUriString(String path, String base, boolean isRelative) {
        File file = new File(path).getAbsoluteFile();
        if (!isRelative) {
            return file.getPath();
        }
        URI uri = file.toURI();
        // For example, base file:/m/ and path /m/docs/a.pdf give docs/a.pdf; a path outside the
        // base comes back as its full URI.
        return base == null ? uri.toString() : URI.create(base).relativize(uri).toString();
    }
}
