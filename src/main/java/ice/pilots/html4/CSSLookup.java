/*
 * Maps CSS property names and keywords to small integer ids, turns the value text of one
 * declaration into linked CSSDecl objects, and later applies those objects to the computed
 * CSSAttribs of a box. parseDeclaration tokenizes the value with tokens, which calls function for
 * url(), rgb() and rect(). It then hands shorthands to box, borderSide, background, listStyle or
 * font, which build chains of longhands with defaults filled in; any other property yields one
 * decl or a T_VECTOR of parts. apply reads each decl's id and type, converts lengths with px, and
 * writes fields through set and setColor, while inherit copies single fields from a parent. The
 * two name tables and the integer literals in every switch share one numbering, so the order of
 * the arrays fixes what each case means.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.Hashtable;

/**
 * The ids of CSS property names and keywords, and the parser of one declaration's value.
 *
 * <p>Property ids follow the alphabetical list of the CSS2 visual properties, except that
 * background-color, font-size and marks are moved so that the ids the layout code tests keep
 * their meaning (5 background-color, 29 bottom, 33 color, 39 display, 46 font-size, 51 height,
 * 52 left, 74 overflow, 86 right, 94 top, 97 visibility, 100 width, 102 z-index).
 * Keyword ids are in groups by property, placed so that the ids the code tests hold: 4 inherit,
 * 6 absolute, 8 none, 15 left, 16 top, 17 bottom, 41 block, 97 disc, 98 circle, 99 square,
 * 120 visible, 121 hidden, 124 static, 126 fixed, 140 baseline.</p>
 *
 * <p>Shorthand properties are parsed into the chain of their longhand declarations; parts that a
 * shorthand leaves out get their initial value.</p>
 */
final class CSSLookup {

    /**
     * The array index is the property id, so slot 0 holds null and no name maps to 0. Inserting or
     * reordering names shifts every later id and changes the meaning of the literal ids in apply,
     * get, set, percentBit, inherit and the longhand tables below.
     */
    private static final String[] PROPS = {null,
        "background", "background-attachment", "background-image", "background-position",
        "background-color", "background-repeat", "border", "border-bottom", "border-bottom-color",
        "border-bottom-style", "border-bottom-width", "border-collapse", "border-color",
        "border-left", "border-left-color", "border-left-style", "border-left-width",
        "border-right", "border-right-color", "border-right-style", "border-right-width",
        "border-spacing", "border-style", "border-top", "border-top-color", "border-top-style",
        "border-top-width", "border-width", "bottom", "caption-side", "clear", "clip", "color",
        "content", "counter-increment", "counter-reset", "cursor", "direction", "display",
        "empty-cells", "float", "font", "font-family", "font-size-adjust", "font-stretch",
        "font-size", "font-style", "font-variant", "font-weight", "marks", "height", "left",
        "letter-spacing", "line-height", "list-style", "list-style-image", "list-style-position",
        "list-style-type", "margin", "margin-bottom", "margin-left", "margin-right", "margin-top",
        "marker-offset", "max-height", "max-width", "min-height", "min-width", "orphans",
        "outline", "outline-color", "outline-style", "outline-width", "overflow", "padding",
        "padding-bottom", "padding-left", "padding-right", "padding-top", "page",
        "page-break-after", "page-break-before", "page-break-inside", "position", "quotes",
        "right", "size", "table-layout", "text-align", "text-decoration", "text-indent",
        "text-shadow", "text-transform", "top", "unicode-bidi", "vertical-align", "visibility",
        "white-space", "widows", "width", "word-spacing", "z-index"};

    /**
     * Here too the index is the id that tokens stores in CSSDecl.type for a known word. apply and
     * the shorthand parsers compare against these numbers and ranges, such as 30 to 33 for repeat
     * through no-repeat and 97 to 116 for the list marker types.
     */
    private static final String[] KEYWORDS = {null,
        "auto", "normal", "transparent", "inherit", "both", "absolute", "inset", "none",
        "dotted", "dashed", "solid", "double", "groove", "ridge", "left", "top", "bottom",
        "right", "center", "middle", "justify", "sub", "super", "text-top", "text-bottom",
        "outset", "thin", "medium", "thick", "repeat", "repeat-x", "repeat-y", "no-repeat",
        "scroll", "italic", "oblique", "small-caps", "bold", "bolder", "inline", "block",
        "list-item", "run-in", "compact", "marker", "table", "inline-table", "table-row-group",
        "table-header-group", "table-footer-group", "table-row", "table-column-group",
        "table-column", "table-cell", "table-caption", "lighter", "underline", "overline",
        "line-through", "blink", "capitalize", "uppercase", "lowercase", "pre", "nowrap", "ltr",
        "rtl", "embed", "bidi-override", "inside", "outside", "separate", "show", "hide",
        "always", "avoid", "xx-small", "x-small", "small", "large", "x-large", "xx-large",
        "larger", "smaller", "crosshair", "default", "pointer", "move", "text", "wait", "help",
        "e-resize", "ne-resize", "nw-resize", "n-resize", "se-resize", "disc", "circle",
        "square", "decimal", "decimal-leading-zero", "lower-roman", "upper-roman",
        "lower-greek", "lower-alpha", "lower-latin", "upper-alpha", "upper-latin", "hebrew",
        "armenian", "georgian", "cjk-ideographic", "hiragana", "katakana", "hiragana-iroha",
        "katakana-iroha", "sw-resize", "s-resize", "w-resize", "visible", "hidden", "collapse",
        "invert", "static", "relative", "fixed", "open-quote", "close-quote", "no-open-quote",
        "no-close-quote", "wider", "narrower", "caption", "icon", "menu", "message-box",
        "small-caption", "status-bar", "hand", "baseline"};

    /**
     * Reverse maps from lower-case name to boxed id. They are filled once by the static block
     * below and read by getPropNameId and getKeywordId.
     */
    private static final Hashtable propIds = new Hashtable();
    private static final Hashtable keywordIds = new Hashtable();

    static {
        // Starting at 1 skips the null in slot 0, which Hashtable.put would reject as a key with a
        // NullPointerException.
        for (int i = 1; i < PROPS.length; i++)
            propIds.put(PROPS[i], Integer.valueOf(i));
        for (int i = 1; i < KEYWORDS.length; i++)
            keywordIds.put(KEYWORDS[i], Integer.valueOf(i));
    }

    // property ids the parser treats specially
    private static final int BACKGROUND = 1, BORDER = 7, BORDER_COLOR = 13, BORDER_STYLE = 23,
        BORDER_WIDTH = 28, COUNTER_INCREMENT = 35, COUNTER_RESET = 36, FONT = 42,
        FONT_FAMILY = 43, LIST_STYLE = 55, MARGIN = 59, OUTLINE = 70, PADDING = 75, PAGE = 80;

    // keyword ids the parser treats specially
    private static final int INHERIT = 4, NONE = 8, NORMAL = 2, MEDIUM = 28, REPEAT = 30,
        SCROLL = 34, TRANSPARENT = 3, INVERT = 123, DISC = 97, OUTSIDE = 71;

    /** Longhands of the box shorthands, in the order top, right, bottom, left. */
    private static final int[] MARGINS = {63, 62, 60, 61}, PADDINGS = {79, 78, 76, 77},
        BORDER_WIDTHS = {27, 21, 11, 17}, BORDER_STYLES = {26, 20, 10, 16},
        BORDER_COLORS = {25, 19, 9, 15};

    /** Width, style and color of border-top, -right, -bottom, -left and outline. */
    private static final int[][] BORDER_SIDES = {{24, 27, 26, 25}, {18, 21, 20, 19},
        {8, 11, 10, 9}, {14, 17, 16, 15}, {OUTLINE, 73, 72, 71}};

