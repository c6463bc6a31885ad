/*
 * Holds a clip rectangle's four pixel edges, with value equality over all four.
 */
package ice.pilots.html4;

/**
 * The clip rectangle of a box, in pixels.
 */
class CSSRect {
    int top, right, bottom, left;

    public boolean equals(Object o) {
        if (!(o instanceof CSSRect))
            return false;
        CSSRect r = (CSSRect) o;
        return top == r.top && right == r.right && bottom == r.bottom && left == r.left;
    }

    public int hashCode() {
        // Each edge is shifted a byte further before XOR, so equal rectangles hash alike.
        return top ^ right << 8 ^ bottom << 16 ^ left << 24;
    }
}
