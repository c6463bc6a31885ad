package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS counters in scope while the boxes of a document are built. Each name has a stack of
 * values, the innermost scope last. The Vectors the methods take hold pairs: a counter name
 * (String), then its value or increment (Integer).
 */
class CSSCounters {
    private Hashtable counters = new Hashtable();

    void clear() {
        counters.clear();
    }

    /**
     * Opens a scope for each name, holding its value.
     */
    void resetCounters(Vector counters) {
        for (int i = 0; i + 1 < counters.size(); i += 2) {
            Vector values = (Vector) this.counters.get(counters.elementAt(i));
            if (values == null) {
                values = new Vector();
                this.counters.put(counters.elementAt(i), values);
            }
            values.addElement(counters.elementAt(i + 1));
        }
    }

    /**
     * Adds each increment to the innermost value of its name, opening a scope at 0 when none is open.
     */
    void incCounters(Vector counters) {
        for (int i = 0; i + 1 < counters.size(); i += 2) {
            Vector values = innermost((String) counters.elementAt(i));
            int n = ((Integer) values.lastElement()).intValue();
            values.setElementAt(Integer.valueOf(n + ((Integer) counters.elementAt(i + 1)).intValue()),
                                values.size() - 1);
        }
    }

    /**
     * Sets the innermost value of each name.
     */
    void updateCounters(Vector counters) {
        for (int i = 0; i + 1 < counters.size(); i += 2) {
            Vector values = innermost((String) counters.elementAt(i));
            values.setElementAt(counters.elementAt(i + 1), values.size() - 1);
        }
    }

    /**
     * Closes the scopes that resetCounters opened for the same Vector.
     */
    void removeCounters(Vector counters) {
        for (int i = 0; i + 1 < counters.size(); i += 2) {
            Vector values = (Vector) this.counters.get(counters.elementAt(i));
            if (values != null && !values.isEmpty()) {
                values.removeElementAt(values.size() - 1);
            }
        }
    }

    /**
     * The innermost value of a counter, or with searchUpward all its values, the outermost first,
     * joined by separator; formatted in the list style listStyleType (a keyword id of CSSLookup).
     * A counter not in scope is 0.
     */
    String getCounterValue(String name, boolean searchUpward, String separator, int listStyleType) {
        Vector values = (Vector) counters.get(name);
        if (values == null || values.isEmpty()) {
            return format(0, listStyleType);
        }
        if (!searchUpward) {
            return format(((Integer) values.lastElement()).intValue(), listStyleType);
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(format(((Integer) values.elementAt(i)).intValue(), listStyleType));
        }
        return buf.toString();
    }

    private Vector innermost(String name) {
        Vector values = (Vector) counters.get(name);
        if (values == null) {
            values = new Vector();
            counters.put(name, values);
        }
        if (values.isEmpty()) {
            values.addElement(Integer.valueOf(0));
        }
        return values;
    }

    /**
     * decimal-leading-zero (101), lower- and upper-roman (102, 103), lower- and upper-alpha or
     * -latin (105 to 108) and none (8); any other style is decimal.
     */
    private static String format(int n, int style) {
        switch (style) {
        case 8:
            return "";
        case 101:
            return n >= 0 && n < 10 ? "0" + n : Integer.toString(n);
        case 102:
        case 103:
            if (n < 1 || n > 3999) {
                break;
            }
            String[] digits = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
            int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            StringBuffer roman = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                for (; n >= values[i]; n -= values[i]) {
                    roman.append(digits[i]);
                }
            }
            return style == 103 ? roman.toString().toUpperCase() : roman.toString();
        case 105:
        case 106:
        case 107:
        case 108:
            if (n < 1) {
                break;
            }
            String letters = "";
            for (; n > 0; n = (n - 1) / 26) {
                letters = (char) ((style >= 107 ? 'A' : 'a') + (n - 1) % 26) + letters;
            }
            return letters;
        }
        return Integer.toString(n);
    }
}
