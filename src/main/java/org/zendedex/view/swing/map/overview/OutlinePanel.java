/*
 * Builds a Swing side panel that groups the nodes of the current map by attribute value or by
 * icon, showing only the groups the user has picked. Node, map and map-switch events all restart
 * one non-repeating timer. When it fires, a SwingWorker rebuilds the two indexes off the event
 * thread, and its done() refreshes the value combo and re-populates each top-level tree entry from
 * those indexes, dropping entries that no longer match any node. The top-level entries are the
 * outline's saved items: loadFromOutline fills them, getCurrentItems reads them back, and adding
 * or removing one runs the change callback.
 */
package org.zendedex.view.swing.map.overview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.attribute.Attribute;
import org.zendedex.features.attribute.NodeAttributeTableModel;
import org.zendedex.features.icon.IconRegistry;
import org.zendedex.features.icon.IconUtils;
import org.zendedex.features.icon.UIIcon;
import org.zendedex.features.map.GotoNodeAction;
import org.zendedex.features.map.IMapChangeListener;
import org.zendedex.features.map.IMapSelectionListener;
import org.zendedex.features.map.INodeChangeListener;
import org.zendedex.features.map.MapChangeEvent;
import org.zendedex.features.map.MapController;
import org.zendedex.features.map.MapModel;
import org.zendedex.features.map.NodeChangeEvent;
import org.zendedex.features.map.NodeDeletionEvent;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.mode.ModeController;
import org.zendedex.features.outline.MapOutline;

/**
 * Panel for displaying and managing map outlines.
 *
 * Features:
 * - ComboBox for selecting attributes or icons
 * - Tree structure showing filtered items
 * - Auto-refresh on map changes (500ms debounce)
 * - Right-click to remove items
 * - Left-click on nodes to navigate
 */
public class OutlinePanel {
  /**
   * Each entry is passed through libZendeDex.INSTANCE.ds before use, and most results are then
   * looked up with TextUtils.getText; index 3 is the display prefix added to attribute entries.
   */
  private static final String[] ENCODED = encodedStrings();

  private final JPanel panel;
  private final JComboBox<ComboItem> typeCombo;
  private final JComboBox<String> valueCombo;
  /**
   * Root of the displayed tree. Level-1 children hold TreeItem entries; attribute entries have
   * value TreeItems with NodeRef leaves below them, and icon entries have NodeRef leaves directly.
   */
  private final DefaultMutableTreeNode rootNode;
  private final DefaultTreeModel treeModel;
  private final JTree tree;

  // Index for fast lookup: key -> value -> nodes. Written by buildIndex on worker threads and read
  // on the event thread, so each of them holds this panel's lock.
  private final Map<String, Map<String, Set<NodeModel>>> attributeIndex = new TreeMap<>(KEY_ORDER);
  /**
   * Maps an icon name to the set of nodes carrying that icon; a node appears once per name because
   * the values are sets.
   */
  private final Map<String, Set<NodeModel>> iconIndex = new TreeMap<>(KEY_ORDER);

  /**
   * Restarted on every change event, so a burst of edits causes only one index rebuild once events
   * stop.
   */
  private final Timer refreshTimer;
  /**
   * May be null. It runs after the user adds or removes an entry, and after refreshTree drops an
   * entry that no longer matches anything.
   */
  private Runnable changeCallback;

  /**
   * Null-safe ordering used for both index key sets and for sorting node leaves by text; null is
   * treated as "", so compare(null, "a") is "".compareTo("a"), which is negative. As a static
   * field it is set when the class loads, before the instance field initializers above use it.
   */
  private static final Comparator<String> KEY_ORDER = (s1, s2) -> {
    s1 = s1 == null ? "" : s1;
    s2 = s2 == null ? "" : s2;
    return s1.compareTo(s2);
  };

