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

    void layout(CSSBox topBox) { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox getBoxAt(int x, int y, Point cpt) { throw new UnsupportedOperationException("GAP: layout"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
}
