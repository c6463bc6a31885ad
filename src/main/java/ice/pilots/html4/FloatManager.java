package ice.pilots.html4;

/**
 * Tracks the width that floats leave free while a block is laid out.
 */
class FloatManager {
    FloatManager(int left, int right) { throw new UnsupportedOperationException("GAP: layout"); }
    int skipTill(int width) { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox getFirstFloater() { throw new UnsupportedOperationException("GAP: layout"); }
}
