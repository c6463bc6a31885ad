package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
 * A box of the layout tree: its element, computed style, place in the tree and size.
 *
 * <p>ox and oy place the border box of a block-level box in its parent's border box, and a float
 * in its float root (the nearest TableCellBox or PositionedBox, else the document); width and
 * height are the border box; minWidth and maxWidth include the margins. A box that lies on the
 * lines of a block instead has ox at its start on the block's run of inline content, counted in
 * cumulative width as the chunk protocol counts it (see BlockBox), relative to the content of
 * its inline parent.</p>
 *
 * <p>The chunk protocol of boxes on lines: calcBreaks gives the number of break opportunities
 * and sets totalWidth; getBreaks writes the cumulative width at each of them (negative for a
 * forced break) from the offset on; getChunkDescentAscent(start, end) gives
 * (descent &lt;&lt; 16) + ascent of the part [start, end); paintChunk(g, start, width, descent,
 * baseline) draws the part that starts at cumulative width start, g translated so that x = start
 * is where the part goes and y = 0 is the top of the line.</p>
 */
abstract class CSSBox {
    CSSAttribs css;
    CSSLayout cssLayout;
    DElement element;
    CSSBox parentBox;
    CSSBox next;
    int ox, oy, width, height;
    int minWidth, maxWidth, numBreaks, totalWidth;
    /** Number of dynamic (:hover, :active, :focus) styles of the box. */
    int dynamic;

    CSSBox(CSSLayout layout) {
        cssLayout = layout;
    }

    CSSBox(DElement e, CSSAttribs css, CSSLayout layout) {
        element = e;
        this.css = css;
        cssLayout = layout;
    }

    DNode getDomNode() {
        return element;
    }

    /**
     * 0 inline, 1 block (then a BlockBox), 2 float.
     */
    int getType() {
        return 0;
    }

    void setParentBox(CSSBox parent) {
        parentBox = parent;
    }

    CSSBox getParentBox() {
        return parentBox;
    }

    CSSBox getFirstChild() {
        return null;
    }

    /**
     * Frees the subtree. The painters of object boxes belong to the ObjectPool, which disposes
     * them itself.
     */
    void dispose() {
        for (CSSBox c = getFirstChild(); c != null;) {
            CSSBox n = c.next;
            c.dispose();
            c = n;
        }
        parentBox = null;
    }

    /**
     * Appends a child and returns the box that takes the following siblings: this one. A box
     * that holds no children hands the child to its parent.
     */
    CSSBox addChild(CSSBox child) {
        return parentBox != null ? parentBox.addChild(child) : this;
    }

    void notifyChildrenGenerated() {
    }

    // ---- the chunk protocol; a box with nothing to show on a line has no breaks

    int calcBreaks() {
        return 0;
    }

    int getBreaks(int[] breaks, int offset) {
        return 0;
    }

    int getChunkDescentAscent(int start, int end) {
        return 0;
    }

    void paintChunk(Graphics g, int start, int width, int lineDescent, int baseline) {
    }

    boolean isEmpty() {
        return false;
    }

    /**
     * Tells whether a piece of a run at [start, start + width) takes part in the part [from, to)
     * of the run; a piece of no width does where it stands, or at the end of an empty part.
     */
    static boolean onPart(int start, int width, int from, int to) {
        if (width > 0)
            return start < to && start + width > from;
        return start >= from && (start < to || start == to && from == to);
    }

    /**
     * The widths of a box that lies on lines are those of its chunks.
     */
    void calcMinMaxWidths() {
        calcBreaks();
        minWidth = maxWidth = totalWidth;
    }

    void layout(int width, int height, FloatManager floats) {
        this.width = width;
    }

    void paint(Graphics g) {
    }

    // ---- lengths of the style

    /** A length that is a percentage of whole when its bit is set in the style. */
    final int length(int value, int percentageBit, int whole) {
        if (value == CSSAttribs.AUTO)
            return 0;
        return (css.percentage_flag & percentageBit) != 0 ? value * whole / 100 : value;
    }

    final int marginLeft(int whole) {
        return length(css.margin_left, CSSAttribs.PERCENTAGE_MARGIN_LEFT, whole);
    }

