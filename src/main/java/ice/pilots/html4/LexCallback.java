package ice.pilots.html4;

import ice.dombase.LexBase;

/**
 * What a lexer tells the builder of a document. Names and values are passed as
 * ranges of a buffer that is reused after the call. The attributes of a tag come
 * before the tag itself; a declaration comes as a tag whose name starts with '!',
 * a processing instruction as one whose name starts with '?'.
 */
public interface LexCallback {
    boolean isStopRequested();

    /** @param pos the number of characters read so far */
    void progress(int pos, ProgressDetail detail);

    void startDocument();

    void endDocument();

    /** The lexer reads the document in a charset that META tags must not change. */
    void documentCharset(String charset);

    /** Text to take as it is. */
    void cdataBody(char[] buf, int start, int length);

    /** Text with entities decoded, white space as written. */
    void textCharacters(char[] buf, int start, int length);

    /**
     * A start tag; <code>nsLen</code> is the length of a prefix with its colon, and
     * <code>selfClosed</code> tells of a tag ending in "/&gt;".
     */
    void startElement(LexBase lex, char[] buf, int nameBegin, int nameLen, int nsLen,
                      boolean selfClosed);

    /** An attribute of the coming tag; without a value <code>valueBegin</code> is <code>nameBegin</code>. */
    void elementAttribute(char[] buf, int nameBegin, int nameLen, int nsLen, int valueBegin,
                          int valueLen);

    void endElement(LexBase lex, char[] buf, int nameBegin, int nameLen, int nsLen);
}
