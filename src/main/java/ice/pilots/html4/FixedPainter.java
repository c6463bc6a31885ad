package ice.pilots.html4;

/**
 * The boxes with position: fixed, laid out and hit in viewport coordinates.
 */
class FixedPainter extends FloatPainter {
    boolean isEmpty() {
        return getFirst() == null;
    }

    void layout(int viewWidth, int viewHeight) { throw new UnsupportedOperationException("GAP: layout"); }
}