    final int marginRight(int whole) {
        return length(css.margin_right, CSSAttribs.PERCENTAGE_MARGIN_RIGHT, whole);
    }

    /** Border and padding left of the content. */
    final int leftInset(int whole) {
        return css.border_left_width + length(css.padding_left, CSSAttribs.PERCENTAGE_PADDING_LEFT, whole);
    }

    final int rightInset(int whole) {
        return css.border_right_width + length(css.padding_right, CSSAttribs.PERCENTAGE_PADDING_RIGHT, whole);
    }

    final int topInset(int whole) {
        return css.border_top_width + length(css.padding_top, CSSAttribs.PERCENTAGE_PADDING_TOP, whole);
    }

    final int bottomInset(int whole) {
        return css.border_bottom_width + length(css.padding_bottom, CSSAttribs.PERCENTAGE_PADDING_BOTTOM, whole);
    }

    /** The nearest block ancestor, whose content width percentages refer to. */
    final BlockBox containingBlock() {
        CSSBox b = parentBox;
        while (b != null && !(b instanceof BlockBox))
            b = b.parentBox;
        return (BlockBox) b;
    }

    /**
     * For a box on the lines of a block: puts its start on the block's run of inline content in
     * x[0] and returns the block; null for a box that is not on lines.
     */
    final BlockBox findLineBlock(int[] x) {
        int pos = ox;
        CSSBox c = this;
        CSSBox p = parentBox;
        while (p instanceof InlineBox && !(p instanceof ButtonBox)) {
            pos += p.ox + ((InlineBox) p).left;
            c = p;
            p = p.parentBox;
        }
        if (p instanceof BlockBox && ((BlockBox) p).holdsOnLines(c)) {
            x[0] = pos + p.css.text_indent;
            return (BlockBox) p;
        }
        return null;
    }

    /**
     * Adds the absolute document position of the box to p.
     */
    void findAbsolutePosition(Point p) {
        findPosition(0, p);
    }

    /**
     * Adds to p the absolute position of the point that lies offset along the box's run (for a
     * box on lines; the top of the line) and returns true, or adds that of the box itself and
     * returns false.
     */
    final boolean findPosition(int offset, Point p) {
        int[] x = new int[1];
        BlockBox block = findLineBlock(x);
        if (block != null) {
            block.pointOfLinear(x[0] + offset, p);
            block.findAbsolutePosition(p);
            return true;
        }
        p.x += ox;
        p.y += oy;
        if (parentBox != null)
            parentBox.findAbsolutePosition(p);
        return false;
    }

    /**
     * Fills r with the box's absolute bounding box: the union of its line rectangles for a box on
     * lines.
     */
    void findBoundingBox(Rectangle r) {
        int[] x = new int[1];
        BlockBox block = findLineBlock(x);
        if (block != null) {
            block.recordBoundingBoxForInline(r, x[0], totalWidth);
            if (block.css.position != 126 && block.css.position != 6 && block.parentBox != null) {
                Point p = new Point();
                block.parentBox.findAbsolutePosition(p);
                r.translate(p.x, p.y);
            }
            return;
        }
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    /**
     * Returns the box under (x, y), given relative to the parent's box, and puts the point
     * relative to the returned box in cpt; null when the point is outside.
     */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        x -= ox;
        y -= oy;
        if (x < 0 || y < 0 || x >= width || y >= height)
            return null;
        cpt.x = x;
        cpt.y = y;
        return this;
    }

