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

    void dispose() { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox addChild(CSSBox child) { throw new UnsupportedOperationException("GAP: layout"); }
    void notifyChildrenGenerated() { throw new UnsupportedOperationException("GAP: layout"); }
    void calcMinMaxWidths() { throw new UnsupportedOperationException("GAP: layout"); }
    void layout(int width, int height, FloatManager floats) { throw new UnsupportedOperationException("GAP: layout"); }
    void findAbsolutePosition(Point p) { throw new UnsupportedOperationException("GAP: layout"); }
    void findBoundingBox(Rectangle r) { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox getBoxAt(int x, int y, Point cpt) { throw new UnsupportedOperationException("GAP: layout"); }
    void applyDynamicStyle(int eventType) { throw new UnsupportedOperationException("GAP: layout"); }
    void propagateVisibility(short misc, boolean visible) { throw new UnsupportedOperationException("GAP: layout"); }
    void invalidate() { throw new UnsupportedOperationException("GAP: layout"); }
    void reqReflow() { throw new UnsupportedOperationException("GAP: layout"); }
    void loadBackgroundImage(DDocument doc) { throw new UnsupportedOperationException("GAP: painting"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int offset) { throw new UnsupportedOperationException("GAP: painting"); }
    void reqRepaint() { throw new UnsupportedOperationException("GAP: painting"); }
}
