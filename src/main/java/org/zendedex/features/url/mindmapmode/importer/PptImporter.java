/*
 * Brings a map node's children up to date with the text of chosen slides in an OOXML slide show.
 * readSlideContent picks the slides: the single slide named by the node's slide-number attribute,
 * or else a range the user types. For each picked slide it collects the non-blank text shapes,
 * keyed by 1-based shape position. markOutdatedNodes then flags nodes whose slide was not read or
 * whose shape text no longer matches. addMissingNodes then creates any slide nodes and shape nodes
 * that are missing. Any exception along the way, including attribute parse errors, ends in an
 * error message.
 */
package org.zendedex.features.url.mindmapmode.importer;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.zendedex.core.libZendeDex;
import org.zendedex.core.ui.components.UITools;
import org.zendedex.core.util.TextUtils;
import org.zendedex.features.link.NodeLinks;
import org.zendedex.features.map.NodeModel;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class PptImporter implements ContentImporter {

    /**
     * Holds a slide's 1-based number as a decimal string, on slide nodes and on shape nodes.
     */
    private static final String SLIDE_NUMBER_ATTR = libZendeDex.INSTANCE.ds("425E5F5C52");
    /**
     * Holds a shape's 1-based position in its slide's shape list.
     */
    private static final String SHAPE_INDEX_ATTR = libZendeDex.INSTANCE.ds("585C525D4F");
    private static final String ERROR_ICON = libZendeDex.INSTANCE.ds("5347424C585A6D55212F0D0D1C");
    /**
     * Slide nodes have this prefix followed by the slide number as their text. findSlideNode and
     * findSlideInsertPosition recognize slide nodes by this text, not by an attribute.
     */
    private static final String SLIDE_TITLE_PREFIX = libZendeDex.INSTANCE.ds("625E5F5C5214");

    @Override
    public void importContent(NodeModel node, Path filePath) {
        // Try-with-resources closes the slide show before the stream.
        try (FileInputStream fis = new FileInputStream(filePath.toFile());
             XMLSlideShow ppt = new XMLSlideShow(fis)) {

            List<SlideContent> slideContents = readSlideContent(ppt, node);
            // Null means the user's range was rejected and the error was already shown.
            if (slideContents == null) {
                return;
            }
            markOutdatedNodes(node, slideContents);
            addMissingNodes(node, slideContents);

        } catch (Exception e) {
            UITools.showMessage(TextUtils.getText(libZendeDex.INSTANCE.ds("425E5F5C521A5744322E1C")) + e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private List<SlideContent> readSlideContent(XMLSlideShow ppt, NodeModel node) {
        List<SlideContent> slideContents = new ArrayList<>();
        List<XSLFSlide> slides = ppt.getSlides();

        // A slide or shape node carries the slide number, so re-importing on it refreshes only
        // that slide without asking. A non-numeric value throws, and importContent catches it.
        Object attr = node.getAttribute(SLIDE_NUMBER_ATTR);
        List<Integer> slideNumbers;
        if (attr != null && !String.valueOf(attr).equals("null")) {
            slideNumbers = Collections.singletonList(Integer.parseInt(String.valueOf(attr)));
        } else {
            String input = JOptionPane.showInputDialog(TextUtils.getText(libZendeDex.INSTANCE.ds("425E5F5C521A40572E260B")));
            // The dialog returns null on cancel. parseRange receives the raw text and the slide
            // count, and a null result is reported as invalid.
            slideNumbers = TextUtils.parseRange(input, slides.size());
            if (slideNumbers == null) {
                UITools.showMessage(TextUtils.getText(libZendeDex.INSTANCE.ds("425E5F5C521A5B583620020114")), JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }

        // Slides are numbered from 1. A picked slide with no usable text still gets an empty
        // SlideContent, so it still gets a slide node.
        for (int idx = 0; idx < slides.size(); idx++) {
            int slideNum = idx + 1;
            if (slideNumbers.contains(slideNum)) {
                XSLFSlide slide = slides.get(idx);
                SlideContent content = new SlideContent(slideNum);

                List<XSLFShape> shapes = slide.getShapes();
                // The index counts every top-level shape, skipped ones included, so indices can
                // have gaps. For example, if shape 0 is a title and shape 1 holds body text, the
                // body text gets index 2.
                for (int i = 0; i < shapes.size(); i++) {
                    XSLFShape shape = shapes.get(i);
                    if (shape instanceof XSLFTextShape && !isBlankOrPlaceholder((XSLFTextShape) shape)) {
                        int shapeIdx = i + 1;
                        // Stripped as the node text is, so existing shape nodes compare equal.
                        content.putText(shapeIdx, getShapeText(shape).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
                    }
                }
                slideContents.add(content);
            }
        }
        return slideContents;
    }

    /**
     * Depth-first over the subtree. Nodes without a slide number are left unchanged but are still
     * descended into. A slide node is flagged only when its slide was not read. A shape node is
     * also flagged when its index has no text now or its text differs.
     */
    private void markOutdatedNodes(NodeModel node, List<SlideContent> slideContents) {
        for (NodeModel child : node.getChildren()) {
            // A missing attribute becomes the string "null", which the checks below treat as
            // absent.
            String slideAttr = String.valueOf(child.getAttribute(SLIDE_NUMBER_ATTR));
            String shapeAttr = String.valueOf(child.getAttribute(SHAPE_INDEX_ATTR));

            if (slideAttr != null && !slideAttr.equals("null")) {
                int slideNum = Integer.parseInt(slideAttr);
                SlideContent content = slideContents.stream()
                        .filter(sc -> sc.getSlideNumber() == slideNum)
                        .findFirst()
                        .orElse(null);

                if (content == null) {
                    markInvalid(child);
                } else if (shapeAttr != null && !shapeAttr.equals("null")) {
                    int shapeIdx = Integer.parseInt(shapeAttr);
                    String text = content.getTexts().get(shapeIdx);
                    if (text == null || !child.getText().equals(text)) {
                        markInvalid(child);
                    }
                }
            }
            markOutdatedNodes(child, slideContents);
        }
    }

    /**
     * Slide nodes are looked up by text among node's direct children only. A new slide node goes
     * after the last slide node with a smaller number and reuses node's link.
     */
    private void addMissingNodes(NodeModel node, List<SlideContent> slideContents) {
        for (SlideContent content : slideContents) {
            NodeModel slideNode = findSlideNode(node, content.getSlideNumber());
            if (slideNode == null) {
                int position = findSlideInsertPosition(node, content.getSlideNumber());
                slideNode = new NodeModel(node.getMap());
                slideNode.setText(SLIDE_TITLE_PREFIX + content.getSlideNumber());
                slideNode.setLink(NodeLinks.getLinkAsString(node));
                slideNode.setAttribute(SLIDE_NUMBER_ATTR, String.valueOf(content.getSlideNumber()));
                node.addChildAt(slideNode, position);
            }

            NodeModel finalSlideNode = slideNode;
            // The TreeMap yields ascending shape indices, so each insertion sees its lower-indexed
            // siblings already in place.
            content.getTexts().forEach((shapeIdx, text) -> {
                // A match needs both the same index and the same text. When a shape's text
                // changes, its old node has already been flagged and a new node is added beside
                // it.
                NodeModel shapeNode = findShapeNode(finalSlideNode, shapeIdx, text);
                if (shapeNode == null) {
                    NodeModel newNode = new NodeModel(finalSlideNode.getMap());
                    // strip control characters that are not allowed in node text
                    newNode.setText(text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""));
                    newNode.setLink(NodeLinks.getLinkAsString(finalSlideNode));
                    newNode.setAttribute(SLIDE_NUMBER_ATTR, String.valueOf(content.getSlideNumber()));
                    newNode.setAttribute(SHAPE_INDEX_ATTR, String.valueOf(shapeIdx));
                    finalSlideNode.addChildAt(newNode, findShapeInsertPosition(finalSlideNode, shapeIdx));
                }
            });
        }
    }

    private NodeModel findSlideNode(NodeModel parent, int slideNumber) {
        return parent.getChildren().stream()
                .filter(child -> (SLIDE_TITLE_PREFIX + slideNumber).equals(child.getText()))
                .findFirst()
                .orElse(null);
    }

    private NodeModel findShapeNode(NodeModel parent, int shapeIdx, String text) {
        return parent.getChildren().stream()
                .filter(child -> String.valueOf(shapeIdx).equals(String.valueOf(child.getAttribute(SHAPE_INDEX_ATTR)))
                        && text.equals(child.getText()))
                .findFirst()
                .orElse(null);
    }

    /**
     * A slide-node text whose suffix is not a number is ignored. Example: for children prefix1,
     * prefix3 and another node, inserting slide 2 finds index 0 and passes 0 and 3 to
     * computeInsertPosition.
     */
    private int findSlideInsertPosition(NodeModel parent, int slideNumber) {
        int lastIndex = -1;
        List<NodeModel> children = parent.getChildren();

        for (int i = 0; i < children.size(); i++) {
            String text = children.get(i).getText();
            if (text.startsWith(SLIDE_TITLE_PREFIX)) {
                try {
                    int num = Integer.parseInt(text.substring(SLIDE_TITLE_PREFIX.length()));
                    if (num < slideNumber) lastIndex = i;
                } catch (Exception ignored) {
                }
            }
        }
        return libZendeDex.INSTANCE.computeInsertPosition(lastIndex, children.size());
    }

    /**
     * Children without the shape-index attribute, including flagged ones, are ignored. A
     * non-numeric value throws up to importContent's catch.
     */
    private int findShapeInsertPosition(NodeModel parent, int shapeIdx) {
        int lastIndex = -1;
        List<NodeModel> children = parent.getChildren();

        for (int i = 0; i < children.size(); i++) {
            String attr = String.valueOf(children.get(i).getAttribute(SHAPE_INDEX_ATTR));
            if (attr != null && !attr.equals("null") && Integer.parseInt(attr) < shapeIdx) {
                lastIndex = i;
            }
        }
        return libZendeDex.INSTANCE.computeInsertPosition(lastIndex, children.size());
    }

    /**
     * Removing every attribute means a flagged shape node no longer matches in findShapeNode. A
     * flagged slide node still matches in findSlideNode, because that lookup goes by text.
     */
    private void markInvalid(NodeModel node) {
        node.setLink(null);
        node.addIcon(ERROR_ICON);
        node.removeAllAttributes();
    }

    /**
     * Text shapes give their own text. Any other shape gives a bracketed label built from its
     * shape name.
     */
    private String getShapeText(XSLFShape shape) {
        if (shape instanceof XSLFTextShape) {
            return ((XSLFTextShape) shape).getText();
        } else if (shape instanceof XSLFPictureShape) {
            return "[" + libZendeDex.INSTANCE.ds("6A625F5B434140537A61") + shape.getShapeName() + "]";
        } else {
            return "[" + shape.getShapeName() + "]";
        }
    }

    /**
     * Shapes whose text is null or whitespace-only are skipped, as are slide-number, footer,
     * date-time and title placeholders. A shape with no placeholder type is kept as long as it has
     * text.
     */
    private boolean isBlankOrPlaceholder(XSLFTextShape shape) {
        Placeholder type = shape.getTextType();
        return shape.getText() == null || shape.getText().trim().isEmpty()
                || type == Placeholder.SLIDE_NUMBER
                || type == Placeholder.FOOTER
                || type == Placeholder.DATETIME
                || type == Placeholder.TITLE;
    }
}
