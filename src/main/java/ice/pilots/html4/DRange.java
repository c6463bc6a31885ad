package ice.pilots.html4;

/**
 * The selected part of a document: from an offset in <code>startContainer</code> to
 * one in <code>endContainer</code>, the start first in document order. Offsets count
 * characters in text nodes. Empty while <code>startContainer</code> is null.
 */
public class DRange {
    public DNode startContainer;
    public int startOffset;
    public DNode endContainer;
    public int endOffset;

    public void empty() {
        startContainer = endContainer = null;
        startOffset = endOffset = 0;
    }

    /** Sets the range, swapping the two points when the end comes before the start. */
    public void setRange(DNode start, int startOffset, DNode end, int endOffset) {
        boolean backward = start == end && endOffset < startOffset;
        if (start != end) {
            for (DNode n = end; n != null && !backward; n = following(n)) {
                backward = n == start;
            }
        }
        if (backward) {
            setRange(end, endOffset, start, startOffset);
            return;
        }
        startContainer = start;
        this.startOffset = startOffset;
        endContainer = end;
        this.endOffset = endOffset;
    }

    /** Returns the node after <code>n</code> in document order, or null. */
    private static DNode following(DNode n) {
        if (n.first != null) {
            return n.first;
        }
        for (; n != null; n = n.parent) {
            if (n.next != null) {
                return n.next;
            }
        }
        return null;
    }

    /** Tells whether the node is one of those from the start to the end of the range. */
    public boolean isInside(DNode node) {
        if (startContainer == null) {
            return false;
        }
        for (DNode n = startContainer; n != null; n = following(n)) {
            if (n == node) {
                return true;
            }
            if (n == endContainer) {
                break;
            }
        }
        return false;
    }

    /** Returns the nearest element above n that the layout shows as a block, or null. */
    private static DNode block(DNode n) {
        for (n = n.parent; n != null; n = n.parent) {
            if (n instanceof DElement && ((DElement) n).box instanceof BlockBox) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the selected text, with a line break at each BR and where the text
     * passes into another block. A blank text between blocks is left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        DNode block = null;
        for (DNode n = startContainer; n != null; n = following(n)) {
            if (n.tagId == 14 && n instanceof DElement) {
                sb.append('\n');
            } else if (n instanceof DTextNode) {
                char[] text = ((DTextNode) n).text;
                int from = n == startContainer ? Math.min(startOffset, text.length) : 0;
                int to = n == endContainer ? Math.min(endOffset, text.length) : text.length;
                DNode b = block(n);
                if (b != block && !new String(text, from, Math.max(to - from, 0)).isBlank()) {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                    block = b;
                }
                if (to > from && b == block) {
                    sb.append(text, from, to - from);
                }
            }
            if (n == endContainer) {
                break;
            }
        }
        return sb.toString();
    }
}
