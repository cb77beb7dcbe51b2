/*
 * Holds one node's data and its place in the tree. Children and icons are handed out read-only, so
 * they change only through addChildAt, addIcon and removeIcon, while attributes are edited through
 * the live list in NodeAttributeTableModel. A link is stored as written and resolved only when
 * read, through NodeLinks.
 */
package org.zendedex.features.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zendedex.features.attribute.Attribute;
import org.zendedex.features.attribute.NodeAttributeTableModel;
import org.zendedex.features.icon.UIIcon;
import org.zendedex.features.link.NodeLinks;

/**
 * A node of a map: its text, link, attributes, icons, folded state and place in the tree.
 */
public class NodeModel {
    private final MapModel map;
    private final String id;
    private final List<NodeModel> children = new ArrayList<>();
    private final List<UIIcon> icons = new ArrayList<>();
    private final NodeAttributeTableModel attributes = new NodeAttributeTableModel();
    private NodeModel parent;
    private String text = "";
    private String link;
    private boolean folded;

    public NodeModel(MapModel map) {
        this.map = map;
        // The id comes from the map's counter at construction and never changes afterwards.
        this.id = map.createID();
    }

    public MapModel getMap() {
        return map;
    }

    public String getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The link as it is stored: a relative URI, an absolute path, "#id" or another URI. */
    public String getLinkText() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** The linked file's path, a relative link resolved against the map file's folder. */
    public String getLink() {
        Object[] nodeLink = NodeLinks.getNodeLink(this);
        // Returns the resolved path rather than the stored text; for "#id" and other-scheme links
        // it is the text itself.
        return nodeLink == null ? null : nodeLink[0].toString();
    }

    public List<NodeModel> getChildren() {
        // A read-only view of the live list, so it shows later changes; iterating it while
        // children are being added throws ConcurrentModificationException.
        return Collections.unmodifiableList(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public NodeModel getChildAt(int index) {
        return children.get(index);
    }

    /**
     * A node that already has a parent stays listed under the old parent too; an index outside
     * 0..size throws IndexOutOfBoundsException.
     */
    public void addChildAt(NodeModel child, int index) {
        child.parent = this;
        children.add(index, child);
    }

    public NodeModel getParentNode() {
        return parent;
    }

    /** The position among the parent's children, -1 without a parent. */
    public int getIndex() {
        // NodeModel does not override equals, so indexOf finds this exact object.
        return parent == null ? -1 : parent.children.indexOf(this);
    }

    public boolean isRoot() {
        // True only for the node the map made as its root, even when another node has no parent.
        return map.getRootNode() == this;
    }

    public NodeAttributeTableModel getAttributeTableModel() {
        return attributes;
    }

    public Object getAttribute(String name) {
        for (Attribute attribute : attributes.getAttributes()) {
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    /** Sets the value of the attribute name, adding the attribute when the node lacks it. */
    public void setAttribute(String name, Object value) {
        List<Attribute> list = attributes.getAttributes();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(name)) {
                // The pair is replaced in place, so the attribute keeps its position; only the
                // first attribute with that name is changed.
                list.set(i, new Attribute(name, value));
                return;
            }
        }
        list.add(new Attribute(name, value));
    }

    public void removeAllAttributes() {
        attributes.getAttributes().clear();
    }

    public List<UIIcon> getIcons() {
        return Collections.unmodifiableList(icons);
    }

    public void addIcon(String name) {
        // The UIIcon comes from the map's registry, so one name always gives the same shared
        // object; adding the same name twice lists it twice.
        icons.add(map.getIconRegistry().getIcon(name));
    }

    public boolean hasIcon(String name) {
        return icons.stream().anyMatch(icon -> icon.getName().equals(name));
    }

    public void removeIcon(int index) {
        icons.remove(index);
    }

    public boolean isFolded() {
        return folded;
    }

    public void setFolded(boolean folded) {
        this.folded = folded;
    }
}