    /**
     * Puts the style of a pointer or focus state in place, for this box and the ancestors that
     * have such styles: 5 over, 7 out, 3 pressed, 4 released, 21 focus, 22 blur.
     */
    void applyDynamicStyle(int eventType) {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            if (b.dynamic <= 0)
                continue;
            CSSAttribs[] styles = (CSSAttribs[]) cssLayout.dynamicStyles.get(b.getDomNode());
            if (styles == null)
                continue;
            CSSAttribs s;
            switch (eventType) {
            case 3:
            case 5:
            case 21:
                s = styles[eventType];
                break;
            case 4:
                s = styles[5] != null ? styles[5] : styles[0];
                break;
            case 7:
            case 22:
                s = styles[0];
                break;
            default:
                return;
            }
            if (s != null && s != b.css) {
                b.css = s;
                b.reqRepaint();
            }
        }
    }

    /**
     * Sets or clears the visibility bit of the box and of the children that inherit it.
     */
    void propagateVisibility(short misc, boolean visible) {
        short bit = (short) (misc & CSSAttribs.MISC_VISIBILITY);
        for (CSSBox c = getFirstChild(); c != null; c = c.next) {
            if (c.css != null && c.css != css && (c.css.misc & CSSAttribs.MISC_INHERIT) != 0) {
                c.css.misc = (short) ((c.css.misc & ~CSSAttribs.MISC_VISIBILITY) | bit);
                c.propagateVisibility(c.css.misc, visible);
            }
        }
    }

    /**
     * Drops the widths computed for this box and its ancestors; with the top box's minWidth at 0
     * the layout no longer counts as valid.
     */
    public void invalidate() {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            b.minWidth = b.maxWidth = 0;
        }
    }

    /**
     * Asks for the layout to be done again.
     */
    public void reqReflow() {
        if (cssLayout != null) {
            cssLayout.refresh();
        }
    }

    public void reqRepaint() {
        if (cssLayout != null && cssLayout.docPane != null) {
            cssLayout.docPane.reqRepaint();
        }
    }

    /**
     * Turns the URL the style names into the image, loaded through the document's pool.
     */
    void loadBackgroundImage(DDocument doc) {
        if (css.background_image instanceof String) {
            ThePilot pilot = doc.getPilot();
            css.background_image = pilot == null ? null
                : pilot.objectPool.loadImage(doc.resolveUrl((String) css.background_image));
        }
    }

    /**
     * Fills the rectangle (x, y, w, h) with the background colour and image of the style; the
     * top box with no background paints the canvas white. The image is tiled as the repeat bits
     * say, from the left or right (BACKGROUND_ALIGN_RIGHT) edge, offset by offset down for a
     * fixed background.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int offset) {
        Color color = css.background_color;
        if (color == null && parentBox == null && css.background_image == null)
            color = Color.white;
        if (clip != null) {
            Rectangle r = clip.intersection(new Rectangle(x, y, w, h));
            if (r.isEmpty())
                return;
        }
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        if (!(css.background_image instanceof Image))
            return;
        Image image = (Image) css.background_image;
        ImageObserver observer = new Repainter(this);
        int iw = image.getWidth(observer);
        int ih = image.getHeight(observer);
        if (iw <= 0 || ih <= 0)
            return;
        int params = css.background_params;
        if ((params & (CSSAttribs.BACKGROUND_NOREPEAT_X | CSSAttribs.BACKGROUND_NOREPEAT_Y
                       | CSSAttribs.BACKGROUND_PRETILED)) == 0 && iw * ih < 256) {
            // a small tile repeated both ways is drawn as a bigger one, made once
            Image tiled = pretile(image, iw, ih);
            if (tiled != null && tiled.getWidth(observer) > 0) {
                css.background_image = image = tiled;
                css.background_params |= CSSAttribs.BACKGROUND_PRETILED;
                iw = image.getWidth(observer);
                ih = image.getHeight(observer);
            }
        }
        Graphics g2 = g.create();
        g2.clipRect(x, y, w, h);
        int x0 = (params & CSSAttribs.BACKGROUND_ALIGN_RIGHT) != 0 ? x + w - iw : x;
        int y0 = y + ((params & CSSAttribs.BACKGROUND_FIXED) != 0 ? offset : 0);
        int x1 = x0, x2 = x0 + iw, y1 = y0, y2 = y0 + ih;
        if ((params & CSSAttribs.BACKGROUND_NOREPEAT_X) == 0) {
            x1 = x0 - (x0 - x + iw - 1) / iw * iw;
            x2 = x + w;
        }
        if ((params & CSSAttribs.BACKGROUND_NOREPEAT_Y) == 0) {
            y1 = y0 - (y0 - y + ih - 1) / ih * ih;
            y2 = y + h;
        }
        if (clip != null) {
            // only the tiles that meet the clip are drawn
            if (clip.y > y1)
                y1 += (clip.y - y1) / ih * ih;
            if (clip.x > x1)
                x1 += (clip.x - x1) / iw * iw;
            y2 = Math.min(y2, clip.y + clip.height);
            x2 = Math.min(x2, clip.x + clip.width);
        }
        for (int ty = y1; ty < y2; ty += ih)
            for (int tx = x1; tx < x2; tx += iw)
                g2.drawImage(image, tx, ty, observer);
        g2.dispose();
    }

    /** The image w by h repeated into one of at least 64 by 64 pixels, or null. */
    private static Image pretile(Image image, int w, int h) {
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, true);
        try {
            if (!grabber.grabPixels())
                return null;
        } catch (InterruptedException ex) {
            return null;
        }
        TileProducer producer = new TileProducer((63 + w) / w, (63 + h) / h);
        producer.makeTile(grabber.getPixels(), grabber.getColorModel(), w, h);
        return Toolkit.getDefaultToolkit().createImage(producer);
    }

    /**
     * Draws the borders of the style around the rectangle (x, y, w, h).
     */
    void paintBorders(Graphics g, int x, int y, int w, int h) {
        paintBorder(g, css.border_top_style, css.border_top_color, css.border_top_width, 0, x, y, w, h);
        paintBorder(g, css.border_right_style, css.border_right_color, css.border_right_width, 1, x, y, w, h);
        paintBorder(g, css.border_bottom_style, css.border_bottom_color, css.border_bottom_width, 2, x, y, w, h);
        paintBorder(g, css.border_left_style, css.border_left_color, css.border_left_width, 3, x, y, w, h);
    }

    /**
     * One side (0 top, 1 right, 2 bottom, 3 left) of the border, in the style's keyword: dotted
     * and dashed in segments, double as two lines, inset, outset, groove and ridge shaded.
     */
    private void paintBorder(Graphics g, int style, Color color, int bw, int side, int x, int y, int w, int h) {
        if (bw <= 0 || style == 8 || style == 121)
            return;
        if (color == null)
            color = css.color;
        boolean topLeft = side == 0 || side == 3;
        Color dark = color.darker(), light = color.brighter();
        int step = style == 9 ? bw : style == 10 ? 3 * bw : 0;
        for (int i = 0; i < bw; i++) {
            boolean outer = i < (bw + 1) / 2;
            if (style == 12 && bw >= 3 && i >= bw / 3 && i < bw - bw / 3)
                continue;
            switch (style) {
            case 7: g.setColor(topLeft ? dark : light); break;
            case 26: g.setColor(topLeft ? light : dark); break;
            case 13: g.setColor(topLeft == outer ? dark : light); break;
            case 14: g.setColor(topLeft == outer ? light : dark); break;
            default: g.setColor(color); break;
            }
            switch (side) {
            case 0: line(g, x + i, y + i, x + w - 1 - i, y + i, step); break;
            case 1: line(g, x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i, step); break;
            case 2: line(g, x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i, step); break;
            default: line(g, x + i, y + i, x + i, y + h - 1 - i, step); break;
            }
        }
    }

    /** A straight line, in segments of step pixels with gaps as long when step is not 0. */
    static void line(Graphics g, int x1, int y1, int x2, int y2, int step) {
        if (step == 0) {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        if (y1 == y2) {
            for (int x = x1; x <= x2; x += 2 * step)
                g.drawLine(x, y1, Math.min(x + step - 1, x2), y1);
        } else {
            for (int y = y1; y <= y2; y += 2 * step)
                g.drawLine(x1, y, x1, Math.min(y + step - 1, y2));
        }
    }

    /**
     * Repaints the box as its background image comes in.
     */
    private static class Repainter implements ImageObserver {
        private CSSBox box;

        Repainter(CSSBox box) {
            this.box = box;
        }

        public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
            if ((flags & (ALLBITS | FRAMEBITS)) != 0)
                box.reqRepaint();
            return (flags & (ALLBITS | ERROR | ABORT)) == 0;
        }
    }
}
