package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS counters in scope while the boxes of a document are built.
 */
class CSSCounters {
    private Hashtable counters = new Hashtable();

    void clear() {
        counters.clear();
    }

    void resetCounters(Vector counters) { throw new UnsupportedOperationException("GAP: layout"); }
    void incCounters(Vector counters) { throw new UnsupportedOperationException("GAP: layout"); }
    void updateCounters(Vector counters) { throw new UnsupportedOperationException("GAP: layout"); }
    void removeCounters(Vector counters) { throw new UnsupportedOperationException("GAP: layout"); }
    String getCounterValue(String name, boolean searchUpward, String separator, int listStyleType) { throw new UnsupportedOperationException("GAP: layout"); }
}
