package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Point;
import java.util.Vector;

/**
 * Finds text in a document and selects it. Each find goes on from the last match, toward the
 * end of the page or, searching backward, toward its start. The text searched is that of the
 * shown elements, each run of white space counting as one blank.
 */
public class Search {
    /** Whether the case of the letters must match. */
    public boolean matchCase;
    /** Whether find goes toward the start of the page. */
    public boolean backward;

    private DDocument doc;
    private CSSLayout layout;
    /** Where the last match starts in the page's text, -1 before the first. */
    private int last = -1;

    /** The page's text as find sees it, and the text node and offset of each of its chars. */
    private StringBuffer text;
    private Vector nodes;
    private int[] offsets;

    Search(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
    }

    /**
     * Selects the next match of s and scrolls the pane to it. False when there is none; the
     * selection and the place to go on from stay as they were.
     */
    public boolean find(String s) {
        if (s == null || s.length() == 0 || doc.getDBody() == null)
            return false;
        text = new StringBuffer();
        nodes = new Vector();
        offsets = new int[16];
        collect(doc.getDBody());
        String page = text.toString();
        int n = s.length();
        int i;
        if (backward) {
            i = last < 0 ? page.length() - n : last - 1;
            while (i >= 0 && !page.regionMatches(!matchCase, i, s, 0, n))
                i--;
        } else {
            i = last < 0 ? 0 : last + 1;
            int end = page.length() - n;
            while (i <= end && !page.regionMatches(!matchCase, i, s, 0, n))
                i++;
            if (i > end)
                i = -1;
        }
        if (i < 0)
            return false;
        last = i;
        DNode start = (DNode) nodes.elementAt(i), end = (DNode) nodes.elementAt(i + n - 1);
        layout.selection.setRange(start, offsets[i], end, offsets[i + n - 1] + 1);
        layout.somethingSelected = true;
        scrollTo((DTextNode) start, offsets[i]);
        return true;
    }

    /** Adds the text of the shown text nodes under n. */
    private void collect(DNode n) {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DTextNode) {
                if (!(n instanceof DElement) || ((DElement) n).box == null)
                    continue;
                char[] t = ((DTextNode) c).text;
                for (int k = 0; k < t.length; k++) {
                    boolean blank = Character.isWhitespace(t[k]);
                    int len = text.length();
                    if (blank && (len == 0 || text.charAt(len - 1) == ' '))
                        continue;
                    if (len == offsets.length) {
                        int[] o = new int[2 * len];
                        System.arraycopy(offsets, 0, o, 0, len);
                        offsets = o;
                    }
                    text.append(blank ? ' ' : t[k]);
                    nodes.addElement(c);
                    offsets[len] = k;
                }
            } else {
                collect(c);
            }
        }
    }

    /** Scrolls the pane, when the char at offset in node is out of view, to show it. */
    private void scrollTo(DTextNode node, int offset) {
        DocPane pane = layout.docPane;
        if (pane == null)
            return;
        pane.reqRepaint();
        CSSBox box = layout.findCSSBox(node);
        if (box == null)
            return;
        Point p = new Point();
        box.findPosition(box.css.getFontMetrics().charsWidth(node.text, 0, offset), p);
        int x = pane.getScrollX(), y = pane.getScrollY();
        int w = pane.getPaneWidth(), h = pane.getPaneHeight();
        if (p.x < x || p.x >= x + w)
            x = p.x - w / 3;
        if (p.y < y || p.y + box.css.getFontMetrics().getHeight() > y + h)
            y = p.y - h / 3;
        pane.setScrollPosition(x, y);
    }
}
