/*
 * Computes the style and box of each element for one medium by indexing the style rules of all
 * sheets and matching them against the element tree. build() must run first: it fills the byId,
 * byClass, byTag and universal indexes with one Rule per selector. createCSSBox() then drives each
 * element through match(), cascade() and compute(). It picks the box class, attaches the box to
 * its parent or to the layout's positioned lists, and sets list markers, counters and
 * :before/:after boxes on the CSSLayout. The HTML attributes become declarations in hints(), and
 * matches() tests a selector compound by compound from the subject towards its ancestors or
 * siblings.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.alg.CharKit;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Matches the style rules of a document to its elements for one medium ("screen", "print" or
 * "none") and creates the box of each element.
 *
 * <p>The cascade goes, from weakest to strongest: the browser's own sheet, the HTML attributes
 * that say what CSS can, user rules, author rules, the style attribute, author !important, the
 * style attribute's !important and user !important. Within a level the higher specificity, then
 * the later rule wins.</p>
 */
class CSSMatcher {
    /**
     * The medium that media lists are tested against in matches(DMediaList); "none" is treated
     * there as "screen".
     */
    String media;
    StormData sdata;
    DDocument doc;

    /** The look of HTML elements, in its plainest working form. */
    private static final String DEFAULT_CSS =
        "html, address, blockquote, body, center, dd, dir, div, dl, dt, fieldset, form, frameset,"
        + " h1, h2, h3, h4, h5, h6, hr, menu, noframes, ol, p, pre, ul { display: block }"
        + " li { display: list-item }"
        + " head, script, style, title, meta, link, base, param, area, input[type=hidden] { display: none }"
        + " table { display: table }"
        + " caption { display: table-caption; text-align: center }"
        + " thead { display: table-header-group } tbody { display: table-row-group }"
        + " tfoot { display: table-footer-group } tr { display: table-row }"
        + " td, th { display: table-cell; padding: 1px; vertical-align: middle }"
        + " col { display: table-column } colgroup { display: table-column-group }"
        + " body { margin: 8px }"
        + " h1 { font-size: 2em; margin: .67em 0 } h2 { font-size: 1.5em; margin: .83em 0 }"
        + " h3 { font-size: 1.17em; margin: 1em 0 } h4 { margin: 1.33em 0 }"
        + " h5 { font-size: .83em; margin: 1.67em 0 } h6 { font-size: .67em; margin: 2.33em 0 }"
        + " p, blockquote, pre, ul, ol, dl, dir, menu { margin: 1em 0 }"
        + " ul ul, ul ol, ol ul, ol ol { margin-top: 0; margin-bottom: 0 }"
        + " blockquote { margin-left: 40px; margin-right: 40px } dd { margin-left: 40px }"
        + " ul, ol, dir, menu { padding-left: 40px }"
        + " ul, dir, menu { list-style-type: disc } ol { list-style-type: decimal }"
        + " h1, h2, h3, h4, h5, h6, b, strong, th { font-weight: bold }"
        + " i, em, cite, var, dfn, address { font-style: italic }"
        + " pre, tt, code, kbd, samp { font-family: monospace }"
        + " u { text-decoration: underline } s, strike, del { text-decoration: line-through }"
        + " center, th { text-align: center }"
        + " hr { border: 1px inset; height: 0; margin: .5em auto }"
        + " a:link { color: blue; text-decoration: underline; cursor: pointer }"
        + " a:focus, button:focus { outline: 1px dotted }"
        + " sub { vertical-align: sub; font-size: smaller } sup { vertical-align: super; font-size: smaller }"
        + " small { font-size: smaller } big { font-size: larger }"
        + " iframe { width: 300px; height: 150px }";

    /**
     * Built once by getDefaultSheet() and then shared by every matcher, whatever its medium or
     * document.
     */
    private static DStyleSheet defaultSheet;

    /** Property ids are below this. */
    private static final int PROPERTIES = 103;

    /** Cascade levels; an !important declaration moves to IMPORTANT[level]. */
    private static final int DEFAULT = 0, USER = 1, ATTRIBUTE = 2, AUTHOR = 3, INLINE = 4;
    /**
     * Maps a level to its rank for !important declarations: user becomes 7, author 5, inline 6,
     * while default and attribute stay at 0 and 2, so the ranks run default 0, user 1, attribute
     * 2, author 3, inline 4, author important 5, inline important 6, user important 7.
     */
    private static final int[] IMPORTANT = {DEFAULT, 7, ATTRIBUTE, 5, 6};

    /** The dynamic states (CSSLayout.PSEUDO_*) and their places in a dynamicStyles array. */
    private static final int[] STATES = {CSSLayout.PSEUDO_ACTIVE, CSSLayout.PSEUDO_HOVER, CSSLayout.PSEUDO_FOCUS};
    /**
     * Parallel to STATES: the slot in the 22-entry array of createCSSBox where the computed style
     * of that state goes; slot 0 holds the plain style.
     */
    private static final int[] STATE_INDEX = {3, 5, 21};

    /** Keyword ids of CSSLookup. */
    private static final int AUTO = 1, NONE = 8, INLINE_BOX = 40, BLOCK = 41, LIST_ITEM = 42,
        TABLE = 46, TABLE_CELL = 54, TABLE_CAPTION = 55, STATIC = 124, ABSOLUTE = 6, FIXED = 126;

    /**
     * A selector of a rule, or the declarations an element brings itself (selector null).
     */
    private static final class Rule {
        /**
         * Null for the declarations an element brings itself through own(); cascade() then uses
         * specificity 0.
         */
        DCSSRule.Selector selector;
        DStyleDeclaration style;
        /**
         * Used only when style is null, that is for hint and style-attribute declarations.
         */
        CSSDecl decls;
        int level;
        /**
         * Position of the style rule across all sheets in build() order; every selector of one
         * rule shares it, and own() rules keep 0.
         */
        int order;
        /** The CSSLayout.PSEUDO_* bits the rule asks for: dynamic states, :before, :after. */
        int pseudo;

