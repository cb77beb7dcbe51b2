/*
 * An immutable name and value pair in a node's attribute list; NodeModel changes a value by
 * replacing the whole pair.
 */
package org.zendedex.features.attribute;

public class Attribute {
    private final String name;
    private final Object value;

    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
