package ice.pilots.html4;

import java.util.Vector;

/**
 * The floats placed while the boxes under one float root are laid out, and the room they leave
 * for lines. It keeps the floats in the root's coordinates; queries and placements are in those
 * of the block laid out now, whose origin translate moves the manager to.
 */
class FloatManager {
    /** The free band when no float is in the way. */
    private int left, right;
    /** The origin of the block laid out now, in the root's coordinates. */
    private int tx, ty;
    /** The margin box of each float: x1, y1, x2, y2 and 1 for left or 2 for right. */
    private Vector rects = new Vector();
    /** The floats, linked through next. */
    private CSSBox first, last;
    /** The bottom of the last box laid out, where skipTill measures from. */
    private int bottom;

    FloatManager(int left, int right) {
        this.left = left;
        this.right = right;
    }

    void translate(int dx, int dy) {
        tx += dx;
        ty += dy;
    }

    int count() {
        return rects.size();
    }

    /** The left edge of the room beside the left floats over [y, y + h). */
    int getLeft(int y, int h) {
        y += ty;
        int x = left;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.elementAt(i);
            if (r[4] == 1 && r[1] < y + Math.max(h, 1) && r[3] > y)
                x = Math.max(x, r[2]);
        }
        return x - tx;
    }

    /** The right edge of the room beside the right floats over [y, y + h). */
    int getRight(int y, int h) {
        y += ty;
        int x = right;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.elementAt(i);
            if (r[4] == 2 && r[1] < y + Math.max(h, 1) && r[3] > y)
                x = Math.min(x, r[0]);
        }
        return x - tx;
    }

    /** The nearest bottom of a float below y, or y when none ends below it. */
    int nextBottom(int y) {
        y += ty;
        int b = Integer.MAX_VALUE;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.elementAt(i);
            if (r[3] > y)
                b = Math.min(b, r[3]);
        }
        return (b == Integer.MAX_VALUE ? y : b) - ty;
    }

    /** y moved below the floats on the sides that clearBits (FLOATS_CLEAR_*) name. */
    int clear(int y, int clearBits) {
        int sides = (clearBits >> 2) & 3;
        y += ty;
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.elementAt(i);
            if ((r[4] & sides) != 0)
                y = Math.max(y, r[3]);
        }
        return y - ty;
    }

    /**
     * Places a float whose margin box is (x, y, w, h): the box goes ml and mt inside it.
     */
    void place(CSSBox box, int x, int y, int w, int h, boolean toRight, int ml, int mt) {
        rects.addElement(new int[] {tx + x, ty + y, tx + x + w, ty + y + h, toRight ? 2 : 1});
        box.ox = tx + x + ml;
        box.oy = ty + y + mt;
        box.next = null;
        if (first == null)
            first = box;
        else
            last.next = box;
        last = box;
    }

    /** Records y as the bottom of the box laid out now. */
    void mark(int y) {
        bottom = ty + y;
    }

    /**
     * The height to add below the last box laid out until width is free of floats.
     */
    int skipTill(int width) {
        int y = bottom;
        while (getRight(y - ty, 1) - getLeft(y - ty, 1) < width) {
            int b = nextBottom(y - ty) + ty;
            if (b <= y)
                break;
            y = b;
        }
        return y - bottom;
    }

    CSSBox getFirstFloater() {
        return first;
    }
}
