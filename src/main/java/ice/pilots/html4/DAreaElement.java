package ice.pilots.html4;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * An area of an image map. Its place is that of the image using the map, moved and
 * sized by its shape and coordinates.
 */
public class DAreaElement extends DHrefElement {
    DAreaElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** Fills <code>r</code> with the bounds of the area in the document. */
    public void findBoundingBox(Rectangle r) {
        String name = parent instanceof DElement ? ((DElement) parent).getAttribute(63) : null;
        Vector users = new Vector();
        if (name != null) {
            doc.collect(users, -1, 112, "#" + name);
        }
        if (users.isEmpty() || doc.pilot == null) {
            return;
        }
        doc.pilot.getView().findBoundingBox((DNode) users.elementAt(0), r);
        String shape = getAttribute(99);
        int[] v = coords();
        if (v == null || "default".equalsIgnoreCase(shape)) {
            return;
        }
        int x1, y1, x2, y2;
        if (shape != null && shape.toLowerCase().startsWith("circ") && v.length >= 3) {
            x1 = v[0] - v[2];
            y1 = v[1] - v[2];
            x2 = v[0] + v[2];
            y2 = v[1] + v[2];
        } else {
            x1 = y1 = Integer.MAX_VALUE;
            x2 = y2 = Integer.MIN_VALUE;
            for (int i = 0; i + 1 < v.length; i += 2) {
                x1 = Math.min(x1, v[i]);
                x2 = Math.max(x2, v[i]);
                y1 = Math.min(y1, v[i + 1]);
                y2 = Math.max(y2, v[i + 1]);
            }
            if (x1 > x2) {
                return;
            }
        }
        r.x += x1;
        r.y += y1;
        r.width = x2 - x1;
        r.height = y2 - y1;
    }

    /** The numbers of the coords attribute, or null without one. */
    private int[] coords() {
        String coords = getAttribute(32);
        if (coords == null) {
            return null;
        }
        String[] c = coords.trim().split("[ ,]+");
        int[] v = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            v[i] = CSSUtil.parseInt(c[i], 0);
        }
        return v;
    }

    /**
     * Tells whether the point, relative to the image, lies in the area: in its rect (the shape
     * when none is given), circle or polygon, or anywhere for the default shape.
     */
    boolean contains(int x, int y) {
        String shape = getAttribute(99);
        shape = shape == null ? "rect" : shape.toLowerCase();
        if (shape.equals("default")) {
            return true;
        }
        int[] v = coords();
        if (v == null) {
            return false;
        }
        if (shape.startsWith("circ")) {
            return v.length >= 3 && (x - v[0]) * (x - v[0]) + (y - v[1]) * (y - v[1]) <= v[2] * v[2];
        }
        if (shape.startsWith("poly")) {
            Polygon p = new Polygon();
            for (int i = 0; i + 1 < v.length; i += 2) {
                p.addPoint(v[i], v[i + 1]);
            }
            return p.contains(x, y);
        }
        return v.length >= 4 && x >= Math.min(v[0], v[2]) && x < Math.max(v[0], v[2])
            && y >= Math.min(v[1], v[3]) && y < Math.max(v[1], v[3]);
    }
}
