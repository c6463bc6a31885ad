package ice.pilots.html4;

import ice.storm.Poll;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Parses pages the way ThePilot does, into a document without a pilot, and writes
 * trees in a short form: <code>BODY(P("text"),HR)</code>, implied elements marked '*'.
 * Shows pages as the browser does, in a window's viewport.
 */
public class Html4Kit {
    static StormBase base;
    static Frame frame;
    private static int pages;
    /** The location of the last page of "main" whose loading ended, onload sent. */
    private static volatile String loaded;

    /**
     * Shows the page in the viewport "main" of a window whose pane is width pixels wide, and
     * returns its pilot once the page has loaded and is laid out (the onload event lays the page
     * out anew, which drops a selection made before).
     */
    public static ThePilot show(String html, int width) throws Exception {
        if (base == null) {
            base = new StormBase();
            frame = new Frame();
            frame.setVisible(true);
            base.setContainer(frame, "main");
            Viewport main = base.findViewportByName("main");
            main.addPropertyChangeListener(e -> {
                if (e.getSource() == main && "finished".equals(e.getNewValue())) loaded = main.getLocation();
            });
        }
        frame.setSize(width + frame.getInsets().left + frame.getInsets().right, 400);
        File f = File.createTempFile("page" + pages++, ".html");
        f.deleteOnExit();
        Files.writeString(f.toPath(), html);
        base.renderContent(Poll.uri(f), null, "main");
        Viewport vp = base.findViewportByName("main");
        Poll.until(() -> vp.getPilot() instanceof ThePilot && Poll.uri(f).equals(loaded)
            && ((ThePilot) vp.getPilot()).getCSSLayout().topBox != null
            && ((ThePilot) vp.getPilot()).getCSSLayout().isLayoutValid());
        return (ThePilot) vp.getPilot();
    }

    /** The box of the element with that id in the page the pilot shows. */
    static CSSBox box(ThePilot pilot, String id) {
        return ((DElement) pilot.getDDocument().getElementById(id)).box;
    }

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
