package ice.dombase;

/**
 * What a markup lexer shares with the builder it calls: the line being read, and
 * the requests to read the content of the element just started as plain text up to
 * its end tag, as STYLE, TEXTAREA, SCRIPT and XML islands need.
 */
public abstract class LexBase {
    /** the line of the input being read, from 1 */
    public int lineNumber = 1;

    /** how the content of the element just started is read: 0 as markup, else a RAW_ kind */
    protected int rawMode;

    /** plain text with entities decoded, given as text */
    protected static final int RAW_TEXT = 1;
    /** text as it is, given as CDATA */
    protected static final int RAW_SCRIPT = 2;
    /** markup of another document, given as CDATA */
    protected static final int RAW_XML = 3;

    public void reqCdata() {
        rawMode = RAW_TEXT;
    }

    public void reqScriptCdata() {
        rawMode = RAW_SCRIPT;
    }

    public void reqEmbeddedXml() {
        rawMode = RAW_XML;
    }
}
