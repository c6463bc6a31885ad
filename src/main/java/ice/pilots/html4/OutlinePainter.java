package ice.pilots.html4;

import java.awt.Graphics;
import java.util.Vector;

/**
 * Collects the outlines of boxes while they paint and draws them over everything.
 */
class OutlinePainter {
    private Vector outlines = new Vector();

    void clear() {
        outlines.removeAllElements();
    }

    void addRectangle(CSSBox box, int x, int y, int w, int h) { throw new UnsupportedOperationException("GAP: painting"); }
    void paint(Graphics g) { throw new UnsupportedOperationException("GAP: painting"); }
}