    /**
     * Token types used only while parsing. IDENT is a word that is neither a keyword nor a named
     * color, with the word as its value; SEPARATOR is a ',' or '/'. Both share CSSDecl.type with
     * keyword ids and the CSSDecl type constants, so they must differ from all of them.
     */
    private static final int IDENT = -100, SEPARATOR = -101;

    /**
     * Holds only static tables and methods, so no instance is ever made.
     */
    private CSSLookup() {
    }

    static String getPropName(int id) {
        // An id outside 1 to the table length gives null, so callers may pass the -1 of a failed
        // lookup.
        return id > 0 && id < PROPS.length ? PROPS[id] : null;
    }

    /**
     * Returns the id of a property name, in any case, or -1.
     */
    static int getPropNameId(String name) {
        // Lower-casing first means "COLOR" finds id 33, the same as "color"; any name not in PROPS
        // gives -1.
        Integer id = (Integer) propIds.get(CharKit.toLowerCase(name));
        return id == null ? -1 : id.intValue();
    }

    static int getPropNameId(char[] buf, int off, int len) {
        return getPropNameId(new String(buf, off, len));
    }

    static String getKeywordName(int id) {
        return id > 0 && id < KEYWORDS.length ? KEYWORDS[id] : null;
    }

    /**
     * Returns the id of a keyword, in any case, or -1.
     */
    static int getKeywordId(String name) {
        // Keywords match in any case the same way. Named colors are not in this table, so a word
        // such as red gives -1 here.
        Integer id = (Integer) keywordIds.get(CharKit.toLowerCase(name));
        return id == null ? -1 : id.intValue();
    }