        /**
         * Reads style.firstDecl at call time, so each cascade sees the declaration chain as it is
         * then.
         */
        CSSDecl decls() {
            return style != null ? style.firstDecl : decls;
        }
    }

    /** The rules of build(), by what the last compound of their selector names. */
    private Hashtable byId = new Hashtable(), byClass = new Hashtable(), byTag = new Hashtable();
    /**
     * Rules whose last compound names no id, class or tag; every element is tested against them.
     */
    private Vector universal = new Vector();
    /**
     * Counts style rules while build() runs; it is reset there, so a rebuild numbers from 1 again.
     */
    private int order;

    /**
     * The matcher holds no rules until build() is called.
     */
    CSSMatcher(String media, StormData sdata, DDocument doc) {
        this.media = media;
        this.sdata = sdata;
        this.doc = doc;
    }

    /**
     * Gathers the rules for the medium: the default sheet, the user sheet and the document's
     * enabled sheets, with their @import and @media rules whose media match.
     */
    void build() {
        // Clearing first lets build() run again on the same matcher, for example after sheets
        // change, without leaving duplicate rules.
        byId.clear();
        byClass.clear();
        byTag.clear();
        universal.removeAllElements();
        order = 0;
        // Order is added default, user, then author sheets, so order numbers rise in that sequence
        // and a later author rule outranks an earlier one of equal level and specificity.
        addSheet(getDefaultSheet(), DEFAULT);
        addSheet(CSSManager.getUserStyle(sdata), USER);
        StyleSheetList sheets = doc.getStyleSheets();
        for (int i = 0; i < sheets.getLength(); i++)
            addSheet((DStyleSheet) sheets.item(i), AUTHOR);
    }

    /**
     * Synchronized so two threads cannot both build the shared sheet; on IOException the error is
     * logged and the sheet is still cached as it stands.
     */
    private static synchronized DStyleSheet getDefaultSheet() {
        if (defaultSheet == null) {
            DStyleSheet sheet = new DStyleSheet(null, 3, null, null, null);
            try {
                new CSSBuilder(null, new DOM()).build(sheet, new StringReader(DEFAULT_CSS), null);
            } catch (IOException ex) {
                if (Debug.ex) Debug.ex(ex);
            }
            defaultSheet = sheet;
        }
        return defaultSheet;
    }

    private void addSheet(DStyleSheet sheet, int level) {
        if (!sheet.getDisabled() && matches(sheet.mediaList))
            addRules(sheet.getDCssRules(), level);
    }

