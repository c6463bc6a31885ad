package ice.pilots.html4;

import java.util.Vector;

/**
 * Puts the nodes of an HTML document where HTML 4 means them to be, as the builder
 * hands them over with the node that is open. It makes the HTML, HEAD and BODY that
 * a page leaves out, and the TBODY and TR that a table leaves out; it ends a P, LI,
 * DT, DD, OPTION, TD or TR that a following tag ends; it moves text and elements
 * misplaced in a table before the table (while such content is open, the table is
 * the "hack table"), and a TITLE met in the body into the head. Elements it makes
 * are marked synthetic. Documents that are not HTML are built as written.
 */
class HtmlDOMFixer {
    private static final boolean[] EMPTY = set(new int[] {6, 8, 9, 14, 20, 33, 42, 46, 47, 49, 54, 57, 65});
    private static final boolean[] HEAD = set(new int[] {8, 49, 54, 57, 70, 76, 86});
    private static final boolean[] BLOCK = set(new int[] {4, 12, 17, 22, 25, 26, 27, 28, 30, 32, 35, 36,
        37, 38, 39, 40, 42, 49, 53, 56, 58, 59, 61, 64, 66, 79, 90});
    private static final boolean[] INLINE = set(new int[] {1, 2, 3, 7, 10, 11, 18, 19, 24, 29, 31, 44,
        50, 51, 67, 68, 69, 72, 73, 74, 75, 77, 78, 88, 89, 91});
    private static final boolean[] TABLE_PART = set(new int[] {16, 20, 21, 80, 81, 83, 84, 85, 87});
    /** elements that end tags and implied ends do not reach past */
    private static final boolean[] BARRIER = set(new int[] {5, 13, 15, 43, 60, 79, 81, 84, 93});

    private final DDocument doc;
    /** the parent a TITLE in the body came in; the builder drops its end tag while set */
    DNode parentOfIllegalTitleNode;
    private DNode illegalTitle;
    private DNode titleReturn;
    /** the table whose misplaced content is put before it */
    private DNode hackTable;
    /** the table part where that table's content goes on */
    private DNode hackReturn;
    private DTextNode lastText;
    private boolean allowNoScript = true;

    HtmlDOMFixer(DDocument doc) {
        this.doc = doc;
    }

    private static boolean[] set(int[] ids) {
        boolean[] b = new boolean[95];
        for (int i = 0; i < ids.length; i++) {
            b[ids[i]] = true;
        }
        return b;
    }

    private static boolean is(boolean[] set, int id) {
        return id > 0 && id < set.length && set[id];
    }

    private static boolean isRowGroup(int id) {
        return id == 80 || id == 83 || id == 85;
    }

    private static boolean isCell(int id) {
        return id == 81 || id == 84;
    }

