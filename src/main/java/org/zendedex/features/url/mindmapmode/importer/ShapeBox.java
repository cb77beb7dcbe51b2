package org.zendedex.features.url.mindmapmode.importer;

/**
 * Immutable record of one shape's id, content, type, page, lower-left corner and size.
 */
record ShapeBox(String id, String content, String type, int pageNumber, int lowerLeftX, int lowerLeftY, float width, float height) {
}