    /**
     * Applies one declaration (not the ones linked after it) to the computed style of a box.
     * inherit copies the field of parent, and nothing without one. Lengths become pixels times
     * zoom/256; em and ex are of css's font size, which must therefore be applied first, and for
     * font-size itself of the parent's. Properties CSSAttribs holds no field for are ignored.
     */
    static void apply(CSSAttribs css, CSSDecl decl, int zoom, CSSAttribs parent) {
        int id = decl.id;
        int t = decl.type;
        // INHERIT is handled before the switch, so no case below ever sees that type. Without a
        // parent the declaration has no effect at all.
        if (t == INHERIT) {
            if (parent != null)
                inherit(css, id, parent);
            return;
        }
        // f is the number of a numeric value and 0 for a keyword, url or color, whose value is not
        // a Float; only cases that check the type first rely on it.
        float f = decl.value instanceof Float ? ((Float) decl.value).floatValue() : 0;
        switch (id) {
        case 2:
            // fixed (126) sets the BACKGROUND_FIXED bit and scroll clears it; other keywords leave
            // the bits alone.
            if (t == 126)
                css.background_params |= CSSAttribs.BACKGROUND_FIXED;
            else if (t == SCROLL)
                css.background_params &= ~CSSAttribs.BACKGROUND_FIXED;
            break;
        case 3:
            // The decl value is the url text, or null for none, so none removes any image.
            if (t == CSSDecl.T_URL || t == NONE)
                css.background_image = decl.value;
            break;
        case 5:
            // transparent carries the keyword's null value, so it clears background_color.
            if (t == CSSDecl.T_COLOR || t == TRANSPARENT)
                css.background_color = (Color) decl.value;
            break;
        case 6:
            // Keywords 30 to 33 are repeat, repeat-x, repeat-y and no-repeat. repeat-x forbids
            // vertical repeat, repeat-y forbids horizontal repeat, and no-repeat sets both low
            // bits. The two low bits are cleared first so that an earlier setting cannot linger.
            if (t >= REPEAT && t <= 33) {
                int noRepeat = t == 31 ? CSSAttribs.BACKGROUND_NOREPEAT_Y : t == 32
                    ? CSSAttribs.BACKGROUND_NOREPEAT_X : t == 33 ? 3 : 0;
                css.background_params = (byte) (css.background_params & ~3 | noRepeat);
            }
            break;
        case 9: case 15: case 19: case 25: case 33: case 71:
            // transparent and invert carry a null value and are refused for color (33), so this
            // case gives the text color only a real Color, while a border or outline color may
            // become null.
            if (t == CSSDecl.T_COLOR || id != 33 && (t == TRANSPARENT || t == INVERT))
                setColor(css, id, (Color) decl.value);
            break;
        case 10: case 16: case 20: case 26: case 72:
            // Border and outline styles keep the keyword id itself as the field value, for example
            // 11 for solid.
            if (isBorderStyle(t))
                set(css, id, t);
            break;
        case 11: case 17: case 21: case 27: case 73:
            // thin, medium and thick are 1, 3 and 5 pixels
            int w = t >= 27 && t <= 29 ? Math.round((t == 27 ? 1 : t == MEDIUM ? 3 : 5) * zoom / 256f)
                : t == CSSDecl.T_PERCENTAGE ? NO : px(decl, zoom, css.font_size);
            // thin, medium and thick (27 to 29) are scaled like other pixels, so medium at zoom
            // 512 gives 6. A percentage, any other keyword, or a negative length gives a value
            // below 0, and the width stays as it was.
            if (w >= 0)
                set(css, id, w);
            break;
        case 22:
            // A single value serves for both axes; with two, the first is horizontal and the last
            // vertical. Neither is stored unless both are lengths.
            CSSDecl[] xy = t == CSSDecl.T_VECTOR ? (CSSDecl[]) decl.value : new CSSDecl[] {decl, decl};
            int x = px(xy[0], zoom, css.font_size), y = px(xy[xy.length - 1], zoom, css.font_size);
            if (x != NO && y != NO) {
                css.border_spacing_x = x;
                css.border_spacing_y = y;
            }
            break;
        // The offsets, margins, paddings, text-indent, height and width share one path. It stores
        // either pixels, or a percentage number together with its bit in percentage_flag.
        case 29: case 51: case 52: case 60: case 61: case 62: case 63: case 76: case 77: case 78:
        case 79: case 86: case 91: case 94: case 100:
            int v;
            // A percentage stays a plain number, for example 50% stores 50, and the bit says it is
            // relative; a later pixel value clears the bit again.
            if (t == CSSDecl.T_PERCENTAGE) {
                v = Math.round(f);
                css.percentage_flag |= percentBit(id);
            } else {
                // auto is 0 for the top and bottom margins, and not a value of padding or text-indent
                v = t != 1 ? px(decl, zoom, css.font_size) : id == 60 || id == 63 ? 0
                    : id >= 76 && id <= 79 || id == 91 ? NO : CSSAttribs.AUTO;
                // A keyword other than auto, or auto on a padding or text-indent, gives NO and
                // leaves both the field and its percent bit untouched.
                if (v == NO)
                    break;
                css.percentage_flag &= ~percentBit(id);
            }
            set(css, id, v);
            break;
        case 31:
            // left is 15, right 18 and both 5. Only the bits above the low two of do_floats are
            // replaced, so the float side kept in those low bits survives.
            int clear = t == 15 ? CSSAttribs.FLOATS_CLEAR_LEFT : t == 18 ? CSSAttribs.FLOATS_CLEAR_RIGHT
                : t == 5 ? CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT : t == NONE ? 0 : -1;
            if (clear >= 0)
                css.do_floats = (byte) (css.do_floats & 3 | clear);
            break;
        case 32:
            // auto removes the rectangle. rect() arrives as a four-part vector in the order top,
            // right, bottom, left, and each part is auto or a length.
            if (t == 1) {
                css.clip = null;
            } else if (t == CSSDecl.T_VECTOR && ((CSSDecl[]) decl.value).length == 4) {
                CSSDecl[] r = (CSSDecl[]) decl.value;
                int[] sides = new int[4];
                for (int i = 0; i < 4; i++)
                    sides[i] = r[i].type == 1 ? CSSAttribs.AUTO : px(r[i], zoom, css.font_size);
                css.clip = new CSSRect();
                css.clip.top = sides[0];
                css.clip.right = sides[1];
                css.clip.bottom = sides[2];
                css.clip.left = sides[3];
            }
            break;
        case 37:
            // In a list such as url(a.cur), pointer only the last entry, the fallback keyword, is
            // looked up.
            if (t == CSSDecl.T_VECTOR) {
                CSSDecl[] parts = (CSSDecl[]) decl.value;
                t = parts[parts.length - 1].type;
            }
            // CURSORS holds pairs, so the index steps by two and the element after a match is the
            // Cursor type. pointer (87) and hand (139) both give HAND_CURSOR, and a type found in
            // no pair leaves the cursor as it was.
            for (int i = 0; i < CURSORS.length; i += 2)
                if (CURSORS[i] == t)
                    css.cursor = CURSORS[i + 1];
            break;
        case 38:
            // ltr (66) and rtl (67) each set their own flag; any other value changes nothing.
            if (t == 66 || t == 67)
                css.directionFlag = t == 67 ? CSSAttribs.DIR_RTL_SET : CSSAttribs.DIR_LTR_SET;
            break;
        case 39:
            // display keeps the keyword id: none, or inline (40) through table-caption (55).
            if (t == NONE || t >= 40 && t <= 55)
                css.display = t;
            break;
        case 41:
            // left and right set the low two bits of do_floats and none clears them, while the
            // clear bits above are kept.
            int side = t == 15 ? CSSAttribs.FLOATS_LEFT : t == 18 ? CSSAttribs.FLOATS_RIGHT : t == NONE ? 0 : -1;
            if (side >= 0)
                css.do_floats = (byte) (css.do_floats & ~3 | side);
            break;
        case FONT_FAMILY:
            // The whole family list text becomes one font cache id.
            if (t == CSSDecl.T_STRING)
                css.font_family = css.sdata.fontCache.getFontFamilyId((String) decl.value);
            break;
        case 46:
            // font-size is relative to the parent's size when there is a parent. With a base of
            // 16, 150% gives Math.round(150 * 16 / 100) = 24, and 2em gives 32, because px
            // multiplies by the already zoomed base without zooming again.
            int base = parent != null ? parent.font_size : css.font_size;
            int size = NO;
            // An absolute keyword is found by its position in FONT_SIZES, from 0 for xx-small to 6
            // for xx-large, and the font cache turns that index into a zoomed size.
            for (int i = 0; i < FONT_SIZES.length; i++)
                if (FONT_SIZES[i] == t)
                    size = css.sdata.fontCache.getFontSizeAbs(i, zoom);
            // larger (83) and smaller (84) step one size up or down from the base.
            if (t == 83 || t == 84)
                size = css.sdata.fontCache.getFontSizeRel(t == 83 ? 1 : -1, base);
            else if (t == CSSDecl.T_PERCENTAGE)
                size = Math.round(f * base / 100);
            else if (size == NO)
                size = px(decl, zoom, base);
            // A negative length, or a value that is no size at all (NO), leaves the font size as
            // it was.
            if (size >= 0)
                css.font_size = size;
            break;
        case 47:
            // italic (35) and oblique (36) both set the ITALIC bit, and normal clears it.
            if (t == 35 || t == 36)
                css.font_style |= Font.ITALIC;
            else if (t == NORMAL)
                css.font_style &= ~Font.ITALIC;
            break;
        case 49:
            // bold, bolder and numbers of 600 and up set BOLD. normal, lighter and numbers below
            // 600 clear it, so 500 reads as regular.
            if (t == 38 || t == 39 || t == CSSDecl.T_INTEGER && f >= 600)
                css.font_style |= Font.BOLD;
            else if (t == NORMAL || t == 56 || t == CSSDecl.T_INTEGER)
                css.font_style &= ~Font.BOLD;
            break;
        case 54:
            if (t == NORMAL) {
                css.line_height = 0;
                css.percentage_flag &= ~CSSAttribs.PERCENTAGE_LINE_HEIGHT;
            } else if (t == CSSDecl.T_INTEGER || t == CSSDecl.T_FLOAT || t == CSSDecl.T_PERCENTAGE) {
                // A bare number is a multiple of the font size and is stored as a percentage, so
                // 1.5 becomes 150 and 120% stays 120, both with the percent bit set. A length is
                // stored as pixels, without the bit.
                css.line_height = Math.round(t == CSSDecl.T_PERCENTAGE ? f : f * 100);
                css.percentage_flag |= CSSAttribs.PERCENTAGE_LINE_HEIGHT;
            } else if (decl.value instanceof Float) {
                css.line_height = px(decl, zoom, css.font_size);
                css.percentage_flag &= ~CSSAttribs.PERCENTAGE_LINE_HEIGHT;
            }
            break;
        case 58:
            // Only none and the marker keywords disc (97) through katakana-iroha (116) are stored,
            // narrowed to a byte.
            if (t == NONE || t >= DISC && t <= 116)
                css.listStyleType = (byte) t;
            break;
        case 74:
            // auto counts as scroll, and visible clears both overflow bits. The other bits of misc
            // are kept.
            int overflow = t == SCROLL || t == 1 ? CSSAttribs.MISC_OVERFLOW_SCROLL
                : t == 121 ? CSSAttribs.MISC_OVERFLOW_HIDDEN : t == 120 ? 0 : -1;
            if (overflow >= 0)
                css.misc = (short) (css.misc & ~(CSSAttribs.MISC_OVERFLOW_SCROLL
                                                 | CSSAttribs.MISC_OVERFLOW_HIDDEN) | overflow);
            break;
        case 81: case 82: case 83:
            // auto, always (75), avoid (76), left (15) and right (18) map to page-break codes.
            // pageBreakPart decides whether the code goes to before, after or inside.
            int pb = t == 1 ? CSSAttribs.PAGE_BREAK_AUTO : t == 75 ? CSSAttribs.PAGE_BREAK_ALWAYS
                : t == 76 ? CSSAttribs.PAGE_BREAK_AVOID : t == 15 ? CSSAttribs.PAGE_BREAK_LEFT
                : t == 18 ? CSSAttribs.PAGE_BREAK_RIGHT : -1;
            if (pb >= 0)
                css.setPageBreak(pageBreakPart(id), pb);
            break;
        case 84:
            // position keeps the keyword id of static (124), relative (125), absolute (6) or fixed
            // (126).
            if (t == 124 || t == 125 || t == 6 || t == 126)
                css.position = t;
            break;
        case 89:
            // text-align keeps the keyword id of left, right, center or justify.
            if (t == 15 || t == 18 || t == 19 || t == 21)
                css.text_align = t;
            break;
        case 90:
            CSSDecl[] words = t == CSSDecl.T_VECTOR ? (CSSDecl[]) decl.value : new CSSDecl[] {decl};
            // the decorations of the ancestors stay, as the inheriting constructor gave them
            int bits = parent != null ? parent.text_decoration : 0;
            for (int i = 0; i < words.length; i++) {
                // underline, overline and line-through each add a bit. none and blink add nothing,
                // so none cannot remove a decoration that an ancestor set.
                int k = words[i].type;
                if (k == 57)
                    bits |= CSSAttribs.DECORATION_UNDERLINE;
                else if (k == 58)
                    bits |= CSSAttribs.DECORATION_OVERLINE;
                else if (k == 59)
                    bits |= CSSAttribs.DECORATION_LINE_THROUGH;
                else if (k != NONE && k != 60)
                    return;
            }
            // Reached only when every word was known. An unknown word returned earlier and left
            // text_decoration as it was.
            css.text_decoration = (byte) bits;
            break;
        case 96:
            // Only the keywords baseline, top, bottom, middle, sub, super, text-top and
            // text-bottom are stored; lengths and percentages are not.
            if (t == 140 || t >= 16 && t <= 17 || t == 20 || t >= 22 && t <= 25)
                css.vertical_align_type = t;
            break;
        case 97:
            // visible sets the bit, and hidden and collapse clear it. Any other value breaks out
            // before MISC_INHERIT is touched.
            if (t == 120)
                css.misc |= CSSAttribs.MISC_VISIBILITY;
            else if (t == 121 || t == 122)
                css.misc &= ~CSSAttribs.MISC_VISIBILITY;
            else
                break;
            // Clearing MISC_INHERIT marks visibility as set here rather than taken through
            // inherit, which sets that bit.
            css.misc &= ~CSSAttribs.MISC_INHERIT;
            break;
        case 98:
            // nowrap (65) sets the bit, and normal and pre (64) clear it.
            if (t == 65)
                css.misc |= CSSAttribs.MISC_NOWRAP;
            else if (t == NORMAL || t == 64)
                css.misc &= ~CSSAttribs.MISC_NOWRAP;
            break;
        case 102:
            // An integer is stored as it is. auto takes the parent's z-index, or 0 when there is
            // no parent.
            if (t == CSSDecl.T_INTEGER)
                css.z_index = (int) f;
            else if (t == 1)
                css.z_index = parent != null ? parent.z_index : 0;
            break;
        }
    }

