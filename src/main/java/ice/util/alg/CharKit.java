package ice.util.alg;

/**
 * Character helpers that only fold ASCII letters, so that markup and header names
 * behave the same whatever the default locale.
 */
public class CharKit {
    static char toLowerCase(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }

    /**
     * Returns <code>s</code> with its ASCII letters in lower case; <code>s</code>
     * itself when it has none in upper case.
     */
    public static String toLowerCase(String s) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] buf = s.toCharArray();
                for (int j = i; j < n; j++) {
                    buf[j] = toLowerCase(buf[j]);
                }
                return new String(buf);
            }
        }
        return s;
    }

    /**
     * Changes the ASCII letters of <code>buf[start..end)</code> to upper case.
     */
    public static void asciiToUpperCase(char[] buf, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = buf[i];
            if (c >= 'a' && c <= 'z') {
                buf[i] = (char) (c - ('a' - 'A'));
            }
        }
    }

    /**
     * Returns the index of the first character of <code>s[start..end)</code> that is not white
     * space (a code at or below the space), or <code>end</code>.
     */
    public static int trimStart(String s, int start, int end) {
        while (start < end && s.charAt(start) <= ' ') {
            start++;
        }
        return start;
    }

    /**
     * Returns the index after the last character of <code>s[start..end)</code> that is not white
     * space, or <code>start</code>.
     */
    public static int trimEnd(String s, int start, int end) {
        while (end > start && s.charAt(end - 1) <= ' ') {
            end--;
        }
        return end;
    }

    public static boolean startsWithIgnoreAsciiCase(String s, String prefix) {
        return startsWithIgnoreAsciiCase(s.toCharArray(), 0, s.length(), prefix);
    }

    /**
     * Tells whether <code>buf[start..end)</code> begins with <code>prefix</code>, ASCII letters
     * compared without case.
     */
    public static boolean startsWithIgnoreAsciiCase(char[] buf, int start, int end, String prefix) {
        return end - start >= prefix.length() && sameIgnoringAsciiCase(buf, start, prefix);
    }

    /**
     * Tells whether <code>buf[start..end)</code> begins with <code>prefix</code>.
     */
    public static boolean startsWith(char[] buf, int start, int end, String prefix) {
        int n = prefix.length();
        if (end - start < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (buf[start + i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameIgnoringAsciiCase(char[] buf, int start, String prefix) {
        for (int i = 0; i < prefix.length(); i++) {
            if (toLowerCase(buf[start + i]) != toLowerCase(prefix.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
