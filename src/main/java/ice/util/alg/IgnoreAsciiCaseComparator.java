package ice.util.alg;

import java.util.Comparator;

/**
 * Orders strings as if their ASCII letters were all lower case; other characters
 * compare as they are. Header names are keyed with it.
 */
public class IgnoreAsciiCaseComparator implements Comparator {
    public static final IgnoreAsciiCaseComparator instance = new IgnoreAsciiCaseComparator();

    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        int n = Math.min(s1.length(), s2.length());
        for (int i = 0; i < n; i++) {
            int d = CharKit.toLowerCase(s1.charAt(i)) - CharKit.toLowerCase(s2.charAt(i));
            if (d != 0) {
                return d;
            }
        }
        return s1.length() - s2.length();
    }
}