    /** A length that is not one, and a field apply does not hold as an int. */
    private static final int NO = Integer.MIN_VALUE;

    /** Keyword ids of the absolute font sizes, xx-small to xx-large, by their FontCache index. */
    private static final int[] FONT_SIZES = {77, 78, 79, MEDIUM, 80, 81, 82};

    /** Pairs of cursor keyword id and java.awt.Cursor type; auto is -1. */
    private static final int[] CURSORS = {1, -1, 85, Cursor.CROSSHAIR_CURSOR,
        86, Cursor.DEFAULT_CURSOR, 87, Cursor.HAND_CURSOR, 139, Cursor.HAND_CURSOR,
        88, Cursor.MOVE_CURSOR, 89, Cursor.TEXT_CURSOR, 90, Cursor.WAIT_CURSOR,
        91, Cursor.DEFAULT_CURSOR, 92, Cursor.E_RESIZE_CURSOR, 93, Cursor.NE_RESIZE_CURSOR,
        94, Cursor.NW_RESIZE_CURSOR, 95, Cursor.N_RESIZE_CURSOR, 96, Cursor.SE_RESIZE_CURSOR,
        117, Cursor.SW_RESIZE_CURSOR, 118, Cursor.S_RESIZE_CURSOR, 119, Cursor.W_RESIZE_CURSOR};

    /**
     * The pixels of a length, times zoom/256; em and ex are of fontSize, which is zoomed
     * already. A plain number counts as pixels. NO for what is not a length.
     */
    private static int px(CSSDecl d, int zoom, int fontSize) {
        int t = d.type;
        // Keywords, urls and colors have no Float value, and a percentage needs a reference
        // length, so all of them give NO.
        if (!(d.value instanceof Float) || t == CSSDecl.T_PERCENTAGE)
            return NO;
        float f = ((Float) d.value).floatValue();
        switch (t) {
        // em and ex are not zoomed again because fontSize already is. At font size 16, 1.5em gives
        // 24 and 1ex gives 8.
        case CSSDecl.T_LENGTH_EM: return Math.round(f * fontSize);
        case CSSDecl.T_LENGTH_EX: return Math.round(f * fontSize / 2);
        // Absolute units become pixels at 96 per inch: 1in is 96, 12pt is 16, 1pc is 16, and
        // 2.54cm is 96.
        case CSSDecl.T_LENGTH_IN: f *= 96; break;
        case CSSDecl.T_LENGTH_CM: f *= 96 / 2.54f; break;
        case CSSDecl.T_LENGTH_MM: f *= 96 / 25.4f; break;
        case CSSDecl.T_LENGTH_PT: f *= 4 / 3f; break;
        case CSSDecl.T_LENGTH_PC: f *= 16; break;
        }
        // px and unitless numbers fall through unchanged, then every length is scaled by zoom/256.
        // So 12pt gives 16 at zoom 256 and 32 at zoom 512.
        return Math.round(f * zoom / 256);
    }

    /**
     * The percentage_flag bit of a property that may hold a percentage, and 0 for any other id,
     * for which setting or clearing the bit changes nothing.
     */
    private static int percentBit(int id) {
        switch (id) {
        case 29: return CSSAttribs.PERCENTAGE_BOTTOM;
        case 51: return CSSAttribs.PERCENTAGE_HEIGHT;
        case 52: return CSSAttribs.PERCENTAGE_LEFT;
        case 54: return CSSAttribs.PERCENTAGE_LINE_HEIGHT;
        case 60: return CSSAttribs.PERCENTAGE_MARGIN_BOTTOM;
        case 61: return CSSAttribs.PERCENTAGE_MARGIN_LEFT;
        case 62: return CSSAttribs.PERCENTAGE_MARGIN_RIGHT;
        case 63: return CSSAttribs.PERCENTAGE_MARGIN_TOP;
        case 76: return CSSAttribs.PERCENTAGE_PADDING_BOTTOM;
        case 77: return CSSAttribs.PERCENTAGE_PADDING_LEFT;
        case 78: return CSSAttribs.PERCENTAGE_PADDING_RIGHT;
        case 79: return CSSAttribs.PERCENTAGE_PADDING_TOP;
        case 86: return CSSAttribs.PERCENTAGE_RIGHT;
        case 91: return CSSAttribs.PERCENTAGE_TEXT_INDENT;
        case 94: return CSSAttribs.PERCENTAGE_TOP;
        case 100: return CSSAttribs.PERCENTAGE_WIDTH;
        }
        return 0;
    }

    private static int pageBreakPart(int id) {
        // 82 is page-break-before and 81 page-break-after; every other id, in practice 83, means
        // inside.
        return id == 82 ? CSSAttribs.PAGE_BREAK_BEFORE : id == 81 ? CSSAttribs.PAGE_BREAK_AFTER
            : CSSAttribs.PAGE_BREAK_INSIDE;
    }

    /**
     * The int field of a property, NO for a property held otherwise.
     */
    private static int get(CSSAttribs c, int id) {
        // Returning NO for properties without an int field is what lets the default case of
        // inherit skip them.
        switch (id) {
        case 10: return c.border_bottom_style;
        case 11: return c.border_bottom_width;
        case 16: return c.border_left_style;
        case 17: return c.border_left_width;
        case 20: return c.border_right_style;
        case 21: return c.border_right_width;
        case 26: return c.border_top_style;
        case 27: return c.border_top_width;
        case 29: return c.bottom;
        case 37: return c.cursor;
        case 39: return c.display;
        case FONT_FAMILY: return c.font_family;
        case 46: return c.font_size;
        case 51: return c.height;
        case 52: return c.left;
        case 54: return c.line_height;
        case 58: return c.listStyleType;
        case 60: return c.margin_bottom;
        case 61: return c.margin_left;
        case 62: return c.margin_right;
        case 63: return c.margin_top;
        case 72: return c.outline_style;
        case 73: return c.outline_width;
        case 76: return c.padding_bottom;
        case 77: return c.padding_left;
        case 78: return c.padding_right;
        case 79: return c.padding_top;
        case 84: return c.position;
        case 86: return c.right;
        case 89: return c.text_align;
        case 91: return c.text_indent;
        case 94: return c.top;
        case 96: return c.vertical_align_type;
        case 100: return c.width;
        case 102: return c.z_index;
        }
        return NO;
    }

