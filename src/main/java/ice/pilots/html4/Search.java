package ice.pilots.html4;

/**
 * Finds text in a document and selects it.
 */
public class Search {
    Search(DDocument doc, CSSLayout layout) { throw new UnsupportedOperationException("GAP: search"); }
}