  /**
   * The order matters: refreshTimer is assigned before registerListeners, because every handler
   * callback calls refreshTimer.restart(). The first refresh is posted with invokeLater, so it
   * runs on the event thread after the constructor returns.
   */
  public OutlinePanel(ModeController modeController) {
    this.panel = new JPanel(new BorderLayout());
    this.panel.setMinimumSize(new Dimension(0, 0));

    // Each ComboItem's value is the type tag stored in TreeItem.type and compared in every branch
    // below; its label is the localized text the combo shows.
    this.typeCombo = new JComboBox<>(new ComboItem[]{
        new ComboItem(libZendeDex.INSTANCE.ds("7046424A5E5647422532"), TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[0]))),
        new ComboItem(libZendeDex.INSTANCE.ds("7851595644"), TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[1])))
    });
    this.valueCombo = new JComboBox<>();
    this.rootNode = new DefaultMutableTreeNode(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[2])));
    this.treeModel = new DefaultTreeModel(rootNode);
    this.tree = new JTree(treeModel);

    initLayout();
    initListeners();

    this.refreshTimer = new Timer(500, e -> rebuildAsync());
    refreshTimer.setRepeats(false);

    registerListeners(modeController);
    SwingUtilities.invokeLater(this::scheduleRefresh);
  }

  // ===================================================================================
  // PUBLIC API
  // ===================================================================================

  /**
   * Load outline items from the given outline
   */
  public void loadFromOutline(MapOutline outline) {
    // Replaces all top-level entries without running changeCallback. Unlike refreshTree, it keeps
    // an entry even when populateNode finds no nodes, so before the first index rebuild the loaded
    // entries show a count of 0.
    rootNode.removeAllChildren();

    if (outline != null) {
      for (MapOutline.OutlineItem item : outline.getItems()) {
        // Attribute entries store the localized prefix plus the name as their display value;
        // getCurrentItems and populateNode strip it again to get the plain name.
        String displayValue = libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(item.getType())
            ? TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[3])) + item.getValue()
            : item.getValue();

        TreeItem treeItem = new TreeItem(item.getType(), displayValue, 0);
        if (libZendeDex.INSTANCE.ds("7851595644").equals(item.getType())) {
          treeItem.setIcon(IconUtils.getIconForName(item.getValue()));
        }

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(treeItem);
        populateNode(node, treeItem);
        rootNode.add(node);
      }
    }

    // A full reload is needed because children were added directly to rootNode instead of through
    // the model.
    treeModel.reload();
    expandAll();
  }

  /**
   * Get current outline items
   */
  public List<MapOutline.OutlineItem> getCurrentItems() {
    // Rebuilds the persisted form from the level-1 entries in tree order. String.replace removes
    // the prefix text wherever it occurs in the value, and icon values go through the same call.
    List<MapOutline.OutlineItem> items = new ArrayList<>();
    for (int i = 0; i < rootNode.getChildCount(); i++) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
      // The cast holds because only TreeItem nodes are ever added directly under rootNode.
      TreeItem treeItem = (TreeItem) node.getUserObject();
      items.add(new MapOutline.OutlineItem(treeItem.getType(),
          treeItem.getValue().replace(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[3])), "")));
    }
    return items;
  }

  /**
   * Set callback to be called after outline changes
   */
  public void setOnDataChangedCallback(Runnable callback) {
    this.changeCallback = callback;
  }

  public JPanel getPanel() {
    return panel;
  }

  // ===================================================================================
  // INNER CLASSES
  // ===================================================================================

  public static class TreeItem {
    /**
     * Holds a type tag, a display value and a match count. The icon is set only for icon entries,
     * and it changes what toString returns.
     */
    String type, value;
    Icon icon;
    int count;
    public TreeItem(String type, String value, int count) {
      this.type = type;
      this.value = value;
      this.count = count;
    }

    public String getType() {
      return type;
    }

    public String getValue() {
      return value;
    }

    public int getCount() {
      return count;
    }

    public void setCount(int i) {
      this.count = i;
    }

    public void setIcon(Icon img) {
      this.icon = img;
    }
    /**
     * For value "x" and count 3, the result is "x (3)" without an icon and "(3)" with one.
     */
    @Override
    public String toString() {
      return icon != null ? "("+count+")" : value + " (" + count + ")";
    }
  }

  /**
   * toString returns the label, so the combo displays localized text while getValue yields the
   * type tag.
   */
  private static class ComboItem {
    private final String value;
    private final String label;

    public ComboItem(String value, String label) {
      this.value = value;
      this.label = label;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Wraps a map node as a tree leaf; its text, or "Untitled" when the text is null, is used by the
   * renderer for both the label and the tooltip.
   */
  private static class NodeRef {
    NodeModel node;

    NodeRef(NodeModel node) {
      this.node = node;
    }

    @Override
    public String toString() {
      return node.getText() != null ? node.getText() : "Untitled";
    }
  }

  // ===================================================================================
  // LAYOUT
  // ===================================================================================

  private void initLayout() {
    // Title panel with border
    JPanel titlePanel = new JPanel(new GridBagLayout());
    // The matte border draws only a 2-pixel top line, with the localized title placed on it.
    titlePanel.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createMatteBorder(2, 0, 0, 0, new Color(230, 230, 230)),
        TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[5])),
        TitledBorder.LEFT,
        TitledBorder.TOP));

    // The same constraints object is reused and changed between adds, so later components inherit
    // earlier settings. The value-row label gets weightx 0 from the button step, and valueCombo
    // spans columns 1 and 2 through gridwidth 2.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4, 6, 4, 6);
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.gridx = 0;
    gbc.gridy = 0;
    titlePanel.add(new JLabel(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[6]))), gbc);

    gbc.gridx = 1;
    gbc.weightx = 1.0;
    titlePanel.add(typeCombo, gbc);

    JButton addButton = new JButton(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[7])));
    addButton.setBackground(new Color(60, 131, 197));
    addButton.setForeground(Color.WHITE);
    addButton.setFocusPainted(false);
    addButton.addActionListener(e -> addSelectedItem());
    gbc.gridx = 2;
    gbc.weightx = 0;
    titlePanel.add(addButton, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    titlePanel.add(new JLabel(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[8]))), gbc);

    gbc.gridx = 1;
    gbc.gridwidth = 2;
    titlePanel.add(valueCombo, gbc);

    panel.add(titlePanel, BorderLayout.NORTH);

    // Tree with scrollbar
    tree.setCellRenderer(new OutlineCellRenderer());
    JScrollPane scrollPane = new JScrollPane(tree);
    scrollPane.setPreferredSize(new Dimension(300, 400));
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    // Repaints the tree whenever the viewport is resized, since the horizontal scroll bar is
    // disabled and rows must render at the new width.
    scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        tree.repaint();
      }
    });

    panel.add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * requireNonNull throws if no type is selected. An empty value combo yields null, and the method
   * then returns silently, as it does for duplicates. The entry is inserted only if populateNode
   * finds at least one node, so a value with no current matches is not added.
   */
  private void addSelectedItem() {
    ComboItem selectedType = (ComboItem) typeCombo.getSelectedItem();
    String type = Objects.requireNonNull(selectedType).getValue();
    String value = (String) valueCombo.getSelectedItem();

    if (value == null || itemExists(type, value)) {
      return;
    }

    String displayValue = libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(type)
        ? TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[3])) + value
        : value;

    TreeItem treeItem = new TreeItem(type, displayValue, 0);
    if (libZendeDex.INSTANCE.ds("7851595644").equals(type)) {
      treeItem.setIcon(IconUtils.getIconForName(value));
    }

    DefaultMutableTreeNode node = new DefaultMutableTreeNode(treeItem);
    if (populateNode(node, treeItem)) {
      // insertNodeInto fires the model event itself, so no reload is needed here.
      treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
      expandAll();
      if (changeCallback != null) {
        changeCallback.run();
      }
    }
  }

  // ===================================================================================
  // LISTENERS
  // ===================================================================================

  private void initListeners() {
    // Switching the type refills the value list from the indexes as they stand, without rebuilding
    // them.
    typeCombo.addActionListener(e -> refreshValueCombo());

    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // A click on empty space below or beside the rows gives no path.
        if (path == null) {
          return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

        // Only level-1 entries can be removed with a right-click; right-clicks on value rows or
        // node rows do nothing. A left-click navigates only from NodeRef leaves.
        if (SwingUtilities.isRightMouseButton(e) && node.getLevel() == 1) {
          treeModel.removeNodeFromParent(node);
          if (changeCallback != null) {
            changeCallback.run();
          }
        }
        else if (SwingUtilities.isLeftMouseButton(e) && node.getUserObject() instanceof NodeRef) {
          gotoItem((NodeRef) node.getUserObject());
        }
      }
    });
  }

  // ===================================================================================
  // DATA MANAGEMENT
  // ===================================================================================

  private synchronized void refreshValueCombo() {
    ComboItem selectedType = (ComboItem) typeCombo.getSelectedItem();
    String type = Objects.requireNonNull(selectedType).getValue();

    @SuppressWarnings("unchecked")
    DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) valueCombo.getModel();
    model.removeAllElements();

    // The renderer is chosen before the model is filled. If setIconRenderer cannot reach the map,
    // the combo keeps whatever renderer it had.
    if (libZendeDex.INSTANCE.ds("7851595644").equals(type)) {
      setIconRenderer();
    }
    else {
      valueCombo.setRenderer(new DefaultListCellRenderer());
    }

    if (libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(type)) {
      attributeIndex.keySet().forEach(model::addElement);
    }
    else {
      iconIndex.keySet().forEach(model::addElement);
    }
  }

  /**
   * Gets the icon registry through reflection on the current map, using a method name decoded by
   * ds. Any failure, such as no map, no such method or a wrong return type, leaves the renderer
   * unchanged. The registry is captured once, when the renderer is created.
   */
  private void setIconRenderer() {
    Object mapObj = currentMap();
    if (mapObj == null) {
      return;
    }

    try {
      Method getRegistry = mapObj.getClass().getMethod(libZendeDex.INSTANCE.ds("56574271545B5C642526071B041A4F"));
      IconRegistry registry = (IconRegistry) getRegistry.invoke(mapObj);

      valueCombo.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          // Names that match a registry icon show only the centered icon; other names keep their
          // plain text.
          if (value instanceof String) {
            UIIcon uiIcon = IconUtils.findUIIconByName((String) value, registry);
            if (uiIcon != null) {
              setIcon(uiIcon.getIcon());
              setText("");
              setHorizontalAlignment(CENTER);
            }
          }
          return this;
        }
      });
    }
    catch (Exception e) {
      // Ignore
    }
  }

  // ===================================================================================
  // REBUILD LOGIC
  // ===================================================================================

  private void rebuildAsync() {
    // Each timer firing creates a new worker. buildIndex runs on a worker thread under the panel
    // lock, and done() runs on the event thread, so the combo and tree are updated only from
    // there.
    SwingWorker<Void, Void> worker = new SwingWorker<>() {
      @Override
      protected Void doInBackground() {
        buildIndex();
        return null;
      }

      @Override
      protected void done() {
        refreshValueCombo();
        refreshTree();
        tree.repaint();
      }
    };
    worker.execute();
  }

  /**
   * With no map open, every entry is cleared without running changeCallback.
   */
  private void refreshTree() {
    if (currentMap() == null) {
      rootNode.removeAllChildren();
      treeModel.reload();
      return;
    }

    boolean hasChanges = false;
    // Iterates backwards because removeNodeFromParent shifts later siblings down. With entries [A,
    // B, C], removing C at index 2 still leaves B at index 1 for the next step.
    for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
      TreeItem item = (TreeItem) node.getUserObject();

      boolean hasData = populateNode(node, item);
      if (!hasData) {
        treeModel.removeNodeFromParent(node);
        hasChanges = true;
      }
    }

    // populateNode changed the children directly, so the subtree must be reloaded for the tree to
    // see the new value and node rows.
    treeModel.reload(rootNode);
    expandAll();
    if (hasChanges && changeCallback != null) {
      changeCallback.run();
    }
  }

  /**
   * Clears and rebuilds the parent's children from the indexes, and returns whether anything
   * matched. For attribute entries the count is the number of distinct values. For example, a →
   * {n1, n2} and b → {n3} give two value rows, with counts 2 and 1, and a parent count of 2. For
   * icon entries the count is the number of nodes. Any other tag yields 0 and false.
   */
  private synchronized boolean populateNode(DefaultMutableTreeNode parent, TreeItem item) {
    parent.removeAllChildren();
    int count = 0;

    if (libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(item.type)) {
      // The index is keyed by the plain attribute name, so the display prefix is removed first.
      String attrName = item.value.replace(TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[3])), "");
      Map<String, Set<NodeModel>> valueMap = attributeIndex.get(attrName);

      if (valueMap != null) {
        for (Map.Entry<String, Set<NodeModel>> entry : valueMap.entrySet()) {
          if (!entry.getValue().isEmpty()) {
            TreeItem valueItem = new TreeItem(libZendeDex.INSTANCE.ds(ENCODED[4]), entry.getKey(), entry.getValue().size());
            DefaultMutableTreeNode valueNode = new DefaultMutableTreeNode(valueItem);

            // Sets are HashSets with no stable order, so leaves are sorted by node text to keep
            // the display order stable across rebuilds.
            entry.getValue().stream()
                .sorted((n1, n2) -> KEY_ORDER.compare(n1.getText(), n2.getText()))
                .forEach(n -> valueNode.add(new DefaultMutableTreeNode(new NodeRef(n))));
            parent.add(valueNode);
            count++;
          }
        }
      }
    }
    else if (libZendeDex.INSTANCE.ds("7851595644").equals(item.type)) {
      // Icon entries carry no prefix, so the stored value is the index key itself.
      Set<NodeModel> nodes = iconIndex.get(item.value);
      if (nodes != null && !nodes.isEmpty()) {
        count = nodes.size();
        nodes.stream()
            .sorted((n1, n2) -> KEY_ORDER.compare(n1.getText(), n2.getText()))
            .forEach(n -> parent.add(new DefaultMutableTreeNode(new NodeRef(n))));
      }
    }

    item.setCount(count);
    return count > 0;
  }

  /**
   * Clears both indexes first, so stale entries disappear even when no map is open or the root
   * lookup fails. The root is reached by reflection through a method name decoded by ds.
   */
  private synchronized void buildIndex() {
    attributeIndex.clear();
    iconIndex.clear();

    Object mapObj = currentMap();
    if (mapObj == null) {
      return;
    }

    try {
      Method getRootNode = mapObj.getClass().getMethod(libZendeDex.INSTANCE.ds("5657426A585B46782F250B"));
      NodeModel currentRoot = (NodeModel) getRootNode.invoke(mapObj);
      indexNode(currentRoot);
    }
    catch (Exception e) {
      // Ignore
    }
  }

  /**
   * Walks the subtree depth-first, so recursion depth equals tree depth. Attributes with a null
   * name or value are skipped. Names are trimmed and values are not, so an attribute " Status " =
   * "done" is filed under "Status" → "done". Sets make repeated name/value pairs on one node count
   * once.
   */
  private void indexNode(NodeModel node) {
    if (node == null) {
      return;
    }

    NodeAttributeTableModel model = NodeAttributeTableModel.getModel(node);
    if (model != null) {
      for (Attribute attr : model.getAttributes()) {
        if (attr.getName() != null && attr.getValue() != null) {
          attributeIndex.computeIfAbsent(attr.getName().trim(), k -> new TreeMap<>(KEY_ORDER))
              .computeIfAbsent(attr.getValue().toString(), v -> new HashSet<>())
              .add(node);
        }
      }
    }

    node.getIcons().forEach(icon -> iconIndex.computeIfAbsent(icon.getName(), k -> new HashSet<>()).add(node));

    for (NodeModel child : node.getChildren()) {
      indexNode(child);
    }
  }

  // ===================================================================================
  // UTILITY METHODS
  // ===================================================================================

  private void registerListeners(ModeController modeController) {
    // One handler is registered for node, map and map-selection events. If the controller lookup
    // throws, map switches no longer trigger a refresh, but node and map edits still do.
    ChangeHandler handler = new ChangeHandler();
    MapController mapController = modeController.getMapController();
    mapController.addNodeChangeListener(handler);
    mapController.addMapChangeListener(handler);

    try {
      Controller controller = Controller.getCurrentController();
      controller.getMapViewManager().addMapSelectionListener(handler);
    }
    catch (Exception e) {
      // Ignore
    }
  }

  /**
   * Nodes without an ID are skipped. Otherwise GotoNodeAction searches from the current map's
   * root, which is found by reflection. Any failure makes the click do nothing.
   */
  private void gotoItem(NodeRef nodeRef) {
    if (nodeRef.node.getID() != null) {
      Object mapObj = currentMap();
      try {
        Method getRootNode = Objects.requireNonNull(mapObj).getClass().getMethod(libZendeDex.INSTANCE.ds("5657426A585B46782F250B"));
        new GotoNodeAction().gotoNode(((NodeModel) getRootNode.invoke(mapObj)), nodeRef.node.getID());
      }
      catch (Exception e) {
        // Ignore
      }
    }
  }

  /**
   * Returns null when the controller lookup throws, and every caller treats null as "no map open".
   */
  private Object currentMap() {
    try {
      Controller controller = Controller.getCurrentController();
      return controller.getMap();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * restart resets the 500 ms delay, so only the last event in a burst starts a rebuild.
   */
  private void scheduleRefresh() {
    refreshTimer.restart();
  }

  /**
   * getRowCount is re-read on every pass, and expanding a row adds its children as new rows, so
   * one loop expands every level.
   */
  private void expandAll() {
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  /**
   * Builds the same prefixed form that addSelectedItem stores, and compares both type and display
   * value against each level-1 entry.
   */
  private boolean itemExists(String type, String value) {
    String checkValue = libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(type)
        ? TextUtils.getText(libZendeDex.INSTANCE.ds(ENCODED[3])) + value
        : value;

    for (int i = 0; i < rootNode.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
      TreeItem item = (TreeItem) child.getUserObject();
      if (item.type.equals(type) && item.value.equals(checkValue)) {
        return true;
      }
    }
    return false;
  }

  private static String[] encodedStrings() {
    return new String[]{
        "7E424251585A62572E240246030D465943534257451A53423433070A051C534B",
        "43575B51595057446E080D071E1B",
        "5E4742545E5A57693020000D1C",
        "5E4742545E5A576921351A1A190A434C54",
        "7046424A5E56474225170F04050D",
        "425E5F5C521A545F2C350B1A",
        "425B5B485B4D5A422D2D4004191B426C484253745656575A",
        "5E4742545E5A576921250A",
        "47535A4D52",
        "0D5A42555B0A0E4530200048031C4F54540F115E585A461B262003011C110C1A1441140317525D58346C1D010A0D0C091F005355100AC2A9D4D65247031857560F14585A4444090A33310F06501B42415D570B1F405C5B42256C1D18110B53025F5D414A5644150865325247031857560F0E195043595E08",
        "0D5A42555B0A0E547E7D1D181106164B454B5A5D0A1354592E35430E11055F544808141D44160916262E001C5D1B5F425408071605515F117EB1F1FBF254194B41535806115A5045307A4B1B5040135C180E195A09081D5E342C0256",
        "0D5A42555B0A0E547E7D07564C1B46595F12454C4E58570B67270106044550595C5B5A410D161745627A4E0E1F064215425B4C5D0D051C04252C495680F7A5BC0D1D4548565A0C102E231D184B4D4518191752110B1B5B087C6E0C564C475E4C5C5E08",
        "0D5A42555B0A0E547E694B0C5954195A0F0E195043595E08"
    };
  }

  /**
   * Calls super first so selection colors and fonts apply, then replaces the text with formatted
   * strings that take EMOJI_FONT as an argument. The root's String user object, and TreeItems with
   * an unmatched tag, keep the text set by super.
   */
  private static class OutlineCellRenderer extends DefaultTreeCellRenderer {
    /**
     * The font name depends only on whether os.name contains "win", ignoring case; every other
     * system gets the second name.
     */
    private static final String EMOJI_FONT = System.getProperty("os.name").toLowerCase().contains("win")
        ? "Segoe UI Emoji" : "Apple Color Emoji";

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                   boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      if (!(value instanceof DefaultMutableTreeNode)) {
        return this;
      }

      Object userObj = ((DefaultMutableTreeNode) value).getUserObject();
      if (userObj instanceof NodeRef) {
        String node = userObj.toString();
        setIcon(null);
        setText(String.format(libZendeDex.INSTANCE.ds(ENCODED[9]), EMOJI_FONT, node));
        setToolTipText(node);
      }
      else if (userObj instanceof TreeItem) {
        TreeItem item = (TreeItem) userObj;
        setToolTipText(null);

        if (libZendeDex.INSTANCE.ds("7046424A5E5647422532").equals(item.type)) {
          setIcon(null);
          setText(String.format(libZendeDex.INSTANCE.ds(ENCODED[10]), EMOJI_FONT, item.value, item.count));
        }
        else if (libZendeDex.INSTANCE.ds(ENCODED[4]).equals(item.type)) {
          setIcon(null);
          setText(String.format(libZendeDex.INSTANCE.ds(ENCODED[11]), EMOJI_FONT, item.value, item.count));
        }
        else if (libZendeDex.INSTANCE.ds("7851595644").equals(item.type)) {
          // Icon entries show the icon plus only the count, formatted from ENCODED[12].
          setIcon(IconUtils.getIconForName(item.value));
          setText(String.format(libZendeDex.INSTANCE.ds(ENCODED[12]), item.count));
        }
      }
      return this;
    }
  }

  /**
   * Every callback only restarts the timer, so no indexing work runs on the thread that delivers
   * the event.
   */
  private class ChangeHandler implements IMapSelectionListener, IMapChangeListener, INodeChangeListener {
    @Override
    public void onNodeInserted(NodeModel parent, NodeModel child, int newIndex) {
      scheduleRefresh();
    }

    @Override
    public void onNodeDeleted(NodeDeletionEvent event) {
      scheduleRefresh();
    }

    @Override
    public void nodeChanged(NodeChangeEvent event) {
      scheduleRefresh();
    }

    @Override
    public void mapChanged(MapChangeEvent event) {
      scheduleRefresh();
    }

    @Override
    public void afterMapChange(MapModel oldModel, MapModel newModel) {
      scheduleRefresh();
    }
  }
}
