/*
 * Builds child nodes from the folder that the selected node links to. actionPerformed requires a
 * saved map, chooses the folder (the map's own folder for an unlinked root), and sets isRelative
 * and basePath. importDirectory then scans the folder into nested maps with "name", "path" and
 * "children" keys, strips links in the existing subtree that point nowhere, and merges the scan
 * under the node: nodes whose link matches a scanned path are reused, and new nodes are inserted
 * in scan order. Finally the subtree is folded. New links are written relative to basePath or as
 * absolute paths, following the type of the node's own link.
 */
package org.zendedex.features.url.mindmapmode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.AZendeDexAction;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.FoldingController;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.map.NodeUtils;
import org.zendedex.features.map.mindmapmode.NodeSorter;
import org.zendedex.features.mode.Controller;
import org.zendedex.features.url.UrlManager;

/**
 * Imports the folder a node links to as child nodes, reusing existing nodes whose link equals a
 * scanned path. The map must be saved first, because relative links take the map file's folder as
 * their base.
 */
class ImportFolderAction extends AZendeDexAction {
	private Controller controller;
	/**
	 * Set on each run to the selected node; importDirectory merges the scan under it.
	 */
	private NodeModel node;
	/**
	 * These texts are looked up once, when the class loads.
	 */
	private static final String unsupportedLinkMsg = TextUtils.getText("an");
	private static final String noLinkMsg = TextUtils.getText("ni");
	private static final String invalidPathMsg = TextUtils.getText("iv");
	private static final String saveBefore = TextUtils.getText("saveBefore");
	private static final long serialVersionUID = 1L;
	/**
	 * Instance state set on each run and read by mergeIntoCurrentTree when it builds links for new
	 * nodes.
	 */
	private boolean isRelative = false;
	/**
	 * convertToUriString reads basePath only when isRelative is true; otherwise its value has no
	 * effect.
	 */
	private String basePath = null;
	/**
	 * The type tag that NodeLinks gives relative links.
	 */
	private static final String relative = "RELATIVE";

	public ImportFolderAction() {
		super("ifa");
	}

