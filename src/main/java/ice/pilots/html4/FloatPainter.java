package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * The floats of a layout, a list linked through CSSBox.next, painted in z-index order.
 */
class FloatPainter {
    private CSSBox first;

    void clear() {
        first = null;
    }

    /**
     * Appends the list of floats that starts at box.
     */
    void add(CSSBox box) {
        if (first == null) {
            first = box;
        } else {
            CSSBox last = first;
            while (last.next != null)
                last = last.next;
            last.next = box;
        }
    }

    CSSBox getFirst() {
        return first;
    }

    void paintNegativeZ_Indices(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
    void paintPositiveZ_Indices(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
    CSSBox getBoxAt(int x, int y, Point cpt) { throw new UnsupportedOperationException("GAP: layout"); }
}
