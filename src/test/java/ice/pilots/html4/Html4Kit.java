package ice.pilots.html4;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Parses pages the way ThePilot does, into a document without a pilot, and writes
 * trees in a short form: <code>BODY(P("text"),HR)</code>, implied elements marked '*'.
 */
class Html4Kit {
    static DDocument parse(String html) {
        return parse(html.getBytes(), null, false);
    }

    static DDocument parse(byte[] page, String charset, boolean locked) {
        DDocument doc = new DOM().createDDocument(null, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.setInputStream(new ByteArrayInputStream(page), charset);
        lex.setLockedEncoding(locked);
        try {
            lex.parse();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return doc;
    }

    static String tree(DNode n) {
        if (n instanceof DTextNode) {
            return '"' + n.getNodeValue() + '"';
        }
        StringBuilder sb = new StringBuilder(n.getNodeName());
        if (n instanceof DElement && ((DElement) n).getSynthetic()) {
            sb.append('*');
        }
        for (DNode c = n.first; c != null; c = c.next) {
            sb.append(c == n.first ? "(" : ",").append(tree(c));
        }
        return n.first != null ? sb.append(')').toString() : sb.toString();
    }

    static String body(String html) {
        return tree(parse(html).getDBody());
    }
}