    private static void set(CSSAttribs c, int id, int v) {
        // Writes the same field that get reads. listStyleType, outline_style and text_indent are
        // narrower types, so v is cast to fit them; ids with no field are ignored.
        switch (id) {
        case 10: c.border_bottom_style = v; break;
        case 11: c.border_bottom_width = v; break;
        case 16: c.border_left_style = v; break;
        case 17: c.border_left_width = v; break;
        case 20: c.border_right_style = v; break;
        case 21: c.border_right_width = v; break;
        case 26: c.border_top_style = v; break;
        case 27: c.border_top_width = v; break;
        case 29: c.bottom = v; break;
        case 37: c.cursor = v; break;
        case 39: c.display = v; break;
        case FONT_FAMILY: c.font_family = v; break;
        case 46: c.font_size = v; break;
        case 51: c.height = v; break;
        case 52: c.left = v; break;
        case 54: c.line_height = v; break;
        case 58: c.listStyleType = (byte) v; break;
        case 60: c.margin_bottom = v; break;
        case 61: c.margin_left = v; break;
        case 62: c.margin_right = v; break;
        case 63: c.margin_top = v; break;
        case 72: c.outline_style = (short) v; break;
        case 73: c.outline_width = v; break;
        case 76: c.padding_bottom = v; break;
        case 77: c.padding_left = v; break;
        case 78: c.padding_right = v; break;
        case 79: c.padding_top = v; break;
        case 84: c.position = v; break;
        case 86: c.right = v; break;
        case 89: c.text_align = v; break;
        case 91: c.text_indent = (short) v; break;
        case 94: c.top = v; break;
        case 96: c.vertical_align_type = v; break;
        case 100: c.width = v; break;
        case 102: c.z_index = v; break;
        }
    }

    private static void setColor(CSSAttribs c, int id, Color color) {
        // Ids other than the seven color properties are ignored.
        switch (id) {
        case 5: c.background_color = color; break;
        case 9: c.border_bottom_color = color; break;
        case 15: c.border_left_color = color; break;
        case 19: c.border_right_color = color; break;
        case 25: c.border_top_color = color; break;
        case 33: c.color = color; break;
        case 71: c.outline_color = color; break;
        }
    }

    private static Color getColor(CSSAttribs c, int id) {
        // Any id other than the six listed falls back to the text color, so color (33) needs no
        // case of its own.
        switch (id) {
        case 5: return c.background_color;
        case 9: return c.border_bottom_color;
        case 15: return c.border_left_color;
        case 19: return c.border_right_color;
        case 25: return c.border_top_color;
        case 71: return c.outline_color;
        }
        return c.color;
    }

    /**
     * Copies to c the field of property id that p holds.
     */
    private static void inherit(CSSAttribs c, int id, CSSAttribs p) {
        // mask collects the background_params bits of background-attachment and background-repeat.
        // These two are the only cases that leave the switch and reach the shared copy at its end;
        // every other case returns.
        int mask = 0;
        switch (id) {
        case 2: mask = CSSAttribs.BACKGROUND_FIXED; break;
        case 6: mask = CSSAttribs.BACKGROUND_NOREPEAT_X | CSSAttribs.BACKGROUND_NOREPEAT_Y; break;
        case 3: c.background_image = p.background_image; return;
        case 5: case 9: case 15: case 19: case 25: case 33: case 71:
            setColor(c, id, getColor(p, id));
            return;
        case 22:
            c.border_spacing_x = p.border_spacing_x;
            c.border_spacing_y = p.border_spacing_y;
            return;
        // clear lives above the low two bits of do_floats and float in them, so each case copies
        // only its own part of the parent's value.
        case 31: c.do_floats = (byte) (c.do_floats & 3 | p.do_floats & ~3); return;
        case 41: c.do_floats = (byte) (c.do_floats & ~3 | p.do_floats & 3); return;
        case 32: c.clip = p.clip; return;
        case 38: c.directionFlag = p.directionFlag; return;
        case 47: c.font_style = c.font_style & ~Font.ITALIC | p.font_style & Font.ITALIC; return;
        case 49: c.font_style = c.font_style & ~Font.BOLD | p.font_style & Font.BOLD; return;
        case 74:
            c.misc = (short) (c.misc & ~(CSSAttribs.MISC_OVERFLOW_SCROLL | CSSAttribs.MISC_OVERFLOW_HIDDEN)
                              | p.misc & (CSSAttribs.MISC_OVERFLOW_SCROLL | CSSAttribs.MISC_OVERFLOW_HIDDEN));
            return;
        case 81: case 82: case 83:
            c.setPageBreak(pageBreakPart(id), p.getPageBreak(pageBreakPart(id)));
            return;
        case 90: c.text_decoration = p.text_decoration; return;
        case 97:
            // Setting MISC_INHERIT records that visibility came from the parent; apply clears the
            // bit whenever a keyword sets visibility.
            c.misc = (short) (c.misc & ~CSSAttribs.MISC_VISIBILITY | p.misc & CSSAttribs.MISC_VISIBILITY
                              | CSSAttribs.MISC_INHERIT);
            return;
        case 98:
            c.misc = (short) (c.misc & ~CSSAttribs.MISC_NOWRAP | p.misc & CSSAttribs.MISC_NOWRAP);
            return;
        default:
            // Properties with no int field, such as background-position or letter-spacing, are
            // skipped.
            if (get(p, id) == NO)
                return;
            set(c, id, get(p, id));
            // The percent bit travels with the number, so a parent width of 50% stays 50% here and
            // is not read as 50 pixels.
            int bit = percentBit(id);
            c.percentage_flag = c.percentage_flag & ~bit | p.percentage_flag & bit;
            return;
        }
        c.background_params = (byte) (c.background_params & ~mask | p.background_params & mask);
    }

