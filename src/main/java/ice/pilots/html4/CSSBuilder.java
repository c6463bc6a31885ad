/*
 * Builds style-sheet rules from CSS text: build stores the sheet, target list, parent @media rule
 * and base URL in fields, then runs CSSLex with this builder as its callback. Each rule the lexer
 * reports goes into list, which startMedia points at the @media rule's own list until endMedia
 * restores it. Selector text is split by the static parseSelectors and compound into
 * backward-linked chains with a specificity. Each @import starts a fresh builder one level deeper
 * on the imported sheet.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.alg.CharKit;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;

/**
 * Builds the rules of a style sheet from CSS text read by CSSLex. Relative URLs are made
 * absolute against the sheet's URL; imported sheets are loaded through the document, unless the
 * storm loads no external files.
 */
class CSSBuilder extends CSSInlineBuilder {
    /** How deep @import may nest, so that sheets importing each other come to an end. */
    private static final int MAX_IMPORT_DEPTH = 8;

    private DDocument doc;
    private DOM dom;
    private DStyleSheet sheet;
    /** Where the next rule goes, and where it went before the open @media rule. */
    private DRuleList list, outer;
    private DCSSRule media;
    private DCSSRule rule;
    private String baseUrl;
    /**
     * Import nesting level of this builder's sheet; a builder made for an imported sheet gets its
     * parent's depth plus one.
     */
    private int depth;
    /** @import counts only before all other rules. */
    private boolean rulesSeen;

    CSSBuilder(DDocument doc) {
        this(doc, doc.getDom());
    }

    CSSBuilder(DDocument doc, DOM dom) {
        // The storm data, or null without a DOM, is what importRule later checks through sdata for
        // single-file loading.
        super(dom == null ? null : dom.getStormData());
        this.doc = doc;
        this.dom = dom;
    }

    /**
     * Adds the rules read from in to sheet.
     */
    void build(DStyleSheet sheet, Reader in, String baseUrl) throws IOException {
        build(sheet, sheet.getDCssRules(), null, in, baseUrl);
    }

