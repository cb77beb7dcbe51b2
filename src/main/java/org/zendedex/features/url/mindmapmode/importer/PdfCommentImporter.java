package org.zendedex.features.url.mindmapmode.importer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * Tiện ích đọc các chú thích (comments) trong tài liệu PDF.
 * Hỗ trợ lọc comment theo khoảng trang và vị trí (Y tọa độ).
 */
public class PdfCommentImporter implements MapContentImporter {
	private NodeModel node;
	private PDDocument document = null;

	@Override
	public void importContent(NodeModel n, Path filePath) {
		node = n;
		try {
			importFromPath(filePath);
		} finally {
			// importFromPath returns early on some paths, so the document is closed here.
			IOUtils.closeQuietly(document);
		}
	}
	public void importFromPath( Path path) {
		if (!loadDocument(path)) {
			UITools.showMessage("Không thể tải file PDF", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Parse giá trị có thể null
		Optional<Integer> optStartPage = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("4153515D")));
		Optional<Integer> optStartLoc = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("5D5D55")));
		if (optStartPage.isEmpty() || optStartLoc.isEmpty()) {
			 // Without a start page and loc on the node, the whole document is read, from page 1
			 // at loc 0.
			 processComments(1, 0,  document.getNumberOfPages(), Integer.MAX_VALUE);
			return;
		}

		int startPage = optStartPage.get();
		int startLoc = optStartLoc.get();

		// Candidates are tried in order: the next sibling first, then a sibling of an ancestor.
		// Without either, reading runs from the current position to the end of the document.
		if (processCandidate(getImmediateNextCandidate(node), startPage, startLoc, "node liền kề")) {
			return;
		}

		if (processCandidate(getUpwardSiblingCandidate(node.getParentNode()), startPage, startLoc, "node liền kề ở cấp trên")) {
			return;
		}

		// Không tìm được candidate hợp lệ
		processComments(startPage, startLoc, document.getNumberOfPages(), Integer.MAX_VALUE);
		if (document != null) {
			try {
				document.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	private boolean loadDocument(Path path) {
		try {
			document = Loader.loadPDF(path.toFile());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	private void processComments(int startPage, int startLoc, int endPage, int endLoc) {
		Map<Integer, List<ShapeBox>> comments = getCommentsFromRange(startPage, startLoc, endPage, endLoc);
		// Null means a read error, which getCommentsFromRange has shown.
		if (comments == null) return;
		// Nothing is merged when the range is empty or the node has no text. A message is shown
		// instead.
		if(!comments.isEmpty() && node != null && node.getText()!=null) {
			validateAndMarkCommentNodes(node, comments);
			mergeIntoNode(node, comments);
			return;
		}
		UITools.showMessage("Không tìm thấy comment", JOptionPane.WARNING_MESSAGE);
	}
	/**
	 * Xử lý một candidate node để xác định phạm vi page/loc và merge comment.
	 *
	 * @param candidate Node cần xử lý
	 * @param startPage Trang bắt đầu từ node hiện tại
	 * @param startLoc Vị trí bắt đầu từ node hiện tại
	 * @param candidateDescription Mô tả candidate (dùng trong thông báo lỗi)
	 * @return true nếu candidate hợp lệ và được xử lý, false nếu không
	 */
	private boolean processCandidate(NodeModel candidate, int startPage, int startLoc, String candidateDescription) {
		if (candidate == null) {
			return false;
		}
		Optional<Integer> optEndPage = parseInt(candidate.getAttribute(libZendeDex.INSTANCE.ds("4153515D")));
		Optional<Integer> optEndLoc = parseInt(candidate.getAttribute(libZendeDex.INSTANCE.ds("5D5D55")));
		if (optEndPage.isPresent() && optEndLoc.isPresent()) {
			int endPage = optEndPage.get();
			int endLoc = optEndLoc.get();
			Map<Integer, List<ShapeBox>> comments = getCommentsFromRange(startPage, startLoc, endPage, endLoc);
			// A read error has been shown; no node is changed and no other range is tried.
			if (comments == null) return true;
			// Validation runs before merging, so nodes created by this merge are never checked in
			// the same pass. The check uses only the comments of the range just read.
			validateAndMarkCommentNodes(node, comments);
			mergeIntoNode(node, comments);
			return true;
		} else {
			UITools.showMessage(String.format("Giá trị page hoặc loc của %s không hợp lệ.", candidateDescription), JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	/**
	 * Duyệt qua toàn bộ cây node, nếu node mang icon mà mergeIntoNode() gắn cho node comment
	 * và isValidCommentNode() không tìm thấy comment tương ứng thì:
	 * + Gán link = null
	 * + Gỡ icon comment
	 * + Gắn icon đánh dấu khác
	 * + Xoá toàn bộ thuộc tính
	 * Ngược lại thì giữ nguyên node.
	 */
	private  void validateAndMarkCommentNodes(NodeModel currentNode, Map<Integer, List<ShapeBox>> comments) {
		if (currentNode == null) return;
		// A comment node that matches no comment in the given map is demoted, even if its comment
		// lies outside the range just read.
		if (currentNode.hasIcon(libZendeDex.INSTANCE.ds("545F59525E1900017007")) && !isValidCommentNode(currentNode, comments)) {
			currentNode.setLink(null);
			currentNode.removeIcon(currentNode.getIcons().stream().map(icon -> icon.getName()).toList().indexOf(libZendeDex.INSTANCE.ds("545F59525E1900017007"))); // gỡ icon comment
			currentNode.addIcon(libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C"));
			currentNode.removeAllAttributes();
		}
		currentNode.getChildren().forEach(child -> validateAndMarkCommentNodes(child, comments));
	}
	/**
	 * Kiểm tra xem node hiện tại có ứng với một comment tồn tại trong map comments hay không.
	 * So sánh dựa trên 5 thuộc tính: content, ID, page number, lower left Y và type.
	 *
	 * @param commentNode Node cần kiểm tra
	 * @param comments Map chứa các comment cần so sánh
	 * @return true nếu có comment khớp hoàn toàn về nội dung và vị trí
	 */
	private boolean isValidCommentNode(NodeModel commentNode, Map<Integer, List<ShapeBox>> comments) {
		Object contentAttr = commentNode.getText();
		Object commentIDAttr = commentNode.getAttribute(libZendeDex.INSTANCE.getCommentIdAttribute());
		Object pageNumberAttr = commentNode.getAttribute(libZendeDex.INSTANCE.ds("4153515D"));
		Object lowerLeftYAttr = commentNode.getAttribute(libZendeDex.INSTANCE.ds("5D5D55"));
		Object typeAttr = commentNode.getAttribute("type");
		if (contentAttr == null || commentIDAttr == null || pageNumberAttr == null || lowerLeftYAttr == null ||
				typeAttr == null) {
			return false;
		}
		for (List<ShapeBox> commentList : comments.values()) {
			for (ShapeBox comment : commentList) {
				// Text is compared with the subtype when content is null, the same fallback that
				// mergeIntoNode writes into the node text.
				if (Objects.equals(contentAttr.toString(), comment.content()!=null?comment.content():comment.type()) &&
						comment.id().equals(commentIDAttr.toString()) &&
						String.valueOf(comment.pageNumber()).equals(pageNumberAttr.toString()) &&
						String.valueOf(comment.lowerLeftY()).equals(lowerLeftYAttr.toString()) &&
						comment.type().equals(typeAttr.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lấy node liền kề ngay sau node hiện tại (cùng cấp anh em) để xác định phạm vi đọc comment.
	 *
	 * @param current node hiện tại
	 * @return node liền kề nếu có, null nếu không có hoặc thiếu thông tin
	 */
	private NodeModel getImmediateNextCandidate(NodeModel current) {
		NodeModel parent = current.getParentNode();
		if (parent == null) {
			return null;
		}
		int currentIndex = current.getIndex();
		if (currentIndex + 1 < parent.getChildCount()) {
			NodeModel nextSibling = parent.getChildAt(currentIndex + 1);
			// Only presence is checked here. processCandidate still rejects values that do not
			// parse as integers, shows a message, and falls through to the next candidate.
			if (nextSibling.getAttribute(libZendeDex.INSTANCE.ds("4153515D")) != null && nextSibling.getAttribute(libZendeDex.INSTANCE.ds("5D5D55")) != null) {
				return nextSibling;
			}
		}
		return null;
	}
	/**
	 * Đi ngược lên các cấp cha tới node đầu tiên có anh em liền sau, rồi trả về anh em đó
	 * nếu nó hợp lệ (có link .pdf, có page và loc), để xác định phạm vi đọc comment.
	 *
	 * @param current Node bắt đầu
	 * @return node phù hợp, hoặc null nếu không tìm thấy
	 */
	private NodeModel getUpwardSiblingCandidate(NodeModel current) {
		while (current != null) {
			NodeModel parent = current.getParentNode();
			if (parent == null) {
				break;
			}
			int currentIndex = current.getIndex();
			if (currentIndex + 1 < parent.getChildCount()) {
				NodeModel sibling = parent.getChildAt(currentIndex + 1);
				// The search stops at the first level that has a next sibling. If that sibling
				// does not qualify, it returns null and does not climb further.
				if (sibling.getLink() != null && sibling.getLink().toLowerCase().endsWith(".pdf") && sibling.getAttribute(libZendeDex.INSTANCE.ds("4153515D")) != null && sibling.getAttribute(libZendeDex.INSTANCE.ds("5D5D55")) != null) {
					return sibling;
				} else {
					return null;
				}
			} else {
				current = parent;
			}
		}
		return null;
	}
	/**
	 * Trả về tất cả comment trong file PDF nằm trong phạm vi từ (startPage, startLoc) đến (endPage, endLoc).
	 * Chỉ lấy những comment có tên annotation (NM, dùng làm ID) và thuộc phạm vi trang & vị trí được yêu cầu.
	 *
	 * @param startPage     Trang bắt đầu (bao gồm)
	 * @param startLoc      Tọa độ Y bắt đầu (bao gồm)
	 * @param endPage       Trang kết thúc (bao gồm)
	 * @param endLoc        Tọa độ Y kết thúc (không bao gồm; MAX_VALUE = không giới hạn)
	 * @return Map {số trang: [danh sách comment]}, hoặc null nếu lỗi đọc file
	 */
	public Map<Integer, List<ShapeBox>> getCommentsFromRange(int startPage, int startLoc, int endPage, int endLoc) {
		Map<Integer, List<ShapeBox>> allPageComments = new TreeMap<>();
		Map<Integer, List<ShapeBox>> filteredComments = new TreeMap<>();
		// With no loaded document, the result is an empty map.
		if (document == null) return allPageComments;

		try {
			int pageCount = document.getNumberOfPages();
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				// Page bounds are 1-based, while PDFBox page indexes are 0-based.
				int pageNumber = pageIndex + 1; // Trang thực tế (1-based)
				if (pageNumber < startPage || pageNumber > endPage) continue; // Ngoài phạm vi trang

				PDPage page = document.getPage(pageIndex);
				List<PDAnnotation> annotations = page.getAnnotations();

				List<ShapeBox> commentsForPage = new ArrayList<>();

				for (PDAnnotation annotation : annotations) {
					COSDictionary annotationDict = annotation.getCOSObject();

					// Phải có "NM" (tên annotation), dùng làm ID
					if (annotationDict.containsKey(COSName.getPDFName("NM"))) {
						String commentID= annotationDict.getString(COSName.getPDFName("NM")); // ID
						// Control characters are stripped as in the node text, so existing nodes match.
						String content = annotation.getContents() != null ? annotation.getContents().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "") : null; // Nội dung bình luận
						String type = annotation.getSubtype(); // Kiểu annotation (Popup, Text, FreeText...)

						// Bỏ qua Popup và Link
						if ("Popup".equals(type) || "Link".equals(type)) continue;

						PDRectangle rect = annotation.getRectangle();
						if (rect != null) {
							int lowerLeftX = Math.round(rect.getLowerLeftX());
							int lowerLeftY = Math.round(rect.getLowerLeftY());

							// Kích thước annotation
							float width = rect.getWidth();
							float height = rect.getHeight();

							// Lật trục Y theo chiều cao trang
							PDRectangle pageSize = page.getMediaBox();
							float pageHeight = pageSize.getHeight();
							// PDF rectangles measure Y upward from the page bottom, so this stores
							// the distance from the page top to the box's top edge instead. For
							// example, a page 842 high with a box at Y 700 and height 20 gives 842
							// - 700 - 20 = 122. Smaller values sit higher on the page.
							int adjustedLowerLeftY = Math.round(pageHeight - lowerLeftY - height);

							commentsForPage.add(new ShapeBox(
									commentID,
									 content,
									 type,
									 pageNumber,
									 lowerLeftX,
									 adjustedLowerLeftY,
									 width,
									 height
							));
						}
					}
				}

				if (!commentsForPage.isEmpty()) {
					allPageComments.put(pageNumber, commentsForPage);
				}
			}

			// Lọc theo vị trí lower left Y
			for (Map.Entry<Integer, List<ShapeBox>> entry : allPageComments.entrySet()) {
				int pageNum = entry.getKey();
				List<ShapeBox> filtered = entry.getValue().stream().filter(comment -> {
					int loc = comment.lowerLeftY();
					// The start loc is inclusive and applies only on the start page. The end loc
					// is exclusive and applies only on the end page. For example, start (3, 100)
					// and end (5, 200) keep page 3 at loc >= 100, all of page 4, and page 5 at loc
					// < 200.
					if (pageNum == startPage && loc < startLoc) return false;
					// Integer.MAX_VALUE means no end bound, so the end page is read to its bottom.
					if (pageNum == endPage && endLoc != Integer.MAX_VALUE && loc >= endLoc)
						return false;
					return true;
				}).collect(Collectors.toList());

				if (!filtered.isEmpty()) {
					filteredComments.put(pageNum, filtered);
				}
			}

			return filteredComments;

		} catch (IOException ex) {
			UITools.showMessage("Error reading PDF annotations: " + ex.getMessage(), JOptionPane.WARNING_MESSAGE);
			return null;
		}
	}

	/**
	 * Ghi các comment từ Map<Integer, List<ShapeBox>> vào node parentNode,
	 * mỗi trang sắp xếp theo (lowerLeftY, lowerLeftX) tăng dần.
	 *
	 * @param parentNode   Node cha
	 * @param pageComments MAP<Page, { idComment, content, type, pageNumber, rawX, flippedY }>
	 */
	private void mergeIntoNode(NodeModel parentNode, Map<Integer, List<ShapeBox>> pageComments) {
		for (Map.Entry<Integer, List<ShapeBox>> entry : pageComments.entrySet()) {
			List<ShapeBox> comments = entry.getValue();
			// This sorts each page's list in place, top to bottom and then left to right, so new
			// nodes are added in reading order.
			comments.sort(Comparator.comparingDouble(ShapeBox::lowerLeftY)
					.thenComparingDouble(ShapeBox::lowerLeftX));

			for (ShapeBox comment : comments) {
				NodeModel targetNode = findCommentNode(parentNode, comment);
				if (!commentAlreadyExists(targetNode, comment)) {
					NodeModel commentNode = new NodeModel(parentNode.getMap());
					int insertIndex = findCommentInsertPosition(targetNode, comment.pageNumber(), comment.lowerLeftY());
					targetNode.addChildAt(commentNode, insertIndex);

					// This removes C0 control characters but keeps tab, line feed and carriage
					// return.
					commentNode.setText(comment.content() != null ? comment.content().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "") : comment.type());
					// The comment node links to the same target as the node being imported into.
					commentNode.setLink(NodeLinks.getLinkAsString(parentNode));
					commentNode.setAttribute(libZendeDex.INSTANCE.getCommentIdAttribute(), comment.id());
					commentNode.setAttribute(libZendeDex.INSTANCE.ds("4153515D"), String.valueOf(comment.pageNumber()));
					commentNode.setAttribute(libZendeDex.INSTANCE.ds("5D5D55"), String.valueOf(comment.lowerLeftY()));
					commentNode.setAttribute("type", comment.type());
					// This icon is what validateAndMarkCommentNodes and findCommentInsertPosition
					// use to recognise comment nodes.
					commentNode.addIcon(libZendeDex.INSTANCE.ds("545F59525E1900017007"));
				}
			}
		}
	}
	/** Kiểm tra xem comment đã tồn tại ở node này chưa (bao gồm cả con cháu) */
	private boolean commentAlreadyExists(NodeModel node, ShapeBox comment) {
		String commentText = comment.content() != null ? comment.content() : comment.type();
		String nodeText = node.getText();
		String commentId = (String) node.getAttribute(libZendeDex.INSTANCE.getCommentIdAttribute());
		String page = (String) node.getAttribute(libZendeDex.INSTANCE.ds("4153515D"));
		String loc = (String) node.getAttribute(libZendeDex.INSTANCE.ds("5D5D55"));

		// Type is not compared here. Existing nodes anywhere under the target node count as
		// duplicates.
		if (commentText.equals(nodeText)
				&& comment.id().equals(commentId)
				&& String.valueOf(comment.pageNumber()).equals(page)
				&& String.valueOf(comment.lowerLeftY()).equals(loc)) {
			return true;
		}
		for (NodeModel child : node.getChildren()) {
			if (commentAlreadyExists(child, comment)) return true;
		}
		return false;
	}

	/**
	 * Tìm node cha phù hợp để chèn comment mới, dựa vào vị trí trang và tọa độ.
	 * Nếu tìm thấy node phù hợp ở cấp này, sẽ tiếp tục tìm xuống node con của nó.
	 * @param current Node hiện tại đang kiểm tra.
	 * @param comment Comment cần được chèn.
	 * @return Node cha phù hợp nhất để chèn comment.
	 */
	public static NodeModel findCommentNode(NodeModel current, ShapeBox comment) {
		if (current.getChildren() == null || current.getChildren().isEmpty()) return current;
		for (int i = 0; i < current.getChildren().size(); i++) {
			NodeModel child = current.getChildren().get(i);
			// Only children with this icon act as range markers. A child qualifies when the
			// comment is at or after it and before the next child, or when it is the last child.
			// The search then descends into it.
			if (!child.hasIcon(libZendeDex.INSTANCE.ds("545F59525E190370757058"))) continue;
			if (!isCommentAfterNode(child, comment)) continue;
			boolean isBetween = false;
			if (i + 1 < current.getChildren().size()) {
				NodeModel nextChild = current.getChildren().get(i + 1);
				// A next child without a parseable page and loc is never "after" the comment, so
				// the current child is not chosen.
				if (isCommentBeforeNode(nextChild, comment)) isBetween = true;
			} else  isBetween = true;
			if (isBetween) {
				NodeModel descendant = findCommentNode(child, comment);
				return (descendant != null) ? descendant : child;
			}
		}
		return current;
	}

	/**
	 * Xác định vị trí chèn comment mới trong node cha phù hợp dựa trên tọa độ trang và Y tọa độ.
	 * @param bookmarkNode Node cha dùng để so sánh và chèn.
	 * @param page Trang của comment cần chèn.
	 * @param lowerLeftY Tọa độ Y của comment cần chèn.
	 * @return Vị trí chèn (index) trong danh sách con.
	 */
	public int findCommentInsertPosition(NodeModel bookmarkNode, int page, double lowerLeftY) {
		List<NodeModel> children = bookmarkNode.getChildren();
		if (children == null || children.isEmpty()) return 0;
		boolean hasCommentNode = false;
		for (int i = 0; i < children.size(); i++) {
			NodeModel child = children.get(i);
			if(child.hasIcon(libZendeDex.INSTANCE.ds("545F59525E1900017007"))) {
				hasCommentNode = true;
				int childPage;
				try {
					childPage = Integer.parseInt(child.getAttribute(libZendeDex.INSTANCE.ds("4153515D")).toString());
				} catch (NumberFormatException e) {
					continue; // Skip invalid node
				}
				double childLowerLeftY;
				try {
					childLowerLeftY = Double.parseDouble(child.getAttribute(libZendeDex.INSTANCE.ds("5D5D55")).toString());
				} catch (NumberFormatException e) {
					continue; // Skip invalid node
				}
				// So sánh theo thứ tự: trang nhỏ hơn hoặc trang bằng mà lowerLeftY nhỏ hơn
				if (page < childPage || (page == childPage && lowerLeftY < childLowerLeftY)) {
					return i; // Chèn tại vị trí i
				}
			}
		}
		// node chưa có cmt nào thì chèn vào vị trí 0
		if(!hasCommentNode) return 0;
		// Duyệt ngược để tìm phần tử node comment cuối cùng
		for (int i = children.size() - 1; i >= 0; i--) {
			NodeModel child = children.get(i);
			if(child.hasIcon(libZendeDex.INSTANCE.ds("545F59525E1900017007"))) return i + 1;
		}
		return 0;
	}
	// Hàm hỗ trợ kiểm tra comment đứng sau node
	private static boolean isCommentAfterNode(NodeModel node, ShapeBox comment) {
		Integer nodePage = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("4153515D"))).orElse(null);
		Integer nodeLoc = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("5D5D55"))).orElse(null);

		// Nếu node không hợp lệ thì coi như không bên trong
		if (nodePage == null || nodeLoc == null) return false;

		if (comment.pageNumber() > nodePage) {
			return true; // comment ở trang lớn hơn thì nằm sau node
		} else if (comment.pageNumber() == nodePage) {
			// comment và node cùng page, so sánh vị trí trên page (lowerLeftY đã lật, tăng từ trên xuống)
			// comment có Y lớn hơn hoặc bằng thì nằm sau node
			return comment.lowerLeftY() >= nodeLoc;
		}
		return false; // comment ở trang nhỏ hơn node => không sau
	}
	// Hàm hỗ trợ kiểm tra comment đứng trước node
	private static boolean isCommentBeforeNode(NodeModel node, ShapeBox comment) {
		Integer nodePage = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("4153515D"))).orElse(null);
		Integer nodeLoc = parseInt(node.getAttribute(libZendeDex.INSTANCE.ds("5D5D55"))).orElse(null);

		if (nodePage == null || nodeLoc == null) return false;

		if (comment.pageNumber() < nodePage) {
			return true; // comment ở trang nhỏ hơn node => trước node
		} else if (comment.pageNumber() == nodePage) {
			// comment và node cùng page, so sánh vị trí trên page (lowerLeftY)
			// Comment có Y nhỏ hơn node thì nằm trước node
			return comment.lowerLeftY() < nodeLoc;
		}
		return false; // comment ở trang lớn hơn node => không trước
	}
	public static Optional<Integer> parseInt(Object value) {
		// Null and non-integer text both give empty. For example, "12.0" gives empty.
		if (value == null) return Optional.empty();
		try {
			return Optional.of(Integer.parseInt(value.toString()));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}
}
