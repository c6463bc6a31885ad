package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A block with overflow: scroll, shown in the flow through its ObjectBox. That box holds the
 * scroller and fills the block's content area; the content is laid out to the scroller's view
 * and painted there, at the view's scroll position, from an origin of its own.
 */
public class ScrollBox extends BlockBox {
    private ObjectBox objectBox;
    private final BlockBox content;
    private final FloatPainter floats = new FloatPainter();
    private int scrollX, scrollY;

    ScrollBox(DElement e, CSSAttribs css, CSSLayout layout, byte layoutMode) {
        super(e, css, layout, layoutMode);
        content = new BlockBox(null, new CSSAttribs(layout.sdata, css), layout, layoutMode) {
            // the controls in the content are placed in the scroller's view
            void findAbsolutePosition(Point p) {
            }
        };
        content.setParentBox(this);
    }

    /** The ObjectBox of the scroller is kept apart; the other children go to the content. */
    CSSBox addChild(CSSBox child) {
        if (child instanceof ObjectBox) {
            objectBox = (ObjectBox) child;
            child.setParentBox(this);
        } else {
            content.addChild(child);
        }
        return this;
    }

    void dispose() {
        super.dispose();
        content.dispose();
        if (objectBox != null)
            objectBox.dispose();
        floats.clear();
    }

    ObjectBox getObjectBox() {
        return objectBox;
    }

    /**
     * Lays the block out as one of no content; the scroller fills its content area, which an
     * auto height makes as high as the content laid out at its width.
     */
    void layout(int width, int height, FloatManager fm) {
        super.layout(width, height, fm);
        if (objectBox == null)
            return;
        int cw = Math.max(width - leftInset(width) - rightInset(width), 0);
        int ch = Math.max(this.height - topInset(width) - bottomInset(width), 0);
        if (css.height == CSSAttribs.AUTO) {
            layoutScrollable(cw, -1);
            ch = content.height;
            this.height += ch;
            fm.mark(this.height);
        }
        objectBox.ox = leftInset(width);
        objectBox.oy = topInset(width);
        objectBox.width = objectBox.totalWidth = cw;
        objectBox.height = ch;
        objectBox.getObjectPainter().setPainterSize(cw, ch);
    }

    /** In the scroller's content area, the content's box at the scroll position. */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        if (objectBox != null) {
            int cx = x - ox - objectBox.ox, cy = y - oy - objectBox.oy;
            if (cx >= 0 && cy >= 0 && cx < objectBox.width && cy < objectBox.height) {
                CSSBox hit = floats.getBoxAt(cx + scrollX, cy + scrollY, cpt);
                if (hit == null)
                    hit = content.getBoxAt(cx + scrollX, cy + scrollY, cpt);
                if (hit != null)
                    return hit;
            }
        }
        return super.getBoxAt(x, y, cpt);
    }

    void paint(Graphics g) {
        super.paint(g);
        if (objectBox != null && (css.misc & CSSAttribs.MISC_VISIBILITY) != 0) {
            int x = ox + objectBox.ox, y = oy + objectBox.oy;
            g.translate(x, y);
            cssLayout.paintCallback(g, objectBox.getObjectPainter());
            g.translate(-x, -y);
        }
    }

    /** Lays the content out to the width of the scroller's view, shown again from its top. */
    public void layoutScrollable(int width, int height) {
        scrollX = scrollY = 0;
        content.calcMinMaxWidths();
        FloatManager fm = new FloatManager(0, width);
        content.layout(width, height, fm);
        content.height += fm.skipTill(width);
        floats.clear();
        if (fm.getFirstFloater() != null)
            floats.add(fm.getFirstFloater());
    }

    public int getScrollableWidth() {
        return Math.max(content.width, content.minWidth);
    }

    public int getScrollableHeight() {
        return content.height;
    }

    /** The view shows the content from (x, y); events over it hit the content there. */
    public void setScrollPosition(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /** Paints the content on the background it stands on. */
    public void paintScrollable(Graphics g) {
        Rectangle r = g.getClipBounds();
        if (r != null && objectBox != null) {
            g.setColor(objectBox.getBackgroundColor());
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        floats.paintNegativeZ_Indices(g);
        content.paint(g);
        floats.paintPositiveZ_Indices(g);
    }
}