    /**
     * Adds <code>child</code> where it belongs, <code>parent</code> being the open node.
     * @return the node open afterwards
     */
    DNode addChildNode(DNode parent, DNode child) {
        boolean text = child instanceof DTextNode;
        if (doc.defaultNamespace != 3 || child.tagId >= Names.FIRST_FREE) {
            parent.insert(child, null);
            return text ? parent : child;
        }
        if (parent == illegalTitle) {
            illegalTitle = null;
            if (text && parentOfIllegalTitleNode != null) {
                parent.insert(child, null);
                return titleReturn;
            }
            parent = titleReturn;
        }
        if (parent.tagId == 59 && !allowNoScript) {
            return parent;
        }
        int id = child.tagId;
        boolean blank = text && ((DTextNode) child).isEmpty();
        // the document, HTML and HEAD take only what belongs there
        while (parent == doc || parent.tagId == 43 || parent.tagId == 41 && !is(HEAD, id)) {
            if (blank) {
                return parent;
            }
            if (parent == doc) {
                if (id == 43) {
                    return attach(parent, child);
                }
                parent = find(doc, 43);
            } else if (parent.tagId == 41) {
                parent = parent.parent;
            } else if (id == 43) {
                return parent;
            } else if (id == 41) {
                return doc.getHead() != null ? doc.getHead() : attach(parent, child);
            } else if (id == 34 || doc.isFrameset || id == 13 && doc.getDBody() == null) {
                return attach(parent, child);
            } else {
                parent = find(parent, is(HEAD, id) && doc.getDBody() == null ? 41 : 13);
            }
        }
        int p = parent.tagId;
        boolean inTable = p == 79 || p == 87 || isRowGroup(p);
        if (p == 41 || id == 70 || id == 76 || blank && inTable) {
            return blank ? parent : attach(parent, child);
        }
        if (id == 41 || id == 43) {
            return parent;
        }
        if (id == 13 && doc.getDBody() != null) {
            doc.extraBody = (DElement) child;
            return parent;
        }
        if (id == 86) {
            return misplacedTitle(parent, child);
        }
        if (is(TABLE_PART, id)) {
            return addTablePart(parent, child);
        }
        if (inTable) {
            if (id == 32) {
                return parent;
            }
            DNode table = parent;
            while (table.tagId != 79) {
                table = table.parent;
            }
            hackTable = table;
            hackReturn = parent;
            parent = table.parent;
        }
        if (is(BLOCK, id)) {
            parent = close(parent, 64, null, INLINE);
        }
        if (id == 53) {
            parent = close(parent, 53, new int[] {25, 56, 61, 90}, null);
        } else if (id == 22 || id == 28) {
            parent = close(close(parent, 22, new int[] {27}, null), 28, new int[] {27}, null);
        } else if ((id == 63 || id == 62) && parent.tagId == 63) {
            parent = parent.parent;
        }
        return attach(parent, child);
    }

    /**
     * Returns the parent of the nearest element with the id, looking up from
     * <code>parent</code> to a barrier, past elements that are all in
     * <code>through</code> (if given) and none in <code>stops</code>; else
     * <code>parent</code> itself.
     */
    private DNode close(DNode parent, int id, int[] stops, boolean[] through) {
        for (DNode n = parent; n instanceof DElement && !is(BARRIER, n.tagId); n = n.parent) {
            if (n.tagId == id) {
                return n.parent;
            }
            if (through != null && !is(through, n.tagId)) {
                break;
            }
            for (int i = 0; stops != null && i < stops.length; i++) {
                if (n.tagId == stops[i]) {
                    return parent;
                }
            }
        }
        return parent;
    }

    /** Returns the child of <code>parent</code> with the id, made if there is none. */
    private DNode find(DNode parent, int id) {
        for (DNode n = parent.first; n != null; n = n.next) {
            if (n.tagId == id) {
                return n;
            }
        }
        return implied(parent, id, null);
    }

    /** Links a synthetic element under <code>parent</code> before <code>ref</code>, or last. */
    private DNode implied(DNode parent, int id, DNode ref) {
        DElement e = doc.createElement(id);
        e.synthetic = true;
        parent.insert(e, ref);
        return e;
    }

    /** Links the child last under <code>parent</code>, or just before the hack table there. */
    private DNode attach(DNode parent, DNode child) {
        parent.insert(child, hackTable != null && hackTable.parent == parent ? hackTable : null);
        if (child instanceof DTextNode) {
            lastText = (DTextNode) child;
            return parent;
        }
        return is(EMPTY, child.tagId) ? parent : child;
    }

