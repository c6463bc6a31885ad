package ice.util.alg;

/**
 * Turns text stored in a bidirectional charset into the characters to draw. The charset id is
 * that of the document: 1 Hebrew (ISO-8859-8, windows-1255), 2 Arabic (ISO-8859-6, windows-1256).
 * The text is taken in logical order; right-to-left runs come out reversed, in the visual order
 * of the runs.
 */
public class Bidi {
    private char[] chars;

    public static Bidi createBidi(int charsetId, char[] text, int start, int end) {
        Bidi b = new Bidi();
        java.text.Bidi bidi = new java.text.Bidi(text, start, null, 0, end - start,
                                                 java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            order[i] = Integer.valueOf(i);
        }
        java.text.Bidi.reorderVisually(levels, 0, order, 0, runs);
        b.chars = new char[end - start];
        int k = 0;
        for (int i = 0; i < runs; i++) {
            int run = order[i].intValue();
            int from = start + bidi.getRunStart(run), to = start + bidi.getRunLimit(run);
            if ((bidi.getRunLevel(run) & 1) != 0) {
                for (int j = to - 1; j >= from; j--)
                    b.chars[k++] = text[j];
            } else {
                for (int j = from; j < to; j++)
                    b.chars[k++] = text[j];
            }
        }
        return b;
    }

    public char[] getChars() {
        return chars;
    }
}
