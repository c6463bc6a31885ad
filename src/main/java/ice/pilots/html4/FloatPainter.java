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

    /** Paints the floats whose z-index is below 0, in z-index order. */
    void paintNegativeZ_Indices(Graphics g) {
        paint(g, Integer.MIN_VALUE, -1);
    }

    /** Paints the other floats, in z-index order. */
    void paintPositiveZ_Indices(Graphics g) {
        paint(g, 0, Integer.MAX_VALUE);
    }

    private void paint(Graphics g, int from, int to) {
        int z = from;
        while (true) {
            // the floats of the lowest z-index not painted yet, in their order
            int nextZ = Integer.MAX_VALUE;
            boolean any = false;
            for (CSSBox b = first; b != null; b = b.next) {
                int bz = b.css.z_index;
                if (bz == z) {
                    b.paint(g);
                } else if (bz > z && bz <= to && bz < nextZ) {
                    nextZ = bz;
                    any = true;
                }
            }
            if (!any)
                return;
            z = nextZ;
        }
    }

    /** The box under (x, y) among the floats, the last painted first. */
    CSSBox getBoxAt(int x, int y, Point cpt) {
        CSSBox hit = null;
        int hitZ = Integer.MIN_VALUE;
        for (CSSBox b = first; b != null; b = b.next) {
            Point p = new Point();
            CSSBox box = b.getBoxAt(x, y, p);
            if (box != null && (hit == null || b.css.z_index >= hitZ)) {
                hit = box;
                hitZ = b.css.z_index;
                cpt.setLocation(p);
            }
        }
        return hit;
    }
}
