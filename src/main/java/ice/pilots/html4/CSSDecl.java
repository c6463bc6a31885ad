package ice.pilots.html4;

import java.awt.Color;

/**
 * One parsed CSS declaration. The declarations of a block are linked through next.
 *
 * <p>id is a property id of CSSLookup. type tells how value holds the value: a keyword id of
 * CSSLookup (4 = inherit, value null), or one of the negative T_ codes below:
 * T_STRING a String, T_COLOR a java.awt.Color, T_URL a String (absolute once a sheet's builder
 * has resolved it), T_PERCENTAGE, the T_LENGTH_ codes, T_INTEGER and T_FLOAT a Float,
 * T_VECTOR a CSSDecl[] holding the parts of a value of several words. font-family keeps its
 * list as written, as one T_STRING.</p>
 */
class CSSDecl {
    static final int T_STRING       = -1;
    static final int T_COLOR        = -2;
    static final int T_URL          = -3;
    static final int T_PERCENTAGE   = -4;
    static final int T_LENGTH_EM    = -5;
    static final int T_LENGTH_EX    = -6;
    static final int T_LENGTH_PX    = -7;
    static final int T_LENGTH_IN    = -8;
    static final int T_LENGTH_CM    = -9;
    static final int T_LENGTH_MM    = -10;
    static final int T_LENGTH_PT    = -11;
    static final int T_LENGTH_PC    = -12;
    static final int T_VECTOR       = -13;
    static final int T_INTEGER      = -14;
    static final int T_FLOAT        = -15;

    /** Units of T_LENGTH_EM .. T_LENGTH_PC, in that order. */
    static final String[] UNITS = {"em", "ex", "px", "in", "cm", "mm", "pt", "pc"};

    int id;
    int type;
    Object value;
    boolean important;
    CSSDecl next;

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    boolean sameId(CSSDecl d) {
        return id == d.id;
    }

    /**
     * Takes over the value of d and returns true when that changed anything.
     */
    boolean copyDataFrom(CSSDecl d) {
        if (d == this)
            return false;
        boolean changed = type != d.type || important != d.important
            || (value == null ? d.value != null : !value.equals(d.value));
        type = d.type;
        value = d.value;
        important = d.important;
        return changed;
    }

    /**
     * The value as CSS text, for example "10px", "rgb(255, 0, 0)" or "url(a.gif)".
     */
    public String toString() {
        if (type > 0)
            return CSSLookup.getKeywordName(type);
        switch (type) {
        case T_STRING:
            return (String) value;
        case T_URL:
            return "url(" + value + ")";
        case T_COLOR:
            Color c = (Color) value;
            return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
        case T_VECTOR:
            CSSDecl[] parts = (CSSDecl[]) value;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0)
                    buf.append(' ');
                buf.append(parts[i]);
            }
            return buf.toString();
        case T_PERCENTAGE:
            return number() + "%";
        case T_INTEGER:
        case T_FLOAT:
            return number();
        }
        if (type <= T_LENGTH_EM && type >= T_LENGTH_PC)
            return number() + UNITS[T_LENGTH_EM - type];
        return "";
    }

    private String number() {
        float f = ((Float) value).floatValue();
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }
}
