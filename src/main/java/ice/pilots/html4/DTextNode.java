package ice.pilots.html4;

import org.w3c.dom.Text;
import org.w3c.dom.events.MutationEvent;

/**
 * A run of text. Besides its characters it keeps the offsets where a line may
 * break: after each space or line break, negated after a line break where line
 * breaks are kept (pre, textarea), which forces the break.
 */
public class DTextNode extends DNode implements Text {
    char[] text;
    int numBreaks;
    int[] breakOffset;
    private final boolean keepNewlines;

    DTextNode(DDocument doc, char[] text, boolean keepNewlines) {
        super(doc, 0);
        this.keepNewlines = keepNewlines;
        setText(text);
    }

    private void setText(char[] text) {
        int n = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == ' ' || text[i] == '\n') {
                n++;
            }
        }
        int[] breaks = new int[n];
        n = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == ' ' || text[i] == '\n') {
                breaks[n++] = keepNewlines && text[i] == '\n' ? -(i + 1) : i + 1;
            }
        }
        this.text = text;
        this.breakOffset = breaks;
        this.numBreaks = n;
    }

    /**
     * Tells whether the text holds nothing but spaces.
     */
    boolean isEmpty() {
        for (int i = 0; i < text.length; i++) {
            if (text[i] != ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops a space at the end of the text.
     */
    void trimEnd() {
        int n = text.length;
        if (n != 0 && text[n - 1] == ' ') {
            char[] t = new char[n - 1];
            System.arraycopy(text, 0, t, 0, n - 1);
            setText(t);
        }
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeValue() {
        return new String(text);
    }

    public void setNodeValue(String value) {
        setData(value);
    }

    public String getTextContent() {
        return getNodeValue();
    }

    // ---- org.w3c.dom.CharacterData

    public String getData() {
        return getNodeValue();
    }

    /**
     * Changes the text and sends the attribute event 28 for "value".
     */
    public void setData(String data) {
        String old = getNodeValue();
        setText(data.toCharArray());
        DMutationEvent e = (DMutationEvent) doc.createDOMEvent(28, this);
        e.setMutationData(null, old, data, "value", MutationEvent.MODIFICATION);
        doc.processEvent(e);
    }

    public int getLength() {
        return text.length;
    }

    public String substringData(int offset, int count) {
        return getNodeValue().substring(offset, Math.min(offset + count, text.length));
    }

    public void appendData(String arg) {
        setData(getNodeValue() + arg);
    }

    public void insertData(int offset, String arg) {
        replaceData(offset, 0, arg);
    }

    public void deleteData(int offset, int count) {
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) {
        String s = getNodeValue();
        setData(s.substring(0, offset) + arg + s.substring(Math.min(offset + count, s.length())));
    }

    // ---- org.w3c.dom.Text

    public Text splitText(int offset) {
        throw unsupported();
    }

    public boolean isElementContentWhitespace() {
        return false;
    }

    public String getWholeText() {
        return getNodeValue();
    }

    public Text replaceWholeText(String content) {
        setData(content);
        return this;
    }
}
