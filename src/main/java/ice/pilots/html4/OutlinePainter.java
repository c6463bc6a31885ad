package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Collects the outlines of boxes while they paint and draws them over everything.
 */
class OutlinePainter {
    private Vector outlines = new Vector();

    void clear() {
        outlines.removeAllElements();
    }

    /**
     * Notes the outline of a rectangle that box paints: (x, y) is on its run and line for a
     * box on lines, else in the box.
     */
    void addRectangle(CSSBox box, int x, int y, int w, int h) {
        Point p = new Point();
        if (!box.findPosition(x, p))
            p.x += x;
        outlines.addElement(new Object[] {new Rectangle(p.x, p.y + y, w, h), box.css});
    }

    /** Draws the outlines around their rectangles, in their width, colour and style. */
    void paint(Graphics g) {
        for (int i = 0; i < outlines.size(); i++) {
            Object[] o = (Object[]) outlines.elementAt(i);
            Rectangle r = (Rectangle) o[0];
            CSSAttribs css = (CSSAttribs) o[1];
            g.setColor(css.outline_color != null ? css.outline_color : css.color);
            int step = css.outline_style == 9 ? 1 : css.outline_style == 10 ? 3 : 0;
            for (int k = 1; k <= Math.max(css.outline_width, 1); k++) {
                int x1 = r.x - k, y1 = r.y - k, x2 = r.x + r.width - 1 + k, y2 = r.y + r.height - 1 + k;
                CSSBox.line(g, x1, y1, x2, y1, step);
                CSSBox.line(g, x1, y2, x2, y2, step);
                CSSBox.line(g, x1, y1, x1, y2, step);
                CSSBox.line(g, x2, y1, x2, y2, step);
            }
        }
    }
}
