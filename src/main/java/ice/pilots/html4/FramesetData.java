package ice.pilots.html4;

import ice.storm.DocPane;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The frameset tree of a document: frame rectangles, child viewports, dividers and the frameset
 * onload. A frame that loads a page holds back the document's onload until the page is loaded.
 */
class FramesetData implements PropertyChangeListener {
    private ThePilot pilot;
    /** The outermost frameset, and the one being filled. */
    private Frameset root, current;
    /** The frames still loading, each with the tag of the onload blocker it holds. */
    private Hashtable loading = new Hashtable();
    /** Where the frameset was laid out last. */
    private int x, y, width, height;

    /**
     * A frameset: its rows and cols, and its cells row by row, each a frame's viewport or a
     * frameset, with its divider.
     */
    private static class Frameset {
        DElement element;
        int[] divsX, symbX, divsY, symbY;
        /** the sizes last laid out */
        int[] widths, heights;
        Frameset parent;
        /** false when the parent had no cell left for it */
        boolean placed;
        /** the last FRAME or FRAMESET child given a cell, or refused one */
        DNode matched;
        Vector cells = new Vector();
        Vector dividers = new Vector();
    }

    FramesetData(ThePilot pilot) {
        this.pilot = pilot;
        pilot.getPilotViewport().addPropertyChangeListener(this);
    }

    /**
     * Takes the dividers away and gives the viewport the pilot's pane again, unless the pilot
     * goes too. The pane is laid out as the page's from then on.
     */
    void dispose() {
        Viewport vp = pilot.getPilotViewport();
        vp.removePropertyChangeListener(this);
        loading.clear();
        for (Frameset f = root; f != null; f = next(f)) {
            for (int i = 0; i < f.dividers.size(); i++) {
                Component c = ((FramesDivider) f.dividers.elementAt(i)).getComponent();
                if (c != null && c.getParent() != null)
                    c.getParent().remove(c);
            }
        }
        root = current = null;
        if (pilot.framesetData == this)
            pilot.framesetData = null;
        if (!pilot.isDisposed())
            vp.setPilot(pilot);
    }

    /** The frameset after f in the tree, depth first. */
    private Frameset next(Frameset f) {
        for (int i = 0; i < f.cells.size(); i++)
            if (f.cells.elementAt(i) instanceof Frameset)
                return (Frameset) f.cells.elementAt(i);
        for (; f.parent != null; f = f.parent) {
            Vector v = f.parent.cells;
            for (int i = v.indexOf(f) + 1; i < v.size(); i++)
                if (v.elementAt(i) instanceof Frameset)
                    return (Frameset) v.elementAt(i);
        }
        return null;
    }