    /**
     * Parses the declaration whose property name is buf[nameOff..+nameLen) and whose value is
     * buf[valOff..+valLen). Returns the chain of declarations it gives (one, or the longhands of a
     * shorthand), or null when the name is unknown or the value is not valid for it.
     */
    static CSSDecl parseDeclaration(StormData sdata, char[] buf, int nameOff, int nameLen,
                                    int valOff, int valLen) {
        // An unknown property name drops the whole declaration.
        int id = getPropNameId(buf, nameOff, nameLen);
        if (id < 0)
            return null;
        int end = valOff + valLen;
        while (valOff < end && buf[valOff] <= ' ')
            valOff++;
        while (end > valOff && buf[end - 1] <= ' ')
            end--;
        // The value is trimmed, and a value of only whitespace is dropped.
        if (valOff == end)
            return null;
        // font-family keeps the raw value as one string, commas and quotes included; only a lone
        // inherit is treated specially.
        if (id == FONT_FAMILY) {
            String families = new String(buf, valOff, end - valOff);
            return families.equalsIgnoreCase("inherit") ? new CSSDecl(id, INHERIT, null)
                : new CSSDecl(id, CSSDecl.T_STRING, families);
        }
        // Each token takes at least one char, so one slot per char plus one holds every token's
        // start, and the last slot holds the count.
        int[] starts = new int[end - valOff + 1];
        CSSDecl[] v = tokens(buf, valOff, end, starts);
        if (v == null)
            return null;
        int n = starts[starts.length - 1];
        // A lone inherit on a shorthand becomes inherit on each of its longhands.
        if (n == 1 && v[0].type == INHERIT)
            return expand(id, v[0]);
        switch (id) {
        case MARGIN: return box(v, n, MARGINS);
        case PADDING: return box(v, n, PADDINGS);
        case BORDER_WIDTH: return box(v, n, BORDER_WIDTHS);
        case BORDER_STYLE: return box(v, n, BORDER_STYLES);
        case BORDER_COLOR: return box(v, n, BORDER_COLORS);
        case BORDER:
            // border sets all four sides alike. borderSide builds the top side from width, style
            // and perhaps color, and the loop below appends copies of those parts under the ids of
            // the right, bottom and left sides.
            CSSDecl side = borderSide(v, n, BORDER_SIDES[0]);
            if (side == null)
                return null;
            // parts[2] is null when no color was given, and the inner loop stops at the first
            // null, so then no side gets a color declaration.
            CSSDecl[] parts = {side, side.next, side.next.next};
            for (int s = 1; s < 4; s++)
                for (int i = 0; i < 3 && parts[i] != null; i++)
                    append(side, new CSSDecl(BORDER_SIDES[s][i + 1], parts[i].type, parts[i].value));
            return side;
        case OUTLINE:
            return borderSide(v, n, BORDER_SIDES[4]);
        case BACKGROUND:
            return background(v, n);
        case LIST_STYLE:
            return listStyle(v, n);
        case FONT:
            return font(buf, v, n, starts, end);
        }
        // border-top, -right, -bottom and -left share borderSide, each with its own row of ids.
        for (int s = 0; s < 4; s++)
            if (id == BORDER_SIDES[s][0])
                return borderSide(v, n, BORDER_SIDES[s]);
        // A color property takes exactly one token: a color, transparent or invert.
        if (isColorProperty(id))
            return n == 1 && (isColor(v[0]) || v[0].type == TRANSPARENT
                              || v[0].type == INVERT) ? with(id, v[0]) : null;
        // Only counter-increment, counter-reset and page accept unknown words, which become
        // strings. Any other property with such a word fails.
        boolean names = id == COUNTER_INCREMENT || id == COUNTER_RESET || id == PAGE;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (v[i].type == IDENT) {
                if (!names)
                    return null;
                v[i].type = CSSDecl.T_STRING;
            }
            // On this path, inherit mixed with other tokens fails, and colors are refused except
            // for text-shadow (92).
            if (v[i].type == INHERIT || v[i].type == CSSDecl.T_COLOR && id != 92)
                return null;
            // Writing into v in place works because count never passes i, so only slots already
            // read are overwritten. Separators are dropped.
            if (v[i].type != SEPARATOR)
                v[count++] = with(id, v[i]);
        }
        // A single value comes back as that token with its id set. Several become one T_VECTOR
        // declaration whose parts also carry the id, as for border-spacing: 2px 4px. A value made
        // only of separators gives null.
        if (count <= 1)
            return count == 1 ? v[0] : null;
        CSSDecl[] parts = new CSSDecl[count];
        System.arraycopy(v, 0, parts, 0, count);
        return new CSSDecl(id, CSSDecl.T_VECTOR, parts);
    }

    private static boolean isColorProperty(int id) {
        // The seven properties that take one color: background-color, the four border colors,
        // color and outline-color.
        return id == 5 || id == 9 || id == 15 || id == 19 || id == 25 || id == 33 || id == 71;
    }

    private static boolean isColor(CSSDecl d) {
        return d.type == CSSDecl.T_COLOR;
    }

    private static boolean isLength(CSSDecl d) {
        // Unit lengths are the types from T_LENGTH_PC up to T_LENGTH_EM that tokens assigns. A
        // unitless 0 also counts, as in margin: 0, but no other plain number does.
        return d.type <= CSSDecl.T_LENGTH_EM && d.type >= CSSDecl.T_LENGTH_PC
            || d.type == CSSDecl.T_INTEGER && ((Float) d.value).floatValue() == 0;
    }

    private static CSSDecl with(int id, CSSDecl d) {
        // Sets the id on the token itself and returns it. A token must therefore not be given to
        // two longhands, which is why box and the border case make copies instead.
        d.id = id;
        return d;
    }

    static CSSDecl append(CSSDecl chain, CSSDecl d) {
        // A null chain makes d the whole chain. Otherwise the walk goes to the last link on every
        // call, and callers keep the returned head.
        if (chain == null)
            return d;
        CSSDecl last = chain;
        while (last.next != null)
            last = last.next;
        last.next = d;
        return chain;
    }

    /**
     * "inherit" for a shorthand becomes inherit for each of its longhands.
     */
    private static CSSDecl expand(int id, CSSDecl inherit) {
        int[] longhands = null;
        switch (id) {
        case MARGIN: longhands = MARGINS; break;
        case PADDING: longhands = PADDINGS; break;
        case BORDER_WIDTH: longhands = BORDER_WIDTHS; break;
        case BORDER_STYLE: longhands = BORDER_STYLES; break;
        case BORDER_COLOR: longhands = BORDER_COLORS; break;
        // border spreads inherit to all twelve longhands: the four widths, then the four styles,
        // then the four colors, each in top, right, bottom, left order.
        case BORDER: longhands = new int[] {27, 21, 11, 17, 26, 20, 10, 16, 25, 19, 9, 15}; break;
        case OUTLINE: longhands = new int[] {73, 72, 71}; break;
        // The order matches the chain background builds: color, image, repeat, attachment,
        // position.
        case BACKGROUND: longhands = new int[] {5, 3, 6, 2, 4}; break;
        case LIST_STYLE: longhands = new int[] {58, 57, 56}; break;
        // font longhands: style, variant, weight, size, line-height and family.
        case FONT: longhands = new int[] {47, 48, 49, 46, 54, FONT_FAMILY}; break;
        }
        for (int s = 0; s < 4; s++)
            if (id == BORDER_SIDES[s][0])
                longhands = new int[] {BORDER_SIDES[s][1], BORDER_SIDES[s][2], BORDER_SIDES[s][3]};
        // A property that is no shorthand keeps the single inherit token, with its id set.
        if (longhands == null)
            return with(id, inherit);
        CSSDecl chain = null;
        for (int i = 0; i < longhands.length; i++)
            chain = append(chain, new CSSDecl(longhands[i], INHERIT, null));
        return chain;
    }

    /**
     * One to four values for top, right, bottom and left, as margin and padding take them.
     */
    private static CSSDecl box(CSSDecl[] v, int n, int[] ids) {
        // More than four values fail. Zero cannot occur, since tokens returns null for an empty
        // value.
        if (n > 4)
            return null;
        // Each value must be a real value, not a separator or unknown word, and must be a color or
        // transparent exactly when ids is BORDER_COLORS, compared by reference. So margin: red and
        // border-color: 1px both fail.
        for (int i = 0; i < n; i++)
            if (v[i].type == SEPARATOR || v[i].type == IDENT || (isColor(v[i]) || v[i].type == TRANSPARENT) != (ids == BORDER_COLORS))
                return null;
        // Missing sides copy the opposite side: margin: 1px 2px gives top 1, right 2, bottom 1,
        // left 2, and 1px 2px 3px gives left a copy of right. Copies are needed because with sets
        // the id in place and each decl has only one next link.
        CSSDecl top = with(ids[0], v[0]);
        CSSDecl right = with(ids[1], n > 1 ? v[1] : copy(v[0]));
        CSSDecl bottom = with(ids[2], n > 2 ? v[2] : copy(v[0]));
        CSSDecl left = with(ids[3], n > 3 ? v[3] : copy(right));
        top.next = right;
        right.next = bottom;
        bottom.next = left;
        return top;
    }

    /**
     * A fresh decl with the same id, type and value, so that it can take its own id and its own
     * next link.
     */
    private static CSSDecl copy(CSSDecl d) {
        return new CSSDecl(d.id, d.type, d.value);
    }

    private static boolean isBorderStyle(int type) {
        // The border styles: none, inset (7) through ridge (14), outset (26) and hidden (121).
        return type == NONE || type >= 7 && type <= 14 || type == 26 || type == 121;
    }

    /**
     * Width, style and color in any order; ids holds the shorthand, then the width, style and
     * color longhands. A missing width is medium and a missing style none.
     */
    private static CSSDecl borderSide(CSSDecl[] v, int n, int[] ids) {
        // Each token is classed as width, style or color. A second token of the same class, or a
        // token of no class, fails the whole shorthand, so border: solid dashed gives null.
        CSSDecl width = null, style = null, color = null;
        for (int i = 0; i < n; i++) {
            CSSDecl d = v[i];
            // A unitless 0 is a width here, and so are thin, medium and thick.
            if (isLength(d) || d.type >= 27 && d.type <= 29) {
                if (width != null)
                    return null;
                width = d;
            } else if (isBorderStyle(d.type)) {
                if (style != null)
                    return null;
                style = d;
            } else if (isColor(d) || d.type == TRANSPARENT || d.type == INVERT && ids[0] == OUTLINE) {
                if (color != null)
                    return null;
                color = d;
            } else {
                return null;
            }
        }
        // Defaults are new decls with id 0 that with then labels. The chain has two links without
        // a color and three with one.
        CSSDecl chain = with(ids[1], width != null ? width : new CSSDecl(0, MEDIUM, null));
        chain.next = with(ids[2], style != null ? style : new CSSDecl(0, NONE, null));
        if (color != null)
            chain.next.next = with(ids[3], color);
        return chain;
    }

    /**
     * Tokens may come in any order, each kind once. A token that fits no free slot fails the whole
     * value, as does a third position value.
     */
    private static CSSDecl background(CSSDecl[] v, int n) {
        CSSDecl color = null, image = null, repeat = null, attachment = null;
        CSSDecl[] position = new CSSDecl[2];
        int positions = 0;
        for (int i = 0; i < n; i++) {
            CSSDecl d = v[i];
            int t = d.type;
            // The first color or transparent, the first url or none, the first repeat keyword and
            // the first scroll or fixed each fill their slot. A second token of the same kind
            // matches none of the later tests and fails.
            if ((isColor(d) || t == TRANSPARENT) && color == null) {
                color = d;
            } else if ((t == CSSDecl.T_URL || t == NONE) && image == null) {
                image = d;
            } else if (t >= REPEAT && t <= 33 && repeat == null) {
                repeat = d;
            } else if ((t == SCROLL || t == 126) && attachment == null) {
                attachment = d;
            } else if ((isLength(d) || t == CSSDecl.T_PERCENTAGE || t >= 15 && t <= 19)
                       && positions < 2) {
                // Positions accept lengths, percentages, and left (15) through center (19), a
                // range that includes top, bottom and right. Each is labelled background-position
                // (4).
                position[positions++] = with(4, d);
            } else {
                return null;
            }
        }
        CSSDecl pos;
        // One position stays a single decl. Zero or two become a two-part vector, and 0% 0% is the
        // default.
        if (positions == 1) {
            pos = position[0];
        } else {
            if (positions == 0) {
                Float zero = Float.valueOf(0);
                position[0] = new CSSDecl(4, CSSDecl.T_PERCENTAGE, zero);
                position[1] = new CSSDecl(4, CSSDecl.T_PERCENTAGE, zero);
            }
            pos = new CSSDecl(4, CSSDecl.T_VECTOR, position);
        }
        // Parts left out default to transparent, none, repeat and scroll.
        CSSDecl chain = with(5, color != null ? color : new CSSDecl(0, TRANSPARENT, null));
        append(chain, with(3, image != null ? image : new CSSDecl(0, NONE, null)));
        append(chain, with(6, repeat != null ? repeat : new CSSDecl(0, REPEAT, null)));
        append(chain, with(2, attachment != null ? attachment : new CSSDecl(0, SCROLL, null)));
        return append(chain, pos);
    }

    private static CSSDecl listStyle(CSSDecl[] v, int n) {
        CSSDecl type = null, position = null, image = null;
        for (int i = 0; i < n; i++) {
            CSSDecl d = v[i];
            // A first none goes to the type and a second none to the image. So list-style: none
            // none sets both, and none url(a.png) still gives an image.
            if (d.type == NONE && type == null || d.type >= DISC && d.type <= 116 && type == null) {
                type = d;
            } else if ((d.type == 70 || d.type == OUTSIDE) && position == null) {
                position = d;
            } else if ((d.type == CSSDecl.T_URL || d.type == NONE) && image == null) {
                image = d;
            } else {
                return null;
            }
        }
        // Defaults are disc, outside and none, and the chain order matches expand: type, position,
        // image.
        CSSDecl chain = with(58, type != null ? type : new CSSDecl(0, DISC, null));
        append(chain, with(57, position != null ? position : new CSSDecl(0, OUTSIDE, null)));
        return append(chain, with(56, image != null ? image : new CSSDecl(0, NONE, null)));
    }

    /**
     * [style || variant || weight]? size [/ line-height]? family
     */
    private static CSSDecl font(char[] buf, CSSDecl[] v, int n, int[] starts, int end) {
        CSSDecl style = null, variant = null, weight = null, size = null, height = null;
        int i = 0;
        // The loop stops right after the size token, so i then points to the token after it.
        for (; i < n && size == null; i++) {
            CSSDecl d = v[i];
            int t = d.type;
            // normal fills no slot.
            if (t == NORMAL) {
                // normal may stand for any of the three; they all default to it anyway
            } else if ((t == 35 || t == 36) && style == null) {
                style = d;
            } else if (t == 37 && variant == null) {
                variant = d;
            } else if ((t == 38 || t == 39 || t == 56 || t == CSSDecl.T_INTEGER) && weight == null) {
                // The first plain number is always taken as the weight, since this test comes
                // before the size test.
                weight = d;
            } else if (isLength(d) || t == CSSDecl.T_PERCENTAGE || t >= 77 && t <= 84 || t == MEDIUM) {
                // Keywords 77 to 84 run from xx-small to smaller, and medium (28) is tested apart
                // because it lies outside that run.
                size = d;
            } else {
                return null;
            }
        }
        // A font shorthand without a size is invalid.
        if (size == null)
            return null;
        // ',' and '/' are both SEPARATOR tokens, so the source char picks out the line-height
        // slash. The token after the slash is taken as line-height without a type check.
        if (i < n && v[i].type == SEPARATOR && buf[starts[i]] == '/') {
            if (i + 1 >= n)
                return null;
            height = v[i + 1];
            i += 2;
        }
        // A family must follow the size, or the line-height if there is one.
        if (i >= n)
            return null;
        CSSDecl chain = with(47, style != null ? style : new CSSDecl(0, NORMAL, null));
        append(chain, with(48, variant != null ? variant : new CSSDecl(0, NORMAL, null)));
        append(chain, with(49, weight != null ? weight : new CSSDecl(0, NORMAL, null)));
        append(chain, with(46, size));
        append(chain, with(54, height != null ? height : new CSSDecl(0, NORMAL, null)));
        // The family is the raw text from the start of the first family token to the end of the
        // value. For example, bold 12px/1.5 Arial, sans-serif gives weight bold, size 12px,
        // line-height 1.5 and family "Arial, sans-serif".
        return append(chain, new CSSDecl(FONT_FAMILY, CSSDecl.T_STRING,
                                         new String(buf, starts[i], end - starts[i])));
    }

    /**
     * Splits buf[p..end) into value tokens. starts receives the offset of each token, and its
     * last element the number of tokens. Returns null on a token that is not CSS.
     */
    private static CSSDecl[] tokens(char[] buf, int p, int end, int[] starts) {
        // v has one slot fewer than starts, because the last slot of starts holds the count.
        CSSDecl[] v = new CSSDecl[starts.length - 1];
        int n = 0;
        while (true) {
            while (p < end && buf[p] <= ' ')
                p++;
            if (p >= end)
                break;
            starts[n] = p;
            char c = buf[p];
            CSSDecl d;
            if (c == ',' || c == '/') {
                d = new CSSDecl(0, SEPARATOR, null);
                p++;
            } else if (c == '"' || c == '\'') {
                // A backslash drops itself and keeps the next char, so 'a\'b' yields a'b.
                StringBuffer s = new StringBuffer();
                for (p++; p < end && buf[p] != c; p++) {
                    if (buf[p] == '\\' && p + 1 < end)
                        p++;
                    s.append(buf[p]);
                }
                // After the loop p is at the closing quote. If p reached the end of the value, the
                // string had no closing quote and the value fails.
                if (p++ >= end)
                    return null;
                d = new CSSDecl(0, CSSDecl.T_STRING, s.toString());
            } else if (c == '#') {
                // Hex digits after '#' are read greedily, and CSSUtil decides whether their count
                // forms a color.
                int q = ++p;
                while (p < end && Character.digit(buf[p], 16) >= 0)
                    p++;
                Color color = CSSUtil.parseHexColor(new String(buf, q, p - q));
                if (color == null)
                    return null;
                d = new CSSDecl(0, CSSDecl.T_COLOR, color);
            } else if (c >= '0' && c <= '9' || c == '.' || (c == '-' || c == '+') && p + 1 < end
                       && (buf[p + 1] >= '0' && buf[p + 1] <= '9' || buf[p + 1] == '.')) {
                // A sign counts only when a digit or dot follows; otherwise a leading '-' starts a
                // word.
                int q = p++;
                while (p < end && (buf[p] >= '0' && buf[p] <= '9' || buf[p] == '.'))
                    p++;
                Float f;
                try {
                    // Text such as 1.2.3 passes the scan, but Float.valueOf throws, so the value
                    // fails.
                    f = Float.valueOf(new String(buf, q, p - q));
                } catch (NumberFormatException ex) {
                    return null;
                }
                int u = p;
                // The unit is the letters or '%' right after the number, lower-cased.
                while (p < end && (buf[p] == '%' || Character.isLetter(buf[p])))
                    p++;
                String unit = CharKit.toLowerCase(new String(buf, u, p - u));
                // A number with no fractional part gives T_INTEGER, so 2.0 counts as the integer
                // 2, while 2.5 gives T_FLOAT.
                int type = f.floatValue() == f.intValue() ? CSSDecl.T_INTEGER : CSSDecl.T_FLOAT;
                if (unit.equals("%")) {
                    type = CSSDecl.T_PERCENTAGE;
                } else if (unit.length() > 0) {
                    // The unit's index in CSSDecl.UNITS picks the length type, counting down from
                    // T_LENGTH_EM, so UNITS[0] gives T_LENGTH_EM. An unknown unit fails.
                    int k = 0;
                    while (k < CSSDecl.UNITS.length && !CSSDecl.UNITS[k].equals(unit))
                        k++;
                    if (k == CSSDecl.UNITS.length)
                        return null;
                    type = CSSDecl.T_LENGTH_EM - k;
                }
                d = new CSSDecl(0, type, f);
            } else if (Character.isLetter(c) || c == '-' || c == '_') {
                int q = p;
                while (p < end && (Character.isLetterOrDigit(buf[p]) || buf[p] == '-' || buf[p] == '_'))
                    p++;
                String word = new String(buf, q, p - q);
                // A '(' right after the word makes a function call. The first ')' ends it, so
                // nested parentheses are not matched.
                if (p < end && buf[p] == '(') {
                    int close = p;
                    while (close < end && buf[close] != ')')
                        close++;
                    if (close == end)
                        return null;
                    d = function(CharKit.toLowerCase(word), buf, p + 1, close);
                    if (d == null)
                        return null;
                    // Functions other than url, rgb and rect come back as a string with null
                    // value, which is replaced here by the whole text of the call, such as
                    // counter(item).
                    if (d.type == CSSDecl.T_STRING)
                        d.value = new String(buf, q, close + 1 - q);
                    p = close + 1;
                } else {
                    // A keyword wins over a named color. A word that is neither stays IDENT, for
                    // the caller to accept or refuse.
                    int k = getKeywordId(word);
                    Color color = k < 0 ? CSSUtil.getNamedColor(word) : null;
                    if (k >= 0)
                        d = new CSSDecl(0, k, null);
                    else if (color != null)
                        d = new CSSDecl(0, CSSDecl.T_COLOR, color);
                    else
                        d = new CSSDecl(0, IDENT, word);
                }
            } else {
                // Any other char fails the whole value.
                return null;
            }
            v[n++] = d;
        }
        starts[starts.length - 1] = n;
        // Returning null for zero tokens spares callers a check for an empty value.
        return n == 0 ? null : v;
    }

    /**
     * url(), rgb() and rect(); any other function is kept as text (counter(), attr()).
     */
    private static CSSDecl function(String name, char[] buf, int p, int end) {
        while (p < end && buf[p] <= ' ')
            p++;
        while (end > p && buf[end - 1] <= ' ')
            end--;
        if (name.equals("url")) {
            // Quotes are stripped only when both ends match, so url("a") and url(a) both give a.
            // The text inside is not unescaped.
            if (end - p >= 2 && (buf[p] == '"' || buf[p] == '\'') && buf[end - 1] == buf[p]) {
                p++;
                end--;
            }
            return new CSSDecl(0, CSSDecl.T_URL, new String(buf, p, end - p));
        }
        if (!name.equals("rgb") && !name.equals("rect"))
            return new CSSDecl(0, CSSDecl.T_STRING, null);
        // The arguments are split with the same tokens rules. Separators are skipped below, and a
        // fifth argument fails.
        int[] starts = new int[end - p + 1];
        CSSDecl[] v = tokens(buf, p, end, starts);
        if (v == null)
            return null;
        int n = starts[starts.length - 1];
        CSSDecl[] args = new CSSDecl[4];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (v[i].type == SEPARATOR)
                continue;
            if (count == 4)
                return null;
            args[count++] = v[i];
        }
        // rect needs exactly four parts.
        if (name.equals("rect"))
            return count == 4 ? new CSSDecl(0, CSSDecl.T_VECTOR, args) : null;
        int[] rgb = new int[3];
        // rgb needs exactly three numbers, each an integer or a percentage, and a number with a
        // fraction but no '%' fails. Percentages are scaled to 255 and every channel is clamped,
        // so rgb(100%, 50%, 300) gives 255, 128 and 255.
        for (int i = 0; i < 3; i++) {
            if (count != 3 || !(args[i].value instanceof Float))
                return null;
            float f = ((Float) args[i].value).floatValue();
            if (args[i].type == CSSDecl.T_PERCENTAGE)
                f = f * 255 / 100;
            else if (args[i].type != CSSDecl.T_INTEGER)
                return null;
            rgb[i] = Math.max(0, Math.min(255, Math.round(f)));
        }
        return new CSSDecl(0, CSSDecl.T_COLOR, new Color(rgb[0], rgb[1], rgb[2]));
    }
}
