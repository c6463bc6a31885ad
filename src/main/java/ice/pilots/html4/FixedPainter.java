package ice.pilots.html4;

/**
 * The boxes with position: fixed, laid out and hit in viewport coordinates.
 */
class FixedPainter extends FloatPainter {
    boolean isEmpty() {
        return getFirst() == null;
    }

    /**
     * Lays the boxes out and places them by their left, top, right or bottom in the viewport.
     */
    void layout(int viewWidth, int viewHeight) {
        for (CSSBox b = getFirst(); b != null; b = b.next)
            BoxList.place(b, 0, 0, viewWidth, viewHeight, 0, 0);
    }
}