    /** Places the frames and dividers in the rectangle of the viewport. */
    void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (root != null)
            layout(root, x, y, width, height, FramesDivider.DEFAULT_WIDTH);
    }

    /** Lays the frame or frameset out, border being the strip width of the frameset around. */
    private void layout(Object cell, int x, int y, int w, int h, int border) {
        if (cell instanceof Viewport) {
            Viewport v = (Viewport) cell;
            Pilot p = v.getPilot();
            DocPane pane = p != null ? p.getDocPane() : null;
            Component c = v.getPilotComponent();
            if (pane != null)
                pane.revalidate(x, y, w, h);
            else if (c != null)
                c.setBounds(x, y, w, h);
            return;
        }
        Frameset f = (Frameset) cell;
        int cols = f.divsX.length, rows = f.divsY.length;
        // The parent element's border, which all its frames and framesets take.
        int b = f.dividers.isEmpty() ? 0 : ((FramesDivider) f.dividers.elementAt(0)).getWidth(border);
        f.widths = CoordsList.sizes(f.divsX, f.symbX, Math.max(0, w - (cols - 1) * b));
        f.heights = CoordsList.sizes(f.divsY, f.symbY, Math.max(0, h - (rows - 1) * b));
        int[] left = new int[cols], top = new int[rows];
        for (int c = 1; c < cols; c++)
            left[c] = left[c - 1] + f.widths[c - 1] + b;
        for (int r = 1; r < rows; r++)
            top[r] = top[r - 1] + f.heights[r - 1] + b;
        for (int k = 0; k < f.cells.size(); k++) {
            int r = k / cols, c = k % cols;
            FramesDivider d = (FramesDivider) f.dividers.elementAt(k);
            if (r >= rows) {
                // rows taken away by a script: the cell is not shown
                d.place(this, false, 0, 0, 0, 0);
                layout(f.cells.elementAt(k), 0, 0, 0, 0, b);
                continue;
            }
            int cx = x + left[c], cy = y + top[r];
            if (c > 0)
                d.place(this, true, cx - b, cy, b, f.heights[r]);
            else
                d.place(this, false, x, cy - b, r > 0 ? w : 0, b);
            layout(f.cells.elementAt(k), cx, cy, f.widths[c], f.heights[r], b);
        }
    }

    /** Sends the outermost frameset its onload. */
    void sendFramesetOnload() {
        if (root != null)
            pilot.getDDocument().processEvent(13, root.element);
    }

    /** Takes the new rows and cols of a frameset and lays the frames out again. */
    void updateFramesetInfo(DElement frameset, int[] divsX, int[] symbX, int[] divsY, int[] symbY) {
        for (Frameset f = root; f != null; f = next(f)) {
            if (f.element == frameset) {
                f.divsX = divsX;
                f.symbX = symbX;
                f.divsY = divsY;
                f.symbY = symbY;
                layout(x, y, width, height);
                return;
            }
        }
    }

    /**
     * Starts a frameset, in the next cell of the one being filled unless it is the outermost
     * (divider null).
     */
    void beginFrameset(DElement frameset, int[] divsX, int[] symbX, int[] divsY, int[] symbY, FramesDivider divider) {
        Frameset f = new Frameset();
        f.element = frameset;
        f.divsX = divsX;
        f.symbX = symbX;
        f.divsY = divsY;
        f.symbY = symbY;
        f.parent = current;
        if (current == null) {
            root = f;
            f.placed = true;
        } else {
            nextCellElement();
            f.placed = add(f, divider);
        }
        current = f;
    }

    void endFrameset() {
        if (current != null)
            current = current.parent;
    }

    /**
     * Gives the frame the next cell of the frameset being filled; false when there is none left.
     * A frame with a src holds back the onload.
     */
    boolean addFramesetChild(Viewport viewport, FramesDivider divider) {
        DElement frame = nextCellElement();
        if (!add(viewport, divider))
            return false;
        String src = frame != null ? frame.getAttribute(102) : null;
        if (src != null && src.length() > 0)
            loading.put(viewport, pilot.getPilotViewport().addOnloadBlocker(viewport));
        return true;
    }

    /** The next FRAME or FRAMESET child of the frameset being filled. */
    private DElement nextCellElement() {
        DNode n = current.matched == null ? current.element.getFirstDChild() : current.matched.next;
        while (n != null && n.tagId != 33 && n.tagId != 34)
            n = n.next;
        current.matched = n;
        return (DElement) n;
    }

    private boolean add(Object cell, FramesDivider divider) {
        Frameset f = current;
        if (!f.placed || f.cells.size() >= f.divsX.length * f.divsY.length)
            return false;
        f.cells.addElement(cell);
        f.dividers.addElement(divider);
        Component c = divider.getComponent();
        Container container = pilot.getViewportContainer();
        if (c != null && container != null)
            container.add(c);
        return true;
    }

    /**
     * A frame's page is loaded when its pilot says so, or when it failed; a pilot other than
     * this one's says nothing after its content.
     */
    public void propertyChange(PropertyChangeEvent e) {
        Viewport frame = (Viewport) e.getSource();
        if (loading.get(frame) == null)
            return;
        String name = e.getPropertyName(), value = String.valueOf(e.getNewValue());
        if (name.equals("contentRendering") && value.equals("finished")
            || name.equals("contentLoading") && (value.equals("error")
                || value.equals("end") && !(frame.getPilot() instanceof ThePilot))) {
            Object tag = loading.remove(frame);
            if (tag != null)
                pilot.getPilotViewport().removeOnloadBlocker(tag, frame);
        }
    }

    /** The frameset the divider belongs to. */
    private Frameset owner(FramesDivider d) {
        for (Frameset f = root; f != null; f = next(f))
            if (f.dividers.contains(d))
                return f;
        return null;
    }

    /** The column line (negative) or row line (positive) the divider moves; 0 for none. */
    private static int line(Frameset f, FramesDivider d) {
        int k = f.dividers.indexOf(d), cols = f.divsX.length;
        return k % cols > 0 ? -(k % cols) : k / cols;
    }

    /** Tells whether the divider moves a line whose frames on both sides may be resized. */
    boolean canMove(FramesDivider d) {
        Frameset f = owner(d);
        int line = f != null ? line(f, d) : 0;
        if (line == 0)
            return false;
        int cols = f.divsX.length, i = Math.abs(line);
        for (int k = 0; k < f.dividers.size(); k++) {
            int at = line < 0 ? k % cols : k / cols;
            if ((at == i || at == i - 1) && ((FramesDivider) f.dividers.elementAt(k)).isFixed())
                return false;
        }
        return true;
    }

    /**
     * Moves the divider's line by delta pixels, as far as the frames on either side allow. The
     * sizes laid out become the frameset's: pixels for the fixed and percent ones, the shares of
     * the relative ones, so that only these two frames change.
     */
    void move(FramesDivider d, int delta) {
        if (!canMove(d))
            return;
        Frameset f = owner(d);
        int line = line(f, d);
        int i = Math.abs(line);
        int[] sizes = line < 0 ? f.widths : f.heights;
        int[] values = line < 0 ? f.divsX : f.divsY;
        int[] types = line < 0 ? f.symbX : f.symbY;
        delta = Math.max(-sizes[i - 1], Math.min(delta, sizes[i]));
        if (delta == 0)
            return;
        for (int k = 0; k < sizes.length; k++) {
            values[k] = sizes[k];
            if (types[k] != CoordsList.RELATIVE)
                types[k] = CoordsList.PIXELS;
        }
        values[i - 1] += delta;
        values[i] -= delta;
        layout(x, y, width, height);
    }
}
