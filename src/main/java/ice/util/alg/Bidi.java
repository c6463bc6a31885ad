package ice.util.alg;

/**
 * Turns text stored in a bidirectional charset into the characters to draw.
 */
public class Bidi {
    public static Bidi createBidi(int charsetId, char[] text, int start, int end) { throw new UnsupportedOperationException("GAP: painting"); }
    public char[] getChars() { throw new UnsupportedOperationException("GAP: painting"); }
}
