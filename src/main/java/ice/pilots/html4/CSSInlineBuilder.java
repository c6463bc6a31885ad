package ice.pilots.html4;

/**
 * Receives what CSSLex finds and collects the declarations of one block, as a style attribute
 * gives them. Within the block each property is held once: a later declaration replaces an
 * earlier one unless only the earlier one is !important. A style attribute has no rules, so the
 * rule callbacks do nothing here; CSSBuilder takes them for style sheets.
 */
class CSSInlineBuilder {
    StormData sdata;
    private CSSDecl first;

    CSSInlineBuilder(StormData sdata) {
        this.sdata = sdata;
    }

    /**
     * Returns the chain collected so far and starts a new one.
     */
    CSSDecl getDeclarations() {
        CSSDecl d = first;
        first = null;
        return d;
    }

    void declaration(char[] buf, int nameOff, int nameLen, int valOff, int valLen,
                     boolean important) {
        CSSDecl d = CSSLookup.parseDeclaration(sdata, buf, nameOff, nameLen, valOff, valLen);
        while (d != null) {
            CSSDecl next = d.next;
            d.next = null;
            d.important = important;
            CSSDecl last = null;
            CSSDecl sp = first;
            while (sp != null && !sp.sameId(d)) {
                last = sp;
                sp = sp.next;
            }
            if (sp == null) {
                if (last == null)
                    first = d;
                else
                    last.next = d;
            } else if (important || !sp.important) {
                sp.copyDataFrom(d);
            }
            d = next;
        }
    }

    boolean startRule(String selectors) {
        return false;
    }

    void endRule() {
    }

    void startMedia(String media) {
    }

    void endMedia() {
    }

    void importRule(String url, String media) {
    }
}