	/**
	 * Handle the action when a link is selected in the mind map.
	 * If the link is a folder, import its content.
	 * If the link is not found, show a warning message.
	 *
	 * @param e The action event
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		controller = Controller.getCurrentController();
		node = controller.getSelection().getSelected();
		File mapFile = node.getMap().getFile();
		// This is checked before the link is read, so an unsaved map is refused even when its node
		// links to an absolute folder.
		if (mapFile == null) {
			UITools.showMessage(saveBefore, JOptionPane.WARNING_MESSAGE);
			return;
		}
		Object[] nodeLink = NodeLinks.getNodeLink(node);

		// A root node without a link is linked to the current folder
		if (nodeLink == null) {
			// The "./" link stays on the root even if the walk later fails.
			if (node.isRoot()) {
				// The root gets "./" written as its link before the walk. getLink resolves it
				// against the map file's folder, so that folder is walked.
				node.setLink("./");
				isRelative = true;
				// For a map at /m/map.mm, getLink resolves "./" to file:/m/, so path becomes /m.
				Path path = Paths.get(node.getLink());
				UrlManager urlManager = new UrlManager();
				// When basePath is still null, the relative flag makes this the folder's own URI,
				// such as file:/m/, which new links are then written against.
				basePath = urlManager.convertToUriString(path.toString(), basePath, isRelative);
				try {
					// actionPerformed cannot throw checked exceptions, so the IOException is
					// wrapped and leaves the action as a RuntimeException.
					importDirectory(path);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			} else {
				UITools.showMessage(noLinkMsg, JOptionPane.WARNING_MESSAGE);
			}
			// Both branches end the run here.
			return;
		}
		String pathText = nodeLink[0].toString();
		String pathType = nodeLink[1].toString();
		// Only a RELATIVE link makes new nodes get relative links; for an ABSOLUTE folder, they
		// get absolute paths.
		isRelative = pathType.equals(relative);
		if (isRelative && mapFile != null) {
			File mapDir = mapFile.getParentFile();
			// For /m/map.mm this is file:/m/, the same base that getNodeLink resolved the node's
			// own relative link against.
			basePath = mapDir.toURI().toString();
		}

		if (pathText == null || "OTHER".equals(pathType)) {
			UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
			return;
		} else {
			Path path = Paths.get(pathText);
			// Unlike the file actions, a missing folder keeps the node's attributes. Only the link
			// is cleared and an icon added.
			if (!Files.exists(path)) {
				UITools.showMessage(invalidPathMsg, JOptionPane.WARNING_MESSAGE);
				node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
				node.setLink(null);
				NodeUtils.checkChildrenIterative(node);
				return;
			} else if (!Files.isDirectory(path)) {
				UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				try {
					importDirectory(path);
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * Import the directory content into the current node.
	 *
	 * @param filePath The path to the directory
	 * @throws IOException If an I/O error occurs
	 */
	private void importDirectory(Path filePath) throws IOException {
		// Stale links are cleared before the merge indexes the existing links, so a node unlinked
		// here is not reused as a match.
		List<Map<String, Object>> tree = getDirectoryTree(filePath);
		processAllNodes(node, tree);
		// The merge reuses any node in the subtree whose resolved link equals a scanned absolute
		// path.
		mergeIntoCurrentTree(node, tree);
		FoldingController.FoldAllAction fold = new FoldingController.FoldAllAction();
		ActionEvent actionEvent = new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "FoldAllAction");
		// Folds the node itself and every node below it that has children, whether new or old.
		fold.actionPerformed(actionEvent, node);
	}

	/**
	 * Creates a hierarchical map representation of a folder structure
	 */
	public static List<Map<String, Object>> getDirectoryTree(Path rootPath) throws IOException {
		// A missing path or a non-directory gives an empty list, and the merge then adds nothing.
		if (!Files.exists(rootPath) || !Files.isDirectory(rootPath)) {
			// mergeIntoCurrentTree returns at once for this empty list.
			return Collections.emptyList();
		}
		List<Path> allPaths;
		// Files.walk includes rootPath itself. The stream holds open directory handles, so it must
		// be closed.
		try (Stream<Path> stream = Files.walk(rootPath)) {
			// The list starts with rootPath, and the walk does not follow symbolic links; an
			// unreadable subfolder makes the walk throw UncheckedIOException, which is not caught
			// here.
			allPaths = stream.toList();
		}
		// Filled from a parallel stream, so the map must be thread-safe
		Map<Path, Map<String, Object>> nodeMap = new ConcurrentHashMap<>();
		allPaths.parallelStream().forEach(p -> {
			Map<String, Object> node = new HashMap<>();
			Path fileName = p.getFileName();
			// getFileName is null only for a file-system root, so the whole path serves as the
			// name.
			String name = (fileName != null) ? fileName.toString() : p.toString();
			node.put("name", name);
			// The absolute path string is the key that later lookups compare with node links.
			node.put("path", p.toAbsolutePath().toString());
			node.put("children", new ArrayList<Map<String, Object>>());
			// Keys are the walked Path objects; walk builds each one from rootPath, so getParent
			// below gives keys of the same form.
			nodeMap.put(p, node);
		});
		// Runs sequentially, because the children lists are plain ArrayLists. The key order is
		// arbitrary, and the sort below fixes it.
		for (Path p : nodeMap.keySet()) {
			Path parent = p.getParent();
			// Only rootPath has no parent inside the walk, so it is never attached to anything.
			if (parent != null && nodeMap.containsKey(parent)) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> children = (List<Map<String, Object>>) nodeMap.get(parent).get("children");
				// Entries are attached by reference, so nodeMap and the children lists hold the
				// same maps, and the sort below reaches every level.
				children.add(nodeMap.get(p));
			}
		}
		// Folders sort before files, then by name. Each comparison queries the file system again.
		Comparator<Map<String, Object>> childComparator = (m1, m2) -> {
			Path p1 = Paths.get((String) m1.get("path"));
			Path p2 = Paths.get((String) m2.get("path"));

			boolean d1 = Files.isDirectory(p1);
			boolean d2 = Files.isDirectory(p2);

			if (d1 && !d2) return -1;
			// For example, folder "b" sorts before file "a.txt", and two files compare
			// case-sensitively, so "B.txt" comes before "a.txt".
			if (!d1 && d2) return 1;

			return NodeSorter.commonComparator((map) -> map.get("name")).compare(m1, m2);
		};

		for (Map<String, Object> node : nodeMap.values()) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
			children.sort(childComparator);
		}

		// rootPath's entry always exists because the walk returns rootPath; only its children list
		// is returned, so the root folder gets no node of its own.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = (List<Map<String, Object>>) nodeMap.get(rootPath).get("children");

		return result;
	}

	/**
	 * This method processes all nodes in the mind map against the folder tree scan results,
	 * updating links and icons based on the scan results.
	 *
	 * @param currentNode The root of the mind map
	 * @param folderTree  The folder scan results
	 */
	public static void processAllNodes(NodeModel currentNode, List<Map<String, Object>> folderTree) {
		// The set holds every scanned absolute path at all depths.
		Map<String, Boolean> folderPathSet = buildFolderPathSet(folderTree);
		processNodeRecursive(currentNode, folderPathSet);
	}

	/**
	 * Recursively process the current node and its children
	 *
	 * @param currentNode   Current node being processed
	 * @param folderPathSet Set of folder paths for quick lookup
	 */
	private static void processNodeRecursive(NodeModel currentNode, Map<String, Boolean> folderPathSet) {
		List<NodeModel> children = currentNode.getChildren();
		for (NodeModel node : children) {
			// For a RELATIVE link, getNodeLink gives the path already resolved against the map
			// file's folder.
			Object[] nodeLink = NodeLinks.getNodeLink(node);
			// If node has no link or link is empty, continue to the next node
			if (nodeLink == null || nodeLink[0].toString().isEmpty()) {
				processNodeRecursive(node, folderPathSet);
				continue;
			}

			String linkPath = nodeLink[0].toString();
			File file = new File(linkPath);

			// Absolute links are checked on disk. Relative links are kept only when the exact link
			// text is among the scanned paths. ID and OTHER links are never changed.
			if (file.isAbsolute()) {
				// Any absolute link is tested on disk, so a link outside the scanned folder is
				// kept as long as its target exists.
				if (!file.exists()) {
					node.setLink(null);
					// The link is cleared together with adding the icon, so a later run finds no
					// link here and adds no second icon.
					node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
				}
			} else {
				String pathType = nodeLink[1].toString();
				if (!pathType.equals("ID") && !pathType.equals("OTHER") && !folderPathSet.containsKey(linkPath)) {
					node.setLink(null);
					node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
				}
			}
			// Children are visited whether or not this node's link was cleared.
			processNodeRecursive(node, folderPathSet);
		}
	}

	/**
	 * Create a path set from folder tree results for quick lookup
	 *
	 * @param folders Folder tree results
	 * @return Path set for quick lookup
	 */
	private static Map<String, Boolean> buildFolderPathSet(List<Map<String, Object>> folders) {
		// Used as a set; every value is true.
		Map<String, Boolean> pathSet = new HashMap<>();
		for (Map<String, Object> folder : folders) {
			Object pathObj = folder.get("path");
			if (pathObj != null) {
				pathSet.put(pathObj.toString(), true);
			}
			Object childrenObj = folder.get("children");
			if (childrenObj instanceof List) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> children = (List<Map<String, Object>>) childrenObj;
				// Each level's paths are copied into one flat set, so depth plays no part in the
				// lookup.
				pathSet.putAll(buildFolderPathSet(children));
			}
		}
		return pathSet;
	}

	/**
	 * This method merges folder results into the current mind map tree structure.
	 *
	 * @param folderTree  Hierarchical folder structure
	 * @param currentNode Current node in the mind map tree
	 */
	public void mergeIntoCurrentTree(NodeModel currentNode, List<Map<String, Object>> folderTree) {
		// An empty children list ends the recursion at files and empty folders.
		if (folderTree == null || folderTree.isEmpty() || currentNode == null) {
			return;
		}

		// Build a cache of existing links in the current tree for quick lookup
		Map<String, NodeModel> linkIndex = new HashMap<>();
		// The index covers the whole subtree of currentNode, not only direct children, so a match
		// may sit deeper, and its children are then merged at that depth. When two nodes resolve
		// to the same link, the later one in preorder overwrites the earlier.
		indexNodeLinks(currentNode, linkIndex);

		// Process each item in the folder tree
		for (int index = 0; index < folderTree.size(); index++) {
			Map<String, Object> item = folderTree.get(index);
			String path = (String) item.get("path");
			// The index is built once per call, so nodes added in this loop are not in it; paths
			// within one scan level are distinct, so no item can match a node added for another
			// item.
			NodeModel matchingNode = linkIndex.get(path);

			if (matchingNode == null) {
				int insertIndex;
				// The first item goes to position 0. Each later item goes right after the child
				// linked to the previous item, or at the end if none is. For example, if the
				// previous item sits at index 2, the new node goes to 3.
				if (index == 0) {
					insertIndex = 0;
				} else {
					// If the previous item matched a deeper node, no direct child carries its
					// link, and the new node goes to the end.
					insertIndex = findInsertPosition(currentNode, folderTree.get(index - 1));
				}
				NodeModel newNode = new NodeModel(currentNode.getMap());
				newNode.setText((String) item.get("name"));
				UrlManager urlManager = new UrlManager();
				// With isRelative set, base file:/m/ and the folder /m/docs give "docs/", which
				// getLink later resolves back to /m/docs, so the next run matches this node;
				// otherwise the absolute path is written.
				newNode.setLink(urlManager.convertToUriString(path, basePath, isRelative));
				// Children at insertIndex and after it move one place right.
				currentNode.addChildAt(newNode, insertIndex);
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> children = (List<Map<String, Object>>) item.get("children");
				// The new node has no descendants yet, so every item below it is inserted as a new
				// node.
				mergeIntoCurrentTree(newNode, children);
			} else {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> children = (List<Map<String, Object>>) item.get("children");
				mergeIntoCurrentTree(matchingNode, children);
			}
		}
	}

	/**
	 * Build an index of links in the current tree for quick lookup
	 *
	 * @param node  Current node being processed
	 * @param index Index to store links
	 */
	private static void indexNodeLinks(NodeModel node, Map<String, NodeModel> index) {
		for (NodeModel child : node.getChildren()) {
			// getLink gives the resolved path, so the keys are absolute paths for file links and
			// the stored text for ID and OTHER links.
			if (child.getLink() != null && !child.getLink().isEmpty()) {
				index.put(child.getLink(), child);
			}
			indexNodeLinks(child, index);
		}
	}

	/**
	 * Find the correct position to insert a new node after the previous item
	 *
	 * @param currentNode Current node being processed
	 * @param item        Folder tree item to find insertion position for
	 * @return Correct position to insert the new node
	 */
	private static int findInsertPosition(NodeModel currentNode, Map<String, Object> item) {
		String path = (String) item.get("path");
		List<NodeModel> children = currentNode.getChildren();

		for (int i = 0; i < children.size(); i++) {
			// Only direct children are compared, by exact link text; the first match wins.
			if (path.equals(children.get(i).getLink())) {
				// Children inserted earlier in this loop are counted, since getChildren is a live
				// view.
				return i + 1;  // Insert after this node
			}
		}

		// If not found, add to the end
		return children.size();
	}
}
