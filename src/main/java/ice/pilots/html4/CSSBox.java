package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A box of the layout tree: its element, computed style, place in the tree and size.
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
    void calcMinMaxWidths() { throw new UnsupportedOperationException("GAP: layout"); }
    void layout(int width, int height, FloatManager floats) { throw new UnsupportedOperationException("GAP: layout"); }
    void findAbsolutePosition(Point p) { throw new UnsupportedOperationException("GAP: layout"); }
    void findBoundingBox(Rectangle r) { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox getBoxAt(int x, int y, Point cpt) { throw new UnsupportedOperationException("GAP: layout"); }
    void applyDynamicStyle(int eventType) { throw new UnsupportedOperationException("GAP: layout"); }
    void propagateVisibility(short misc, boolean visible) { throw new UnsupportedOperationException("GAP: layout"); }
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
    void loadBackgroundImage(DDocument doc) { throw new UnsupportedOperationException("GAP: painting"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int offset) { throw new UnsupportedOperationException("GAP: painting"); }
    public void reqRepaint() {
        if (cssLayout != null && cssLayout.docPane != null) {
            cssLayout.docPane.reqRepaint();
        }
    }
}
