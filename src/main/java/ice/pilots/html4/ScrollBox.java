package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A block with overflow: scroll, shown in the flow through its ObjectBox: the scroller that
 * the object pool gives it fills the box inside its border, and lays the content out and
 * paints it through layoutScrollable and paintScrollable. Positions inside the box are relative
 * to its content, as the scroller places the controls it holds.
 */
public class ScrollBox extends BlockBox {
    private ObjectBox objectBox;
    private int scrollX, scrollY;
    /** The size the scroller gave the content, and the size the content takes. */
    private int viewWidth, viewHeight, scrollableWidth, scrollableHeight;

    ScrollBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
    }

    ObjectBox getObjectBox() {
        return objectBox;
    }

    /** The scroller's box stays apart from the content. */
    CSSBox addChild(CSSBox child) {
        if (!(child instanceof ObjectBox))
            return super.addChild(child);
        objectBox = (ObjectBox) child;
        child.setParentBox(this);
        return this;
    }

    /**
     * Takes the height of its content when it has none of its own, and gives the scroller the
     * room inside the border.
     */
    void layout(int width, int height, FloatManager fm) {
        super.layout(width, height, new FloatManager(0, width));
        if (viewWidth > 0)
            layoutScrollable(viewWidth, viewHeight);
        if (objectBox != null) {
            objectBox.ox = css.border_left_width;
            objectBox.oy = css.border_top_width;
            objectBox.width = width - css.border_left_width - css.border_right_width;
            objectBox.height = this.height - css.border_top_width - css.border_bottom_width;
            objectBox.getObjectPainter().setPainterSize(objectBox.width, objectBox.height);
        }
        fm.mark(this.height);
    }

    /** Lays the content out in the view the scroller has for it. */
    public void layoutScrollable(int width, int height) {
        int w = this.width, h = this.height;
        int own = css.height;
        viewWidth = width;
        viewHeight = height;
        // the content takes the view's width with the box's padding, and its own height
        css.height = CSSAttribs.AUTO;
        super.layout(width + css.border_left_width + css.border_right_width, -1, new FloatManager(0, width));
        css.height = own;
        scrollableWidth = Math.max(width, this.width - css.border_left_width - css.border_right_width);
        scrollableHeight = Math.max(height, this.height - css.border_top_width - css.border_bottom_width);
        this.width = w;
        this.height = h;
    }

    public int getScrollableWidth() {
        return scrollableWidth;
    }

    public int getScrollableHeight() {
        return scrollableHeight;
    }

    public void setScrollPosition(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /** Paints the content in the scroller's view, whose origin is the box's padding edge. */
    public void paintScrollable(Graphics g) {
        int dx = css.border_left_width, dy = css.border_top_width;
        Rectangle clip = g.getClipBounds();
        if (clip != null && objectBox != null) {
            g.setColor(objectBox.getBackgroundColor());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        g.translate(-dx, -dy);
        paintContent(g);
        g.translate(dx, dy);
    }

    /** In the flow: the background, the border and the scroller. */
    void paint(Graphics g) {
        g.translate(ox, oy);
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {
            paintBackground(g, g.getClipBounds(), 0, 0, width, height, 0);
            paintBorders(g, 0, 0, width, height);
        }
        if (objectBox != null) {
            g.translate(objectBox.ox, objectBox.oy);
            cssLayout.paintCallback(g, objectBox.getObjectPainter());
            g.translate(-objectBox.ox, -objectBox.oy);
        }
        g.translate(-ox, -oy);
    }

    /** A point in the view is one of the content, moved by the scroll position. */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        x -= ox;
        y -= oy;
        if (x < 0 || y < 0 || x >= width || y >= height)
            return null;
        return contentBoxAt(x + scrollX, y + scrollY, cpt);
    }

    boolean holdsOnLines(CSSBox child) {
        return child != objectBox && super.holdsOnLines(child);
    }

    /**
     * Positions inside are relative to the scroller's view; the scroller's own box is placed in
     * the document as the box is.
     */
    void findAbsolutePosition(Point p) {
        p.x -= css.border_left_width;
        p.y -= css.border_top_width;
    }

    /** The box's own place in the document, for its scroller. */
    void findScrollerPosition(Point p) {
        p.x += ox + objectBox.ox;
        p.y += oy + objectBox.oy;
        if (parentBox != null)
            parentBox.findAbsolutePosition(p);
    }
}
