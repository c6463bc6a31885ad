package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * The box that shows an object painter: an image, form control, embedded viewport or scroller.
 * It is the child of its element's box and takes that box's style; on a line it is one chunk
 * with no break, as wide as the object.
 */
public class ObjectBox extends CSSBox {
    private ObjectPainter painter;
    /** The text shown for a broken image, or null. */
    private String alt;

    ObjectBox(ObjectPainter painter, CSSLayout layout) {
        super(layout);
        this.painter = painter;
    }

    ObjectPainter getObjectPainter() {
        return painter;
    }

    void setParentBox(CSSBox parent) {
        super.setParentBox(parent);
        if (parent != null)
            css = parent.css;
    }

    /** The element whose object this is. */
    public DNode getDomNode() {
        return parentBox != null ? parentBox.getDomNode() : null;
    }

    /**
     * The node under the point, relative to the object: the first area of the image's map
     * (usemap) that holds it, else the element.
     */
    DNode getDomNode(int x, int y) {
        DElement img = element();
        String use = img != null ? img.getAttribute(112) : null;
        if (use != null && use.length() > 1) {
            Node map = img.doc.getMaps().namedItem(use.substring(1));
            if (map instanceof DMapElement) {
                HTMLCollection areas = ((DMapElement) map).getAreas();
                for (int i = 0; i < areas.getLength(); i++) {
                    DAreaElement area = (DAreaElement) areas.item(i);
                    if (area.contains(x, y))
                        return area;
                }
            }
        }
        return getDomNode();
    }

    void onBoxFocusChange(DNode area, int eventType) {
        reqRepaint();
    }

    void updatePainterColors() {
        painter.setForeground(css.color);
        painter.setBackground(getBackgroundColor());
    }

    /**
     * The size: the element's width and height, one of them scaled by the object's proportions
     * when only the other is given, else the object's own; a broken image with alt text as wide
     * as the text.
     */
    int calcBreaks() {
        css = parentBox.css;
        BlockBox block = containingBlock();
        int cw = block != null ? block.contentWidth : 0;
        int pw = painter.getPrefWidth(), ph = painter.getPrefHeight();
        int w = css.width == CSSAttribs.AUTO ? -1 : length(css.width, CSSAttribs.PERCENTAGE_WIDTH, cw);
        int h = css.height == CSSAttribs.AUTO || (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) != 0
            ? -1 : css.height;
        alt = null;
        if (painter instanceof ImageObjectPainter && ((ImageObjectPainter) painter).isBroken()
            && element() != null) {
            alt = element().getAttribute(8);
            if (alt != null && alt.length() > 0 && w < 0 && h < 0) {
                FontMetrics fm = css.getFontMetrics();
                pw = ImageObjectPainter.NOTFOUND_WIDTH + 4 + fm.stringWidth(alt);
                ph = Math.max(ImageObjectPainter.NOTFOUND_HEIGHT, fm.getHeight());
            }
        }
        if (w < 0 && h < 0) {
            w = pw;
            h = ph;
        } else if (w < 0) {
            w = ph > 0 ? pw * h / ph : pw;
        } else if (h < 0) {
            h = pw > 0 ? ph * w / pw : ph;
        }
        width = w;
        height = h;
        painter.setPainterSize(w, h);
        totalWidth = w;
        numBreaks = 0;
        return 0;
    }

    private DElement element() {
        DNode n = getDomNode();
        return n instanceof DElement ? (DElement) n : null;
    }

    /** Margin, border and padding the element's inline box puts above and below the object. */
    private int extra(boolean above) {
        if (!(parentBox instanceof InlineBox) || !((InlineBox) parentBox).ownsInsets())
            return 0;
        return above ? length(css.margin_top, CSSAttribs.PERCENTAGE_MARGIN_TOP, 0) + topInset(0)
            : length(css.margin_bottom, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, 0) + bottomInset(0);
    }

    /**
     * On the baseline, the object and what its box puts around it; in the middle of the text
     * for vertical-align middle.
     */
    int getChunkDescentAscent(int start, int end) {
        int above = extra(true), below = extra(false);
        if (css.vertical_align_type == 20) {
            int ascent = above + height / 2 + css.getFontMetrics().getAscent() / 3;
            return ((above + height + below - ascent) << 16) + ascent;
        }
        return above + height + below;
    }

    /**
     * The top of the object below the top of a line with that ascent and descent.
     */
    int imageTop(int lineAscent, int lineDescent) {
        switch (css.vertical_align_type) {
        case 16:
        case 24:
            return extra(true);
        case 17:
        case 25:
            return lineAscent + lineDescent - height - extra(false);
        case 20:
            return lineAscent - (getChunkDescentAscent(0, 0) & 0xffff) + extra(true);
        default:
            return lineAscent - height - extra(false);
        }
    }

    void paintChunk(Graphics g, int start, int width, int lineDescent, int baseline) {
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return;
        int top = imageTop(baseline, lineDescent);
        g.translate(start, top);
        cssLayout.paintCallback(g, painter);
        if (alt != null) {
            Graphics cg = g.create(0, 0, this.width, height);
            cg.setColor(css.color);
            cg.setFont(css.getFont());
            FontMetrics fm = css.getFontMetrics();
            cg.drawString(alt, ImageObjectPainter.NOTFOUND_WIDTH + 2, (height - fm.getHeight()) / 2 + fm.getAscent());
            cg.dispose();
        }
        g.translate(-start, -top);
    }

    /** Adds the box's position in the document to p. */
    public void findAbsolutePosition(Point p) {
        int[] x = new int[1];
        BlockBox block = findLineBlock(x);
        if (block == null) {
            super.findAbsolutePosition(p);
            return;
        }
        int n = block.pointOfLinear(x[0], p);
        if (n >= 0) {
            int da = block.lines[3 * n + 2];
            p.y += imageTop(da & 0xffff, da >>> 16);
        }
        block.findAbsolutePosition(p);
    }

    /** Tells whether the box is shown: visible and laid out on a line, or a scroll box's. */
    public boolean checkIfVisible() {
        if (css == null || (css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return false;
        if (parentBox instanceof ScrollBox)
            return true;
        if (totalWidth <= 0)
            return false;
        int[] x = new int[1];
        BlockBox block = findLineBlock(x);
        return block != null && block.pointOfLinear(x[0], new Point()) >= 0;
    }

    /** The background the object stands on: that of the nearest box that has one. */
    public Color getBackgroundColor() {
        for (CSSBox b = parentBox; b != null; b = b.parentBox)
            if (b.css != null && b.css.background_color != null)
                return b.css.background_color;
        return Color.white;
    }

    /** The scroll box the object shows, when it is a scroller, or null. */
    public ScrollBox getScrollBox() {
        return parentBox instanceof ScrollBox ? (ScrollBox) parentBox : null;
    }
}
