package ice.pilots.html4;

/**
 * The sizes of a frameset's rows or cols ("100, 30%, 2*, *"): values and their types, type 1
 * being percent.
 */
class CoordsList {
    CoordsList(String spec) { throw new UnsupportedOperationException("GAP: frames"); }
    int[] getListOfValues() { throw new UnsupportedOperationException("GAP: frames"); }
    int[] getListOfTypes() { throw new UnsupportedOperationException("GAP: frames"); }
}
