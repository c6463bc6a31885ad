package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * The relatively and absolutely positioned boxes of a layout, laid out and painted after the
 * normal flow.
 */
class BoxList {
    private Vector boxes = new Vector();

    void clear() {
        boxes.removeAllElements();
    }

    void addChild(CSSBox box, CSSBox parent) {
        boxes.addElement(box);
    }

    /**
     * Returns the box of node among the positioned boxes and their descendants, or null.
     */
    CSSBox findCSSBox(DNode node) {
        for (int i = 0; i < boxes.size(); i++) {
            CSSBox box = find((CSSBox) boxes.elementAt(i), node);
            if (box != null)
                return box;
        }
        return null;
    }

    private static CSSBox find(CSSBox box, DNode node) {
        if (box.getDomNode() == node)
            return box;
        for (CSSBox child = box.getFirstChild(); child != null; child = child.next) {
            CSSBox found = find(child, node);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Lays out the absolutely placed boxes after the flow: each in the padding box of its
     * nearest positioned ancestor (the document when there is none), at its left, top, right
     * or bottom, or where its parent's content starts for the sides left auto. The relatively
     * placed boxes took their place in the flow.
     */
    void layout(CSSBox topBox) {
        for (int i = 0; i < boxes.size(); i++) {
            CSSBox box = (CSSBox) boxes.elementAt(i);
            if (box.css.position != 6)
                continue;
            Point origin = new Point();
            if (box.parentBox != null)
                box.parentBox.findAbsolutePosition(origin);
            CSSBox cb = box.parentBox;
            while (cb != null && !(cb instanceof PositionedBox))
                cb = cb.parentBox;
            if (cb == null)
                cb = topBox;
            Point at = new Point();
            cb.findAbsolutePosition(at);
            at.translate(cb.css.border_left_width, cb.css.border_top_width);
            int w = cb.width - cb.css.border_left_width - cb.css.border_right_width;
            int h = cb.height - cb.css.border_top_width - cb.css.border_bottom_width;
            Point inFlow = new Point(origin);
            if (box.parentBox != null)
                inFlow.translate(box.parentBox.leftInset(w), box.parentBox.topInset(w));
            place(box, at.x, at.y, w, h, inFlow.x, inFlow.y);
            box.ox -= origin.x;
            box.oy -= origin.y;
        }
    }

    /**
     * Lays a box out in the area (x, y, w, h) and puts it at its sides there; a side left
     * auto puts it at staticX or staticY.
     */
    static void place(CSSBox box, int x, int y, int w, int h, int staticX, int staticY) {
        CSSAttribs css = box.css;
        box.calcMinMaxWidths();
        int ml = box.marginLeft(w), mr = box.marginRight(w);
        int bw;
        if (css.width != CSSAttribs.AUTO)
            bw = box.length(css.width, CSSAttribs.PERCENTAGE_WIDTH, w) + box.leftInset(w) + box.rightInset(w);
        else
            bw = Math.min(Math.max(box.minWidth, w), box.maxWidth) - ml - mr;
        bw = Math.max(bw, 0);
        box.layout(bw, h, new FloatManager(0, bw));
        if (css.left != CSSAttribs.AUTO)
            box.ox = x + box.length(css.left, CSSAttribs.PERCENTAGE_LEFT, w) + ml;
        else if (css.right != CSSAttribs.AUTO)
            box.ox = x + w - box.length(css.right, CSSAttribs.PERCENTAGE_RIGHT, w) - mr - bw;
        else
            box.ox = staticX + ml;
        int mt = box.length(css.margin_top, CSSAttribs.PERCENTAGE_MARGIN_TOP, w);
        if (css.top != CSSAttribs.AUTO)
            box.oy = y + box.length(css.top, CSSAttribs.PERCENTAGE_TOP, h) + mt;
        else if (css.bottom != CSSAttribs.AUTO)
            box.oy = y + h - box.length(css.bottom, CSSAttribs.PERCENTAGE_BOTTOM, h)
                - box.length(css.margin_bottom, CSSAttribs.PERCENTAGE_MARGIN_BOTTOM, w) - box.height;
        else
            box.oy = staticY + mt;
    }

    /** The boxes in the order they paint: by z-index, then as they were added. */
    private Vector painted() {
        Vector v = new Vector();
        for (int i = 0; i < boxes.size(); i++) {
            CSSBox box = (CSSBox) boxes.elementAt(i);
            int k = v.size();
            while (k > 0 && ((CSSBox) v.elementAt(k - 1)).css.z_index > box.css.z_index)
                k--;
            v.insertElementAt(box, k);
        }
        return v;
    }

    /** The box under (x, y), in document coordinates, the last painted first. */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        Vector v = painted();
        for (int i = v.size() - 1; i >= 0; i--) {
            CSSBox box = (CSSBox) v.elementAt(i);
            Point p = new Point();
            if (box.parentBox != null)
                box.parentBox.findAbsolutePosition(p);
            CSSBox hit = box.getBoxAt(x - p.x, y - p.y, cpt);
            if (hit != null)
                return hit;
        }
        return null;
    }

    /** Paints the boxes over the flow, in z-index order. */
    void paint(Graphics g) {
        Vector v = painted();
        for (int i = 0; i < v.size(); i++) {
            CSSBox box = (CSSBox) v.elementAt(i);
            Point p = new Point();
            if (box.parentBox != null)
                box.parentBox.findAbsolutePosition(p);
            g.translate(p.x, p.y);
            box.paint(g);
            g.translate(-p.x, -p.y);
        }
    }
}
