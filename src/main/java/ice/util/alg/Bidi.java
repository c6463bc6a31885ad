package ice.util.alg;

/**
 * Turns text stored in a bidirectional charset into the characters to draw. The charset id is
 * that of the document: 1 Hebrew (ISO-8859-8, windows-1255), 2 Arabic (ISO-8859-6, windows-1256).
 */
public class Bidi {
    public static Bidi createBidi(int charsetId, char[] text, int start, int end) { throw new UnsupportedOperationException("GAP: painting"); }
    public char[] getChars() { throw new UnsupportedOperationException("GAP: painting"); }
}
