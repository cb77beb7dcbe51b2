/*
 * Handles a menu action on the selected node. It reads the node's link and stops with a warning
 * when there is no link or the link type is "OTHER". It marks the node when the linked file no
 * longer exists. For a spreadsheet link on a node that carries the required attribute, it asks for
 * a name and a cell range in one dialog, then appends a child node that points at the same file.
 * The controller, node and path fields are refreshed at the start of every call and are only used
 * within that call.
 */
package org.zendedex.features.url.mindmapmode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.AZendeDexAction;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.zendedex.features.mode.Controller;

/**
 * This action adds a child node linking to a table (cell range) of a sheet in an Excel file.
 */

public class LinkTableRangeAction extends AZendeDexAction {
	private static final long serialVersionUID = 1L;
	private Controller controller;
	private NodeModel node;
	private Path path = null;
	/**
	 * Message texts are looked up once, when the class loads, from the keys given here.
	 */
	private static final String unsupportedLinkMsg = TextUtils.getText("an");
	private static final String noLinkMsg = TextUtils.getText("ni");
	private static final String invalidPathMsg = TextUtils.getText("iv");

	/**
	 * Constructor for LinkTableRangeAction.
	 * This action adds a child node linking to a table of a sheet in an Excel file.
	 */
	public LinkTableRangeAction() {
		super("ir");
	}

	/**
	 * Handle the action when a link is selected in the mind map.
	 * The method retrieves the link from the selected node, checks if it is an Excel file,
	 * and prompts the user for a table name and cell range to link.
	 *
	 * @param e The action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		controller = Controller.getCurrentController();
		node = controller.getSelection().getSelected();
		// Element 0 is read below as the link text and element 1 as the link type, both turned
		// into strings.
		Object[] nodeLink = NodeLinks.getNodeLink(node);
		if (nodeLink == null) {
			UITools.showMessage(noLinkMsg, JOptionPane.WARNING_MESSAGE);
			return;
		}
		String pathText = String.valueOf(nodeLink[0]);
		String pathType = String.valueOf(nodeLink[1]);
		// Links of type "OTHER" are refused with a warning before any file access.
		if (pathType.equals("OTHER") || pathText == null) {
			UITools.showMessage(unsupportedLinkMsg, JOptionPane.WARNING_MESSAGE);
			return;
		}

		// A link text that is not a valid path makes Paths.get throw InvalidPathException, which
		// leaves this method.
		path = Paths.get(pathText);
		// getExt gives the suffix in lower case (the test turns "Report.PDF" into "pdf"), so the
		// equals checks below compare against that form.
		String fileExtension = TextUtils.getExt(pathText);

		// A missing file clears the link and attributes and adds an icon. Unlike the other
		// actions, children are not checked here.
		if (!Files.exists(path)) {
			UITools.showMessage(invalidPathMsg, JOptionPane.WARNING_MESSAGE);
			node.setLink(null);
			node.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
			node.removeAllAttributes();
		} else if ((fileExtension.equals(libZendeDex.INSTANCE.getXlsxExtension()) || fileExtension.equals(libZendeDex.INSTANCE.getXlsExtension())) &&
				node.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")) != null) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			JPanel row1 = new JPanel(new BorderLayout());
			row1.add(new JLabel("Table name: "), BorderLayout.WEST);
			JTextField nodeNameField = new JTextField();
			row1.add(nodeNameField, BorderLayout.CENTER);

			JPanel row2 = new JPanel(new BorderLayout());
			row2.add(new JLabel("Cell range: "), BorderLayout.WEST);
			JTextField cellRangeField = new JTextField();
			row2.add(cellRangeField, BorderLayout.CENTER);

			panel.add(row1);
			panel.add(Box.createVerticalStrut(5));
			panel.add(row2);

			// With a null parent the dialog is not tied to any window; it blocks until closed and
			// returns OK_OPTION only for the OK button.
			int result = JOptionPane.showConfirmDialog(null, panel,
					"Enter table to link in sheet " + node.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")).toString(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

			// Cancelling or closing the dialog adds nothing.
			if (result == JOptionPane.OK_OPTION) {
				// Input is only trimmed, so an empty name or range still creates a child.
				String nodeName = nodeNameField.getText().trim();
				String cellRange = cellRangeField.getText().trim();
				// The child reuses the parent's link text, copies the parent's attribute, and
				// stores the range under a second key. It is appended as the last child.
				NodeModel tableNode = new NodeModel(node.getMap());
				tableNode.setText(nodeName);
				tableNode.setLink(NodeLinks.getLinkAsString(node));
				// The attribute value is copied as a string at this moment, so later edits to the
				// parent's attribute do not reach the child.
				tableNode.setAttribute(libZendeDex.INSTANCE.ds("425A535D43"), node.getAttribute(libZendeDex.INSTANCE.ds("425A535D43")).toString());
				tableNode.setAttribute(libZendeDex.INSTANCE.ds("4353585F52"), cellRange);
				node.addChildAt(tableNode, node.getChildCount());
			}
		} else {
			// Reached when the extension does not match or the node lacks the required attribute.
			UITools.showMessage("Vui lòng chọn node khác có file Excel với thuộc tính 'sheet'.", JOptionPane.WARNING_MESSAGE);
		}
	}
}
