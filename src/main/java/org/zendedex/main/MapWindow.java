/*
 * Shows the current map as a JTree beside an outline panel, with a menu of import actions. The
 * tree is a snapshot: rebuild makes a fresh DefaultMutableTreeNode for each NodeModel whenever the
 * map controller reports a change. Tree selection and expanding or collapsing write back to the
 * controller's selection and the nodes' folded flags. The selection's view callback moves the tree
 * selection to a node chosen elsewhere.
 */
package org.zendedex.main;

import java.util.Collections;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.zendedex.core.util.TextUtils;
import org.zendedex.features.map.IMapChangeListener;
import org.zendedex.features.map.MapChangeEvent;
import org.zendedex.features.map.MapController;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.url.mindmapmode.ImportActions;
import org.zendedex.view.swing.map.overview.OutlinePanel;

/**
 * The main window: the map as a tree, the import menu and the outline panel.
 */
public class MapWindow extends JFrame implements IMapChangeListener {
    private static final long serialVersionUID = 1L;
    private final Controller controller;
    private final JTree tree = new JTree();

    public MapWindow(Controller controller) {
        // The title is the root's text at construction and is not updated here afterwards.
        super(controller.getMap().getRootNode().getText());
        this.controller = controller;
        MapController mapController = controller.getModeController().getMapController();
        MapModel map = controller.getMap();

        JMenu menu = new JMenu(TextUtils.getText("importMenu"));
        for (Action action : ImportActions.create()) {
            JMenuItem item = menu.add(String.valueOf(action.getValue(Action.NAME)));
            // Every item fires a map change after its action, even when the action only showed a
            // warning, so the tree is always rebuilt.
            item.addActionListener(e -> {
                action.actionPerformed(e);
                mapController.fireMapChanged(map);
            });
        }
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        OutlinePanel outline = new OutlinePanel(controller.getModeController());
        outline.loadFromOutline(map.getOutline());
        // Each change in the outline panel copies its current items back into the map's outline.
        outline.setOnDataChangedCallback(() -> map.getOutline().setItems(outline.getCurrentItems()));

        // Runs before the listeners are registered, so the first expansion and selection do not
        // write folded flags or the selection back.
        rebuild();
        tree.setCellRenderer(new NodeRenderer());
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(e -> {
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                controller.getSelection().select(nodeOf(path.getLastPathComponent()));
            }
        });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent e) {
                // Expanding and collapsing set the node's folded flag, which expand reads on the
                // next rebuild.
                nodeOf(e.getPath().getLastPathComponent()).setFolded(false);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent e) {
                nodeOf(e.getPath().getLastPathComponent()).setFolded(true);
            }
        });
        controller.getSelection().setView(this::show);
        mapController.addMapChangeListener(this);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), outline.getPanel());
        // The divider starts 500 pixels from the left of the 900-pixel-wide window.
        split.setDividerLocation(500);
        add(split);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 600);
    }

    @Override
    public void mapChanged(MapChangeEvent event) {
        rebuild();
    }

    /** Builds the tree anew from the map, keeping folded nodes collapsed and the selection. */
    private void rebuild() {
        DefaultMutableTreeNode root = build(controller.getMap().getRootNode());
        // A new model drops the old expansion and selection state, which is then restored from the
        // folded flags and the controller's selection.
        tree.setModel(new DefaultTreeModel(root));
        expand(root);
        show(controller.getSelection().getSelected());
    }

    private DefaultMutableTreeNode build(NodeModel node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
        node.getChildren().forEach(child -> treeNode.add(build(child)));
        return treeNode;
    }

    private void expand(DefaultMutableTreeNode treeNode) {
        TreePath path = new TreePath(treeNode.getPath());
        // A folded node is collapsed and its subtree is skipped, so a folded node stays closed
        // even under opened ancestors. Leaves are neither expanded nor collapsed.
        if (nodeOf(treeNode).isFolded()) {
            tree.collapsePath(path);
        } else if (treeNode.getChildCount() > 0) {
            tree.expandPath(path);
            Collections.list(treeNode.children()).forEach(child -> expand((DefaultMutableTreeNode) child));
        }
    }

    /** Selects node in the tree, unfolding the nodes above it. */
    private void show(NodeModel node) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // Nodes are compared by identity in breadth-first order, and a node not in the current
        // tree selects nothing.
        Collections.list(root.breadthFirstEnumeration()).stream()
                .filter(treeNode -> nodeOf(treeNode) == node)
                .findFirst()
                .ifPresent(treeNode -> {
                    TreePath path = new TreePath(((DefaultMutableTreeNode) treeNode).getPath());
                    tree.setSelectionPath(path);
                    // Selecting and scrolling open the path's ancestors, and the expansion
                    // listener then clears their folded flags.
                    tree.scrollPathToVisible(path);
                });
    }

    private static NodeModel nodeOf(Object treeNode) {
        return (NodeModel) ((DefaultMutableTreeNode) treeNode).getUserObject();
    }

    /** Shows a node as its text, its icons by name and its attributes as name=value. */
    private static class NodeRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets colours and icon for the selection state, and only the text
            // is replaced afterwards. For example, a node "Intro" with attribute Heading=1 shows
            // as "Intro  {Heading=1}".
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            NodeModel node = nodeOf(value);
            StringBuilder text = new StringBuilder(node.getText());
            if (!node.getIcons().isEmpty()) {
                text.append(node.getIcons().stream().map(icon -> icon.getName())
                        .collect(Collectors.joining(", ", "  [", "]")));
            }
            if (!node.getAttributeTableModel().getAttributes().isEmpty()) {
                text.append(node.getAttributeTableModel().getAttributes().stream()
                        .map(attribute -> attribute.getName() + "=" + attribute.getValue())
                        .collect(Collectors.joining(", ", "  {", "}")));
            }
            setText(text.toString());
            return this;
        }
    }
}