    private void addRules(DRuleList rules, int level) {
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule r = (DCSSRule) rules.item(i);
            if (r.getType() == CSSRule.IMPORT_RULE) {
                if (r.importedSheet != null && matches(r.media))
                    addSheet(r.importedSheet, level);
            } else if (r.getType() == CSSRule.MEDIA_RULE) {
                if (matches(r.media))
                    addRules(r.rules, level);
            } else if (r.getType() == CSSRule.STYLE_RULE) {
                // Incremented once per style rule, not per selector, so "h1, h2 { }" gives both
                // selectors the same order.
                order++;
                for (int j = 0; j < r.selectors.length; j++) {
                    Rule rule = new Rule();
                    DCSSRule.Selector s = r.selectors[j];
                    rule.selector = s;
                    rule.style = r.style;
                    rule.level = level;
                    rule.order = order;
                    // Keeps only the low five bits, which are the CSSLayout.PSEUDO_* bits of
                    // dynamic states and :before/:after; cascade() and given() compare against
                    // these.
                    rule.pseudo = s.pseudo & 31;
                    // Each rule goes into one bucket only, chosen by its last compound: the id
                    // first, else the first class, else the lowercased tag, else universal.
                    // match() still runs the full selector test, so the bucket only narrows the
                    // search.
                    if (s.id != null)
                        index(byId, s.id, rule);
                    else if (s.classes.length > 0)
                        index(byClass, s.classes[0], rule);
                    else if (s.tag != null)
                        index(byTag, CharKit.toLowerCase(s.tag), rule);
                    else
                        universal.addElement(rule);
                }
            }
        }
    }

    /**
     * Creates the bucket Vector for a key on first use; rules keep the order they were added in.
     */
    private static void index(Hashtable table, String key, Rule rule) {
        Vector rules = (Vector) table.get(key);
        if (rules == null) {
            rules = new Vector();
            table.put(key, rules);
        }
        rules.addElement(rule);
    }

    /**
     * A media list matches when empty or naming "all" or the medium; "none" is a layout with no
     * pane, taken as the screen.
     */
    private boolean matches(DMediaList list) {
        // A null or empty media list matches every medium.
        if (list == null || list.getLength() == 0)
            return true;
        // Comparison is case-insensitive, so "Screen" and "ALL" match too.
        String medium = media.equals("none") ? "screen" : media;
        for (int i = 0; i < list.getLength(); i++)
            if (list.item(i).equalsIgnoreCase("all") || list.item(i).equalsIgnoreCase(medium))
                return true;
        return false;
    }

    /**
     * Computes the style of node and makes its box, attached to parent as its position and
     * float say. Returns null for display none and table columns.
     */
    CSSBox createCSSBox(DElement node, CSSBox parent, CSSLayout layout) {
        // The matched list holds rules for every pseudo state; cascade() picks the ones for each
        // state, so matching runs only once per element.
        Vector matched = match(node);
        CSSAttribs parentCss = parent != null ? parent.css : null;
        CSSDecl[] won = cascade(matched, 0);
        CSSAttribs css = compute(won, parentCss, layout);
        int display = css.display;
        // Display none and the two display ids 52 and 53 get no box, and the code after this,
        // including counters and the dynamic styles, is skipped for them.
        if (display == NONE || display == 52 || display == 53)
            return null;

        CSSAttribs[] states = null;
        int dynamic = 0;
        // A state gets its own computed style only when some rule asks for exactly that state bit;
        // a rule naming two states at once does not count for either here.
        for (int i = 0; i < STATES.length; i++) {
            if (given(matched, STATES[i])) {
                if (states == null) {
                    states = new CSSAttribs[22];
                    states[0] = css;
                }
                // The state's cascade also takes the rules with no pseudo bits, so its style is
                // the full style with the state's declarations winning on their rank.
                states[STATE_INDEX[i]] = compute(cascade(matched, STATES[i]), parentCss, layout);
                dynamic++;
            }
        }

        // Counters are updated before the marker and the :before/:after content are made below, so
        // those read the values this element sets.
        count(node, display, won, layout);

        // CSS2 9.7: no float with absolute positions; floats, absolute boxes and the root are blocks
        int tag = node.tagId;
        // Float bits are cleared on absolute and fixed boxes, so a floated absolute box is laid
        // out as not floating.
        boolean absolute = css.position == ABSOLUTE || css.position == FIXED;
        if (absolute)
            css.do_floats &= ~(CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT);
        // The root (parent null) never floats, but it still gets a block display on the next line.
        boolean floating = parent != null
            && (css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) != 0;
        if (absolute || floating || parent == null)
            display = css.display = blockDisplay(display);
        // tables and their parts, breaks and buttons are not positioned, nor inline boxes in place
        boolean positioned = parent != null && css.position != STATIC && tag != 14 && tag != 15
            && (display < TABLE || display > TABLE_CAPTION)
            && (absolute || display == BLOCK || display == LIST_ITEM);

        CSSBox box;
        // Tag 14 (BR) gets a BreakBox whatever its display, and tag 15 a ButtonBox; both are kept
        // out of the positioned case above.
        if (tag == 14) {
            box = new BreakBox(node, css, layout);
        } else if (tag == 15) {
            box = new ButtonBox(node, css, layout, (byte) 0);
            ((ButtonBox) box).getBlock().dynamic = dynamic;
            for (int i = 0; states != null && i < STATE_INDEX.length; i++)
                if (states[STATE_INDEX[i]] != null)
                    states[STATE_INDEX[i]].display = BLOCK;
        } else if (positioned) {
            box = new PositionedBox(node, css, layout, (byte) 0);
        } else if (node.isReplacedElement()) {
            // Replaced elements choose only between block and inline boxes; any other display
            // value, tables included, gives an InlineBox.
            box = display == BLOCK ? new BlockBox(node, css, layout, (byte) 0)
                : new InlineBox(node, css, layout, (byte) 0);
        } else {
            switch (display) {
            case BLOCK:
            case LIST_ITEM:
            case 43:
            // Block and list items, plus the display ids 43 and 44, become a ScrollBox when the
            // overflow-scroll bit is set and a BlockBox otherwise.
            case 44:
                box = (css.misc & CSSAttribs.MISC_OVERFLOW_SCROLL) != 0
                    ? new ScrollBox(node, css, layout, (byte) 0) : new BlockBox(node, css, layout, (byte) 0);
                break;
            case TABLE:
            case 47:
                box = new TableBox(node, css, layout, (byte) 0);
                break;
            case 48:
            case 49:
            case 50:
                box = new TableRowGroupBox(node, css, layout, (byte) 0);
                break;
            case 51:
                box = new TableRowBox(node, css, layout, (byte) 0);
                break;
            case TABLE_CAPTION:
                box = new BlockBox(node, css, layout, (byte) 0);
                break;
            case TABLE_CELL:
                box = new TableCellBox(node, css, layout, (byte) 0);
                break;
            // Inline and any display value not listed here fall back to an InlineBox.
            default:
                box = new InlineBox(node, css, layout, (byte) 0);
            }
        }
        // Dynamic styles are stored by node only when at least one state was computed; box.dynamic
        // holds how many.
        if (states != null) {
            box.dynamic = dynamic;
            layout.dynamicStyles.put(node, states);
        }

        if (parent != null) {
            // An absolute or fixed box is not added to the parent's children: it only records its
            // parent and is registered with the layout, fixed boxes without a containing box.
            if (positioned && absolute) {
                box.setParentBox(parent);
                if (css.position == FIXED)
                    layout.addFixedBox(box);
                else
                    layout.addAbsoluteBox(box, parent);
            } else {
                // A float is wrapped in a FloatBox before it joins the parent, and a relatively
                // positioned box stays in the flow but is also registered so the layout can offset
                // it.
                parent.addChild(floating ? new FloatBox(node, box) : box);
                if (positioned)
                    layout.addRelativeBox(box, parent);
            }
        }

        // Only a BlockBox gets a marker; list-style-type ids 97 to 99 give a BulletBox, and any
        // other type gives text made from the list-item counter and ". ", for example "3. " for
        // the third item.
        if (display == LIST_ITEM && css.listStyleType != NONE && box instanceof BlockBox) {
            int type = css.listStyleType;
            CSSBox marker = type >= 97 && type <= 99 ? new BulletBox(node, css, type, layout)
                : new TextBox(new DTextNode(doc, (layout.getCounterValue("list-item", false, null, type)
                                                  + ". ").toCharArray(), false), layout);
            ((BlockBox) box).marker = marker;
            marker.setParentBox(box);
        }

        // the root's and a replaced element's children are not built where CSSLayout takes these
        if (parent != null && !node.isReplacedElement() && !(box instanceof BreakBox)) {
            // Both layout fields are overwritten on each call, with null when the element has no
            // such pseudo box, so the caller must read them before building the next element.
            layout.pseudoBefore = pseudoBox(node, matched, CSSLayout.PSEUDO_BEFORE, css, layout);
            layout.pseudoAfter = pseudoBox(node, matched, CSSLayout.PSEUDO_AFTER, css, layout);
        }
        return box;
    }

    /**
     * The display of a float, an absolute box or the root (CSS2 9.7): inline-table becomes
     * table, inline and the parts of tables block.
     */
    private static int blockDisplay(int display) {
        // Example: display 47 gives TABLE, INLINE_BOX or any id from 43 to 45 or 48 to 55 gives
        // BLOCK, and values outside these, such as LIST_ITEM (42) or NONE, pass through unchanged.
        if (display == 47)
            return TABLE;
        return display == INLINE_BOX || display >= 43 && display <= 45 || display >= 48 && display <= 55
            ? BLOCK : display;
    }

    /**
     * The rules that match node, whatever their dynamic states, then its presentational
     * attributes and its style attribute.
     */
    private Vector match(DElement node) {
        // Rules are gathered in bucket order tag, universal, id, classes, then the element's own
        // declarations; cascade() uses this order only to break exact ties.
        Vector matched = new Vector();
        String name = doc.names.getTagName(node.tagId);
        if (name != null)
            collect(matched, (Vector) byTag.get(CharKit.toLowerCase(name)), node);
        collect(matched, universal, node);
        String id = node.getAttribute("id");
        // Ids are looked up case-sensitively, as they are compared in matches().
        if (id != null)
            collect(matched, (Vector) byId.get(id), node);
        String classes = node.getAttribute("class");
        if (classes != null) {
            Vector seen = new Vector();
            for (StringTokenizer st = new StringTokenizer(classes); st.hasMoreTokens();) {
                String c = st.nextToken();
                // A class repeated in the attribute, such as class="a a", is looked up once, so
                // its rules are not added twice.
                if (!seen.contains(c)) {
                    seen.addElement(c);
                    collect(matched, (Vector) byClass.get(c), node);
                }
            }
        }
        // hints() fills this with the link's active colour; it is added at attribute level under
        // PSEUDO_ACTIVE, so it only wins in the active-state cascade.
        CSSDecl[] active = new CSSDecl[1];
        own(matched, hints(node, active), ATTRIBUTE, 0);
        own(matched, active[0], ATTRIBUTE, CSSLayout.PSEUDO_ACTIVE);
        // The style attribute's declarations are added last at INLINE level with no selector.
        own(matched, ((DStyleDeclaration) node.getStyle()).firstDecl, INLINE, 0);
        return matched;
    }

    /**
     * A null bucket, when no rule names that key, adds nothing.
     */
    private void collect(Vector matched, Vector rules, DElement node) {
        for (int i = 0; rules != null && i < rules.size(); i++) {
            Rule r = (Rule) rules.elementAt(i);
            if (matches(r.selector, node, true))
                matched.addElement(r);
        }
    }

    /**
     * Null declarations add no rule, so elements without hints or style attribute bring nothing.
     */
    private static void own(Vector matched, CSSDecl decls, int level, int pseudo) {
        if (decls != null) {
            Rule r = new Rule();
            r.decls = decls;
            r.level = level;
            r.pseudo = pseudo;
            matched.addElement(r);
        }
    }

    /**
     * Tells whether some rule asks for exactly these pseudo bits.
     */
    private static boolean given(Vector matched, int pseudo) {
        // Exact comparison: asking for PSEUDO_HOVER finds only rules whose pseudo bits are exactly
        // that bit.
        for (int i = 0; i < matched.size(); i++)
            if (((Rule) matched.elementAt(i)).pseudo == pseudo)
                return true;
        return false;
    }

    /**
     * The winning declaration of each property among the rules that hold for pseudo: a dynamic
     * state, :before or :after, or 0 for the element as it is.
     */
    private static CSSDecl[] cascade(Vector matched, int pseudo) {
        // Indexed by property id; ids outside 1 to PROPERTIES - 1 are dropped below.
        CSSDecl[] won = new CSSDecl[PROPERTIES];
        long[] rank = new long[PROPERTIES];
        int element = CSSLayout.PSEUDO_BEFORE | CSSLayout.PSEUDO_AFTER;
        for (int i = 0; i < matched.size(); i++) {
            Rule r = (Rule) matched.elementAt(i);
            // A rule joins only when its :before/:after bits equal the requested ones and it asks
            // for no bit missing from pseudo; for pseudo 0 that leaves only rules with no pseudo
            // bits, and for hover it leaves both those and the hover rules.
            if ((r.pseudo & element) != (pseudo & element) || (r.pseudo & ~pseudo) != 0)
                continue;
            long specificity = r.selector != null ? r.selector.specificity : 0;
            for (CSSDecl d = r.decls(); d != null; d = d.next) {
                long level = d.important ? IMPORTANT[r.level] : r.level;
                // Rank packs level, specificity and order into one long. Example: an author rule
                // (3) of specificity 1 and order 5 gives 3 << 48 | 1 << 24 | 5, and an !important
                // one starts at 5 << 48 so it beats any inline rule. Specificity and order each
                // need to stay below 2^24 to keep the fields apart.
                long k = level << 48 | specificity << 24 | r.order;
                // With >=, the later of two equal ranks wins, so a property repeated in one block
                // takes its last declaration.
                if (d.id > 0 && d.id < PROPERTIES && (won[d.id] == null || k >= rank[d.id])) {
                    won[d.id] = d;
                    rank[d.id] = k;
                }
            }
        }
        return won;
    }

    /**
     * The style the winning declarations give, font-size first. A border or outline with no
     * style has no width; one with a style and no width is medium.
     */
    private CSSAttribs compute(CSSDecl[] won, CSSAttribs parent, CSSLayout layout) {
        // Zoom is passed to every apply() and to edge(), so lengths come out scaled.
        int zoom = layout.getLayoutZoom();
        CSSAttribs css;
        if (parent == null) {
            css = new CSSAttribs(sdata, zoom);
            // Only the root starts from the zoom constructor and gets the visibility bit; other
            // elements start from their parent's attributes.
            css.misc |= CSSAttribs.MISC_VISIBILITY;
        } else {
            css = new CSSAttribs(sdata, parent);
        }
        // INLINE_BOX is the display when no rule sets one.
        css.display = INLINE_BOX;
        // The declaration at id 46 is applied before the loop, which then skips it, so every other
        // declaration is applied with the new font size already set.
        if (won[46] != null)
            CSSLookup.apply(css, won[46], zoom, parent);
        for (int id = 1; id < PROPERTIES; id++) {
            CSSDecl d = won[id];
            if (d == null || id == 46)
                continue;
            // A new declaration is made for the resolved URL, so the matched declaration itself is
            // left unchanged; when resolving fails the value is applied as it was.
            if (id == 3 && d.type == CSSDecl.T_URL) {
                // a style attribute's URL is not resolved yet
                String url = doc.resolveUrl((String) d.value);
                if (url != null)
                    d = new CSSDecl(3, CSSDecl.T_URL, url);
            }
            CSSLookup.apply(css, d, zoom, parent);
        }
        // Borders take ids 27, 21, 11 and 17 in top, right, bottom, left order; the same ids are
        // filled by border() in hints().
        css.border_top_width = edge(css.border_top_style, css.border_top_width, won[27], zoom);
        css.border_right_width = edge(css.border_right_style, css.border_right_width, won[21], zoom);
        css.border_bottom_width = edge(css.border_bottom_style, css.border_bottom_width, won[11], zoom);
        css.border_left_width = edge(css.border_left_style, css.border_left_width, won[17], zoom);
        css.outline_width = edge(css.outline_style, css.outline_width, won[73], zoom);
        // The layout keeps the widest outline seen, so it can allow for outlines drawn outside
        // boxes.
        if (css.outline_width > 0) {
            css.misc |= CSSAttribs.MISC_OUTLINE;
            layout.maxOutlineWidth = Math.max(layout.maxOutlineWidth, css.outline_width);
        }
        return css;
    }

    private static int edge(int style, int width, CSSDecl widthDecl, int zoom) {
        // Style NONE or 121 forces width 0 even when a width was given.
        if (style == NONE || style == 121)
            return 0;
        // Without a width declaration the width is 3 scaled by zoom/256: zoom 256 gives 3 px, zoom
        // 512 gives 6 px.
        return widthDecl != null ? width : Math.round(3 * zoom / 256f);
    }

    /**
     * Resets and increments the counters as the element's counter-reset and counter-increment
     * say, and the list-item counter of lists: OL, UL, DIR and MENU reset it (OL to start - 1),
     * each list item increments it, and an LI value sets it.
     */
    private void count(DElement node, int display, CSSDecl[] won, CSSLayout layout) {
        // Tags 61, 90, 25 and 56 also reset list-item; only 61 (OL) reads its start attribute, so
        // start="5" resets it to 4 and the first item's increment gives 5. A start that does not
        // parse gives 1, thus a reset to 0.
        Vector reset = counters(won[36], 0, null);
        int tag = node.tagId;
        if (tag == 61 || tag == 90 || tag == 25 || tag == 56) {
            String start = tag == 61 ? node.getAttribute(104) : null;
            reset = pair(reset, "list-item", (start != null ? CSSUtil.parseInt(start, 1) : 1) - 1);
        }
        if (reset != null)
            layout.resetCounters(reset);
        // Increments run after resets, so an element that resets and increments the same counter
        // sees the reset value plus the increment.
        Vector inc = counters(won[35], 1, null);
        if (display == LIST_ITEM)
            inc = pair(inc, "list-item", 1);
        if (inc != null)
            layout.incCounters(inc);
        // An LI value sets list-item after this element's increment, so value="10" numbers this
        // item 10 and the next one 11; a value that does not parse as zero or more is ignored.
        String value = tag == 53 ? node.getAttribute(114) : null;
        if (value != null && CSSUtil.parseInt(value, -1) >= 0)
            layout.updateCounters(pair(null, "list-item", CSSUtil.parseInt(value, 0)));
    }

    /**
     * Adds the name and number pairs of a counter-reset or counter-increment value to v.
     */
    private static Vector counters(CSSDecl d, int dflt, Vector v) {
        // With no declaration v is returned as passed, which can be null; callers test for null
        // before using it.
        if (d == null)
            return v;
        // A single declaration is treated as a list of one part, so a lone name gets dflt.
        CSSDecl[] parts = d.type == CSSDecl.T_VECTOR ? (CSSDecl[]) d.value : new CSSDecl[] {d};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].type != CSSDecl.T_STRING)
                continue;
            int n = dflt;
            // A name followed by an integer takes that number: "a 2 b" gives a:2 and b:dflt. Parts
            // that are not strings, numbers included, are skipped as names.
            if (i + 1 < parts.length && parts[i + 1].type == CSSDecl.T_INTEGER)
                n = ((Float) parts[i + 1].value).intValue();
            v = pair(v, (String) parts[i].value, n);
        }
        return v;
    }

    /**
     * The Vector alternates names and Integer values, the form passed to the layout's counter
     * methods.
     */
    private static Vector pair(Vector v, String name, int n) {
        if (v == null)
            v = new Vector();
        v.addElement(name);
        v.addElement(Integer.valueOf(n));
        return v;
    }

    /**
     * The box of :before or :after (which) with its content, or null.
     */
    private CSSBox pseudoBox(DElement node, Vector matched, int which, CSSAttribs css, CSSLayout layout) {
        // No rule for :before or :after means no box and no counter change.
        if (!given(matched, which))
            return null;
        CSSDecl[] won = cascade(matched, which);
        // The pseudo element's counter-increment runs before its content is read, so counter() in
        // the content sees the new value.
        Vector inc = counters(won[35], 1, null);
        if (inc != null)
            layout.incCounters(inc);
        String text = content(won[34], node, layout);
        // A content of none, normal or any other keyword gives no box.
        if (text == null)
            return null;
        // The pseudo style inherits from the element's own computed style, not from the parent
        // box.
        CSSAttribs pseudoCss = compute(won, css, layout);
        if (pseudoCss.display == NONE)
            return null;
        InlineBox box = new InlineBox(node, pseudoCss, layout, (byte) 0);
        // Empty content still gives an empty inline box, for example to carry a border.
        if (text.length() > 0)
            box.addChild(new TextBox(new DTextNode(doc, text.toCharArray(), false), layout));
        return box;
    }

    /**
     * The text of a content value: strings, counter(), counters() and attr(); null for none,
     * normal and other keywords.
     */
    private static String content(CSSDecl d, DElement node, CSSLayout layout) {
        if (d == null)
            return null;
        if (d.type == CSSDecl.T_VECTOR) {
            // Each part is turned to text by recursion; parts that give null, such as keywords,
            // are left out and the others joined.
            CSSDecl[] parts = (CSSDecl[]) d.value;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                String s = content(parts[i], node, layout);
                if (s != null)
                    buf.append(s);
            }
            return buf.toString();
        }
        if (d.type != CSSDecl.T_STRING)
            return null;
        // the parser keeps a function as its text, and a quoted string without its quotes
        String s = (String) d.value;
        int open = s.indexOf('(');
        // A string without a '(' or not ending in ')' is returned as plain text.
        if (open < 0 || !s.endsWith(")"))
            return s;
        String name = CharKit.toLowerCase(s.substring(0, open));
        Vector args = new Vector();
        StringBuffer arg = new StringBuffer();
        char quote = 0;
        for (int i = open + 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            // Quote characters open or close a quoted part and are dropped; commas inside quotes
            // stay in the argument.
            if (quote != 0 && c == quote || quote == 0 && (c == '"' || c == '\'')) {
                quote = quote == 0 ? c : 0;
            } else if (c == ',' && quote == 0) {
                args.addElement(arg.toString().trim());
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        // The last argument is trimmed only when its quote was closed.
        args.addElement(quote == 0 ? arg.toString().trim() : arg.toString());
        String first = (String) args.elementAt(0);
        // attr(title) gives the element's title attribute, or "" when absent, so content still
        // makes a box.
        if (name.equals("attr")) {
            String v = node.getAttribute(first);
            return v != null ? v : "";
        }
        boolean all = name.equals("counters");
        // Any other function name, such as url(...), is returned as its whole text.
        if (!all && !name.equals("counter"))
            return s;
        int styleArg = all ? 2 : 1;
        // Example: counter(item, upper-roman) reads the style from argument 1, counters(item, ".",
        // upper-roman) from argument 2; an unknown or missing style keyword gives 100.
        int style = args.size() > styleArg ? CSSLookup.getKeywordId((String) args.elementAt(styleArg)) : -1;
        // For counters() the second argument is the separator, "" if absent; counter() always
        // passes "".
        return layout.getCounterValue(first, all, all && args.size() > 1 ? (String) args.elementAt(1) : "",
                                      style > 0 ? style : 100);
    }

    // ---- presentational attributes

    /**
     * The declarations the HTML attributes of e make; those for an active link go to active[0].
     */
    private CSSDecl hints(DElement e, CSSDecl[] active) {
        int tag = e.tagId;
        // Tags at or above Names.FIRST_FREE get no hints; the switch below knows only built-in
        // tags.
        if (tag <= 0 || tag >= Names.FIRST_FREE)
            return null;
        CSSDecl h = null;
        String dir = e.getAttribute(37);
        // Any other dir value gives no hint.
        if (dir != null && (dir.equalsIgnoreCase("rtl") || dir.equalsIgnoreCase("ltr")))
            h = add(h, 38, dir.equalsIgnoreCase("rtl") ? 67 : 66, null);
        String align = e.getAttribute(6);
        int a = align != null ? CSSLookup.getKeywordId(align.trim()) : -1;
        DElement table = null;
        switch (tag) {
        case 13: // BODY
            // Background colour and text colour come from colour attributes; values that are
            // neither a named colour nor hex are skipped.
            h = color(h, 5, e.getAttribute(12));
            h = color(h, 33, e.getAttribute(109));
            String background = e.getAttribute(11);
            if (background != null) {
                String url = doc.resolveUrl(background.trim());
                h = add(h, 3, CSSDecl.T_URL, url != null ? url : background.trim());
            }
            h = length(length(h, 61, e.getAttribute(58)), 62, e.getAttribute(58));
            h = length(length(h, 63, e.getAttribute(57)), 60, e.getAttribute(57));
            break;
        case 1: // A
            DElement body = doc.getDBody();
            // Only links with attribute 46, the one the :link test in matches() asks for, take the
            // body's link colours.
            if (body != null && e.getAttribute(46) != null) {
                h = color(h, 33, body.getAttribute(55));
                active[0] = color(null, 33, body.getAttribute(7));
            }
            break;
        case 31: // FONT
            String size = e.getAttribute(100);
            int n = size != null ? CSSUtil.parseInt(size, -100) : -100;
            if (n != -100) {
                char sign = size.trim().charAt(0);
                // Signed sizes are relative to 3: a parsed n of 2 with a leading '+' gives 5, and
                // -1 with '-' gives 2; the result is clamped to 1..7 and picks one of seven
                // font-size keywords.
                n = Math.max(1, Math.min(7, sign == '+' || sign == '-' ? 3 + n : n));
                int[] sizes = {77, 78, 79, 28, 80, 81, 82};
                h = add(h, 46, sizes[n - 1], null);
            }
            h = color(h, 33, e.getAttribute(27));
            if (e.getAttribute(40) != null)
                h = add(h, 43, CSSDecl.T_STRING, e.getAttribute(40));
            break;
        case 16: // CAPTION
        case 26: // DIV
        case 35: case 36: case 37: case 38: case 39: case 40: // H1 to H6
        case 64: // P
            // Only these four alignment keywords make a text-align hint; others are ignored.
            if (a == 15 || a == 18 || a == 19 || a == 21)
                h = add(h, 89, a, null);
            break;
        case 79: // TABLE
            if (a == 15 || a == 18)
                h = add(h, 41, a, null);
            else if (a == 19)
                h = add(add(h, 61, AUTO, null), 62, AUTO, null);
            h = length(length(h, 100, e.getAttribute(119)), 51, e.getAttribute(45));
            h = color(h, 5, e.getAttribute(12));
            h = border(h, e.getAttribute(13), 26);
            h = length(h, 22, e.getAttribute(15));
            break;
        case 87: // TR
        case 81: // TD
        case 84: // TH
            if (a == 15 || a == 18 || a == 19 || a == 21)
                h = add(h, 89, a, null);
            h = color(h, 5, e.getAttribute(12));
            String valign = e.getAttribute(113);
            // A cell without its own valign uses its parent row's.
            if (valign == null && tag != 87 && e.parent != null && e.parent.tagId == 87)
                valign = ((DElement) e.parent).getAttribute(113);
            int v = valign != null ? CSSLookup.getKeywordId(valign.trim()) : -1;
            if (v == 16 || v == 17 || v == 20 || v == 140)
                h = add(h, 96, v, null);
            // Rows stop here; sizes, nowrap and table-derived borders apply to cells only.
            if (tag == 87)
                break;
            h = length(length(h, 100, e.getAttribute(119)), 51, e.getAttribute(45));
            if (e.getAttribute(67) != null)
                h = add(h, 98, 65, null);
            // The nearest enclosing tag 79 (TABLE) decides the cell's border and padding.
            for (DNode p = e.parent; p != null && table == null; p = p.parent)
                if (p.tagId == 79)
                    table = (DElement) p;
            if (table != null) {
                String border = table.getAttribute(13);
                // A table border above zero gives each cell a 1 px border on all sides; an empty
                // or unparsable border attribute counts as 1.
                if (border != null && CSSUtil.parseInt(border, 1) > 0)
                    h = border(h, "1", 7);
                String padding = table.getAttribute(14);
                for (int i = 76; i <= 79; i++)
                    h = length(h, i, padding);
            }
            break;
        case 46: // IMG
        case 60: // OBJECT
        case 5: // APPLET
        case 45: // IFRAME
            if (a == 15 || a == 18)
                h = add(h, 41, a, null);
            else if (a == 16 || a == 17 || a == 20)
                h = add(h, 96, a, null);
            // Width and height attributes become width and height lengths; values that do not
            // parse as zero or more are skipped.
            h = length(length(h, 100, e.getAttribute(119)), 51, e.getAttribute(45));
            if (tag == 46 || tag == 60)
                h = border(h, e.getAttribute(13), 11);
            h = length(length(h, 61, e.getAttribute(48)), 62, e.getAttribute(48));
            h = length(length(h, 63, e.getAttribute(118)), 60, e.getAttribute(118));
            break;
        case 42: // HR
            // Horizontal rules are aligned by auto margins: the first keyword keeps the left
            // margin 0 px with an auto right margin, the second the reverse, the third both auto.
            if (a == 15 || a == 19)
                h = add(h, 62, AUTO, null);
            if (a == 18 || a == 19)
                h = add(h, 61, AUTO, null);
            if (a == 15 || a == 18)
                h = add(h, a == 15 ? 61 : 62, CSSDecl.T_LENGTH_PX, Float.valueOf(0));
            h = length(h, 100, e.getAttribute(119));
            String hrSize = e.getAttribute(100);
            if (hrSize != null && CSSUtil.parseInt(hrSize, -1) >= 0)
                h = add(h, 51, CSSDecl.T_LENGTH_PX, Float.valueOf(Math.max(0, CSSUtil.parseInt(hrSize, 0) - 2)));
            if (e.getAttribute(66) != null) {
                // noshade: a solid gray bar
                Color gray = CSSUtil.getNamedColor("gray");
                int[] styles = {26, 20, 10, 16}, colors = {25, 19, 9, 15};
                for (int i = 0; i < 4; i++)
                    h = add(add(h, styles[i], 11, null), colors[i], CSSDecl.T_COLOR, gray);
                h = add(h, 5, CSSDecl.T_COLOR, gray);
            }
            break;
        case 14: // BR
            String clear = e.getAttribute(23);
            int c = clear != null ? CSSLookup.getKeywordId(clear.trim()) : -1;
            // Left and right keep their keyword; the keyword 5 and the word "all" both give 5.
            if (c == 15 || c == 18 || c == 5 || clear != null && clear.trim().equalsIgnoreCase("all"))
                h = add(h, 31, c == 15 || c == 18 ? c : 5, null);
            break;
        case 61: // OL
        case 90: // UL
        case 53: // LI
            String type = e.getAttribute(111);
            if (type != null) {
                String[] types = {"1", "a", "A", "i", "I"};
                int[] ids = {100, 105, 107, 102, 103};
                // The one-character types map to fixed ids, case-sensitive, and others go through
                // keyword lookup; only ids 97 to 103, 105 and 107 are kept.
                int t = CSSLookup.getKeywordId(type.trim());
                for (int i = 0; i < types.length; i++)
                    if (types[i].equals(type.trim()))
                        t = ids[i];
                if (t >= 97 && t <= 103 || t == 105 || t == 107)
                    h = add(h, 58, t, null);
            }
            break;
        }
        return h;
    }

    /**
     * Appends to the chain via CSSLookup.append and returns the chain to keep using.
     */
    private static CSSDecl add(CSSDecl chain, int id, int type, Object value) {
        return CSSLookup.append(chain, new CSSDecl(id, type, value));
    }

    /**
     * A colour attribute, named or hex with or without '#'.
     */
    private static CSSDecl color(CSSDecl chain, int id, String value) {
        if (value == null)
            return chain;
        value = value.trim();
        Color c = CSSUtil.getNamedColor(value);
        // Hex is tried with a leading '#' removed, so "ff0000" and "#ff0000" give the same colour.
        if (c == null)
            c = CSSUtil.parseHexColor(value.startsWith("#") ? value.substring(1) : value);
        return c != null ? add(chain, id, CSSDecl.T_COLOR, c) : chain;
    }

    /**
     * A length attribute: pixels, or a percentage when it ends with '%'.
     */
    private static CSSDecl length(CSSDecl chain, int id, String value) {
        // A negative or unparsable value adds nothing; "50%" gives a percentage of 50 and "50" a
        // length of 50 px.
        int n = value != null ? CSSUtil.parseInt(value, -1) : -1;
        if (n < 0)
            return chain;
        return add(chain, id, value.trim().endsWith("%") ? CSSDecl.T_PERCENTAGE : CSSDecl.T_LENGTH_PX,
                   Float.valueOf(n));
    }

    /**
     * The border attribute: its pixels on every side in the given style; present without a
     * number it is 1.
     */
    private static CSSDecl border(CSSDecl chain, String value, int style) {
        if (value == null)
            return chain;
        // border="3" gives 3 px on each side, and a bare border attribute gives 1.
        Float width = Float.valueOf(CSSUtil.parseInt(value, 1));
        int[] widths = {27, 21, 11, 17}, styles = {26, 20, 10, 16};
        for (int i = 0; i < 4; i++)
            chain = add(add(chain, widths[i], CSSDecl.T_LENGTH_PX, width), styles[i], style, null);
        return chain;
    }

    // ---- selectors

    /**
     * Tells whether the selector s matches e. On the subject (the last compound) the dynamic
     * states and :before and :after are left to the cascade; on others they do not match.
     */
    private boolean matches(DCSSRule.Selector s, DElement e, boolean subject) {
        // Built-in tags compare without case, tags above Names.FIRST_FREE exactly.
        if (s.tag != null) {
            String name = doc.names.getTagName(e.tagId);
            if (name == null || (e.tagId < Names.FIRST_FREE ? !s.tag.equalsIgnoreCase(name) : !s.tag.equals(name)))
                return false;
        }
        if (s.id != null && !s.id.equals(e.getAttribute("id")))
            return false;
        for (int i = 0; i < s.classes.length; i++)
            if (!hasWord(e.getAttribute("class"), s.classes[i]))
                return false;
        // Attribute conditions come as triples of name, operator and value; "|=" takes the value
        // or the value followed by '-', and a missing attribute fails every operator.
        for (int i = 0; i < s.attrs.length; i += 3) {
            String v = e.getAttribute(s.attrs[i]);
            String op = s.attrs[i + 1], value = s.attrs[i + 2];
            if (v == null || op.equals("=") && !v.equals(value) || op.equals("~=") && !hasWord(v, value)
                || op.equals("|=") && !v.equals(value) && !v.startsWith(value + "-"))
                return false;
        }
        int p = s.pseudo;
        // :visited, :first-line and :first-letter never match; :link matches only tag 1 with
        // attribute 46, and :first-child only an element with no element before it.
        if (!subject && (p & 31) != 0
            || (p & (DCSSRule.PSEUDO_VISITED | DCSSRule.PSEUDO_FIRST_LINE | DCSSRule.PSEUDO_FIRST_LETTER)) != 0
            || (p & DCSSRule.PSEUDO_LINK) != 0 && !(e.tagId == 1 && e.getAttribute(46) != null)
            || (p & DCSSRule.PSEUDO_FIRST_CHILD) != 0 && previousElement(e) != null
            || s.lang != null && !lang(e, s.lang))
            return false;
        if (s.prev == null)
            return true;
        // '+' tests only the nearest previous element sibling.
        if (s.combinator == '+') {
            DElement b = previousElement(e);
            return b != null && matches(s.prev, b, false);
        }
        // For '>' only the parent is tried; for a descendant combinator each ancestor element is
        // tried up to the root.
        for (DNode a = e.parent; a instanceof DElement; a = a.parent) {
            if (matches(s.prev, (DElement) a, false))
                return true;
            if (s.combinator == '>')
                return false;
        }
        return false;
    }

    private static boolean hasWord(String words, String word) {
        if (words == null)
            return false;
        for (StringTokenizer st = new StringTokenizer(words); st.hasMoreTokens();)
            if (st.nextToken().equals(word))
                return true;
        return false;
    }

    private static DElement previousElement(DElement e) {
        DElement previous = null;
        // Walks the siblings before e, keeping the last element seen, so text nodes between are
        // skipped; with no parent the loop ends at once and gives null.
        for (DNode n = e.parent != null ? e.parent.first : e; n != e; n = n.next)
            if (n instanceof DElement)
                previous = (DElement) n;
        return previous;
    }

    /**
     * :lang(): the lang attribute of e or its nearest ancestor that has one is lang or begins
     * with lang and '-'.
     */
    private static boolean lang(DElement e, String lang) {
        // The nearest lang attribute decides, even if it does not match: lang="en-US" matches "en"
        // and "EN", while lang="fr" inside an "en" ancestor does not.
        for (DNode n = e; n instanceof DElement; n = n.parent) {
            String v = ((DElement) n).getAttribute("lang");
            if (v != null)
                return v.equalsIgnoreCase(lang)
                    || CharKit.toLowerCase(v).startsWith(CharKit.toLowerCase(lang) + "-");
        }
        return false;
    }
}