    /** Adds a part of a table to the table open, with the TBODY and TR it needs. */
    private DNode addTablePart(DNode parent, DNode child) {
        int id = child.tagId;
        if (hackTable != null) {
            DNode n = parent;
            while (n != null && n != hackTable) {
                n = n.parent;
            }
            parent = n == null ? hackReturn : parent;
            hackTable = hackReturn = null;
        }
        DNode table = parent;
        DNode section = null;
        DNode row = null;
        for (; table instanceof DElement && table.tagId != 79; table = table.parent) {
            int t = table.tagId;
            if (isCell(t)) {
                trimLastText(table);
            } else if (is(BARRIER, t)) {
                return parent;
            } else if (t == 87 && row == null) {
                row = table;
            } else if (isRowGroup(t) && section == null) {
                section = table;
            }
        }
        if (!(table instanceof DElement)) {
            return parent;
        }
        if (!isCell(id) && id != 87) {
            return attach(id == 20 && parent.tagId == 21 ? parent : table, child);
        }
        if (section == null) {
            DNode last = table.last;
            section = last != null && last.tagId == 80 && ((DElement) last).synthetic
                ? last : implied(table, 80, null);
        }
        if (id == 87) {
            return attach(section, child);
        }
        return attach(row != null ? row : implied(section, 87, null), child);
    }

    private DNode misplacedTitle(DNode parent, DNode title) {
        Vector titles = new Vector();
        doc.collect(titles, 86, 0, null);
        DNode html = doc.getDocumentElement() != null ? (DNode) doc.getDocumentElement() : null;
        if (titles.isEmpty() && html != null) {
            DNode head = doc.getHead();
            (head != null ? head : implied(html, 41, html.first)).insert(title, null);
        }
        parentOfIllegalTitleNode = parent;
        titleReturn = parent;
        illegalTitle = title;
        return title;
    }

    private void trimLastText(DNode cell) {
        if (lastText != null && lastText.parent == cell && lastText.next == null) {
            lastText.trimEnd();
        }
    }

    /** A cell ends: a space at the end of its text goes. */
    void closeLastBreakNode() {
        if (lastText != null && lastText.parent != null && isCell(lastText.parent.tagId)) {
            trimLastText(lastText.parent);
        }
    }

    /** A row ends: so does its last cell. */
    void onClosingTR(DNode row) {
        if (row.last != null && isCell(row.last.tagId)) {
            trimLastText(row.last);
        }
    }

    boolean hasHackTable() {
        return hackTable != null;
    }

    /**
     * The end tag of the hack table came: returns the table part where its content
     * went on, and forgets the table unless <code>keep</code>.
     */
    DNode closeHackTable(boolean keep) {
        DNode back = hackReturn;
        if (!keep) {
            hackTable = hackReturn = null;
        }
        return back;
    }

    /** Tells whether a space may start text in <code>node</code>: not at the start of a block or after one. */
    boolean isFirstWhitespaceAllowed(DNode node) {
        DNode last = node.last;
        if (last == null) {
            return is(INLINE, node.tagId);
        }
        return !(last instanceof DElement) || !is(BLOCK, last.tagId) && !is(TABLE_PART, last.tagId);
    }

    /** Headings end each other, and so do the cells TD and TH. */
    boolean tagsAreSynonymous(DElement e, int id) {
        return e.tagId >= 35 && e.tagId <= 40 && id >= 35 && id <= 40
            || isCell(e.tagId) && isCell(id);
    }

    /** Tells whether an end tag with the id may close elements past <code>node</code>. */
    boolean canCloseNodeWith(DNode node, int id) {
        int n = node.tagId;
        if (isCell(n) || n == 16) {
            return is(TABLE_PART, id) || id == 79;
        }
        if (n == 87) {
            return isRowGroup(id) || id == 79;
        }
        if (isRowGroup(n)) {
            return id == 79;
        }
        return !is(BARRIER, n) || n == 13 || n == 43;
    }

    /** Moves ISINDEX elements found in the head to the start of the body. */
    void moveIsIndexElements() {
        DElement head = doc.getHead();
        DElement body = doc.getDBody();
        for (DNode n = head != null && body != null ? head.first : null; n != null; ) {
            DNode next = n.next;
            if (n.tagId == 49) {
                body.insert(n, body.first);
            }
            n = next;
        }
    }

    /** After a script in a language that does not run here, NOSCRIPT content is kept. */
    void setAllowNoScript(boolean allow) {
        allowNoScript = allow;
    }
}