    /**
     * Adds the rules read from in to list, a list of sheet or of the @media rule parent.
     */
    void build(DStyleSheet sheet, DRuleList list, DCSSRule parent, Reader in, String baseUrl)
        throws IOException
    {
        this.sheet = sheet;
        this.list = list;
        this.media = parent;
        this.baseUrl = baseUrl;
        // Ties the target list to this sheet, parent rule, document and DOM before any rule is
        // added to it.
        claim(list, parent);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);
        // The lexer calls back into this builder during parse, so every field above must be set
        // before this call.
        lex.parse(in);
    }

    private void claim(DRuleList l, DCSSRule parent) {
        l.sheet = sheet;
        l.parentRule = parent;
        l.doc = doc;
        l.dom = dom;
    }

    boolean startRule(String selectors) {
        // Set even when the selectors turn out invalid, so an @import after a dropped rule is
        // still ignored.
        rulesSeen = true;
        DCSSRule.Selector[] s = parseSelectors(selectors);
        // An invalid selector group drops the whole rule, and no DCSSRule is made.
        if (s == null)
            return false;
        rule = new DCSSRule(CSSRule.STYLE_RULE, sheet, media);
        rule.selectorText = selectors;
        rule.selectors = s;
        return true;
    }

    void endRule() {
        rule.style = new DStyleDeclaration(dom, rule, null);
        CSSDecl decls = getDeclarations();
        for (CSSDecl d = decls; d != null; d = d.next)
            resolveUrls(d);
        rule.style.setFirstDecl(decls);
        list.add(rule);
        rule = null;
    }

    /**
     * Recurses into T_VECTOR parts so that a url() inside a value of several words is resolved
     * too.
     */
    private void resolveUrls(CSSDecl d) {
        if (d.type == CSSDecl.T_URL) {
            d.value = resolve((String) d.value);
        } else if (d.type == CSSDecl.T_VECTOR) {
            CSSDecl[] parts = (CSSDecl[]) d.value;
            for (int i = 0; i < parts.length; i++)
                resolveUrls(parts[i]);
        }
    }

    private String resolve(String url) {
        // Without a base URL the document resolves the URL; with no document either, it is
        // returned unchanged.
        if (baseUrl == null)
            return doc == null ? url : doc.resolveUrl(url);
        try {
            // For example, a base of .../css/a.css and a URL of ../img/b.gif give .../img/b.gif.
            return new URL(new URL(baseUrl), url).toExternalForm();
        } catch (MalformedURLException ex) {
            return url;
        }
    }

    void startMedia(String mediaText) {
        rulesSeen = true;
        DCSSRule m = new DCSSRule(CSSRule.MEDIA_RULE, sheet, null);
        m.media = new DMediaList();
        m.media.setMediaText(mediaText);
        m.rules = new DRuleList();
        list.add(m);
        claim(m.rules, m);
        // outer holds one saved list, so endMedia returns to the list that was current when
        // startMedia ran.
        outer = list;
        list = m.rules;
        media = m;
    }

    void endMedia() {
        list = outer;
        media = null;
    }

    void importRule(String url, String mediaText) {
        // CSS allows @import only before every other rule; later ones are skipped without adding a
        // rule.
        if (rulesSeen)
            return;
        DCSSRule r = new DCSSRule(CSSRule.IMPORT_RULE, sheet, media);
        r.href = resolve(url);
        r.media = new DMediaList();
        r.media.setMediaText(mediaText);
        r.importedSheet = new DStyleSheet(sheet == null ? 3 : sheet.defaultNamespace, null, null, r);
        r.importedSheet.setHref(r.href);
        // The rule is added before any loading, so it stays in the list with an empty imported
        // sheet when loading is skipped or fails.
        list.add(r);
        // Loading is skipped with no document, once eight levels of imports are nested, or when
        // the storm loads single files only.
        if (doc == null || depth >= MAX_IMPORT_DEPTH || sdata != null && sdata.getLoadSingleOnly())
            return;
        try {
            Reader in = doc.openUrlReader(r.href);
            try {
                // A separate builder keeps this builder's list, media and rulesSeen state
                // unchanged while the imported sheet is parsed.
                CSSBuilder builder = new CSSBuilder(doc, dom);
                builder.depth = depth + 1;
                builder.build(r.importedSheet, in, r.href);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            // A failed load is only reported to the debug log; parsing of the importing sheet goes
            // on.
            if (Debug.ex) Debug.ex(ex);
        }
    }

    /**
     * Parses a group of CSS2 selectors, such as "h1, ul.menu > li:hover". Returns one Selector
     * per member of the group, each the last compound of its chain, or null when any member is
     * not valid, so that its rule is dropped.
     */
    static DCSSRule.Selector[] parseSelectors(String text) {
        Vector group = new Vector();
        int n = text.length();
        int p = 0;
        // The outer loop reads one comma-separated member per pass; the inner loop reads one
        // compound selector per pass.
        while (true) {
            DCSSRule.Selector last = null;
            int[] counts = new int[3];
            while (true) {
                // q marks the position before the whitespace, so p == q below means two compounds
                // touch, as in "a*", which is rejected.
                int q = p;
                while (p < n && text.charAt(p) <= ' ')
                    p++;
                if (p == n || text.charAt(p) == ',')
                    break;
                char combinator = ' ';
                if (text.charAt(p) == '>' || text.charAt(p) == '+') {
                    combinator = text.charAt(p);
                    do
                        p++;
                    while (p < n && text.charAt(p) <= ' ');
                } else if (last != null && p == q) {
                    return null;
                }
                // A member may not start with a combinator, and nothing may follow a
                // pseudo-element: 0x318 holds the bits pseudo gives before, after, first-line and
                // first-letter.
                if (last == null && combinator != ' ' || last != null && (last.pseudo & 0x318) != 0)
                    return null;
                DCSSRule.Selector s = new DCSSRule.Selector();
                p = compound(text, p, s, counts);
                if (p < 0)
                    return null;
                // Chains link backward: the last compound is the one stored, with prev pointing at
                // the compound before it and combinator joining the two.
                if (last != null) {
                    s.prev = last;
                    s.combinator = combinator;
                }
                last = s;
            }
            if (last == null)
                return null;
            // Specificity is ids*10000 + (classes, attributes, pseudo-classes)*100 + (tags,
            // pseudo-elements); "ul.menu > li:hover" counts 0, 2, 2 and gives 202.
            last.specificity = counts[0] * 10000 + counts[1] * 100 + counts[2];
            group.addElement(last);
            // p stands on a comma or at the end; stepping past a trailing comma makes the next
            // member empty, so "a," returns null.
            if (p++ == n)
                break;
        }
        DCSSRule.Selector[] result = new DCSSRule.Selector[group.size()];
        group.copyInto(result);
        return result;
    }

    /**
     * Parses the compound selector at p into s and counts ids, classes and names in counts.
     * Returns the index after it, or -1.
     */
    private static int compound(String text, int p, DCSSRule.Selector s, int[] counts) {
        int start = p;
        int n = text.length();
        // The universal selector adds nothing to specificity.
        if (p < n && text.charAt(p) == '*') {
            p++;
        } else {
            int e = ident(text, p);
            if (e > p) {
                s.tag = text.substring(p, e);
                counts[2]++;
                p = e;
            }
        }
        while (p < n) {
            char c = text.charAt(p);
            if (c == '#' || c == '.') {
                int e = ident(text, p + 1);
                if (e == p + 1)
                    return -1;
                String name = text.substring(p + 1, e);
                if (c == '#') {
                    s.id = name;
                    counts[0]++;
                } else {
                    s.classes = add(s.classes, new String[] {name});
                    counts[1]++;
                }
                p = e;
            } else if (c == '[') {
                // For [lang|="en"], inside is lang|="en", the name ends at 4, op becomes "|=" and
                // value "en" once its quotes are removed.
                int close = text.indexOf(']', p);
                if (close < 0)
                    return -1;
                String inside = text.substring(p + 1, close).trim();
                int e = ident(inside, 0);
                String op = inside.substring(e).trim();
                String value = "";
                if (op.length() > 0) {
                    // An operator without '=' gives eq = -1 and an empty op, which the check below
                    // rejects.
                    int eq = op.indexOf('=');
                    value = op.substring(eq + 1).trim();
                    op = op.substring(0, eq + 1);
                    if (!(op.equals("=") || op.equals("~=") || op.equals("|=")))
                        return -1;
                    // A quoted value loses its first and last characters; an unquoted one must be
                    // a whole identifier.
                    if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\''))
                        value = value.substring(1, value.length() - 1);
                    else if (value.length() == 0 || ident(value, 0) != value.length())
                        return -1;
                }
                if (e == 0)
                    return -1;
                s.attrs = add(s.attrs, new String[] {inside.substring(0, e), op, value});
                counts[1]++;
                p = close + 1;
            } else if (c == ':') {
                int e = ident(text, p + 1);
                String name = CharKit.toLowerCase(text.substring(p + 1, e));
                p = e;
                int bit = pseudo(name);
                // :lang(...) has no pseudo bit but is accepted; it stores the text inside the
                // parentheses and counts like a class.
                if (name.equals("lang") && p < n && text.charAt(p) == '(') {
                    int close = text.indexOf(')', p);
                    if (close < 0)
                        return -1;
                    s.lang = text.substring(p + 1, close).trim();
                    p = close + 1;
                } else if (bit == 0) {
                    return -1;
                }
                s.pseudo |= bit;
                // Pseudo-elements count like tag names, every other pseudo-class like a class.
                counts[(bit & 0x318) != 0 ? 2 : 1]++;
            } else {
                break;
            }
        }
        // Consuming nothing, as with an empty member or a stray character, is an error.
        return p == start ? -1 : p;
    }

    /**
     * Gives bit i for the i-th name, so first-child gives 1 << 7 and an unknown name gives 0.
     */
    private static int pseudo(String name) {
        String[] names = {"hover", "active", "focus", "before", "after", "link", "visited",
                          "first-child", "first-line", "first-letter"};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return 1 << i;
        return 0;
    }

    /**
     * Returns the end of an identifier of letters, digits, '-', '_' and non-ASCII characters that
     * does not start with a digit; with none, p itself.
     */
    private static int ident(String text, int p) {
        int n = text.length();
        int start = p;
        while (p < n) {
            char c = text.charAt(p);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127)
                || p == start && c >= '0' && c <= '9')
                break;
            p++;
        }
        return p;
    }

    /**
     * Returns a new array of list followed by more; neither argument is changed.
     */
    private static String[] add(String[] list, String[] more) {
        String[] result = new String[list.length + more.length];
        System.arraycopy(list, 0, result, 0, list.length);
        System.arraycopy(more, 0, result, list.length, more.length);
        return result;
    }
}
