package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The ids of element and attribute names. In the HTML namespace (3) names are
 * matched without case, and the ids are the positions in the alphabetical HTML 4.01
 * element and attribute indexes, counted from 1, followed by a few extensions.
 * Names in other namespaces get ids from 1000 on as they are first seen, and keep
 * their case. Unknown HTML names give -1.
 */
public class Names {
    private static final String TAGS =
        "A ABBR ACRONYM ADDRESS APPLET AREA B BASE BASEFONT BDO BIG BLOCKQUOTE BODY BR "
        + "BUTTON CAPTION CENTER CITE CODE COL COLGROUP DD DEL DFN DIR DIV DL DT EM FIELDSET "
        + "FONT FORM FRAME FRAMESET H1 H2 H3 H4 H5 H6 HEAD HR HTML I IFRAME IMG INPUT INS "
        + "ISINDEX KBD LABEL LEGEND LI LINK MAP MENU META NOFRAMES NOSCRIPT OBJECT OL "
        + "OPTGROUP OPTION P PARAM PRE Q S SAMP SCRIPT SELECT SMALL SPAN STRIKE STRONG STYLE "
        + "SUB SUP TABLE TBODY TD TEXTAREA TFOOT TH THEAD TITLE TR TT U UL VAR - MARQUEE XML";

    private static final String ATTRS =
        "abbr accept-charset accept accesskey action align alink alt archive axis background "
        + "bgcolor border cellpadding cellspacing char charoff charset checked cite class "
        + "classid clear code codebase codetype color cols colspan compact content coords data "
        + "datetime declare defer dir disabled enctype face for frame frameborder headers "
        + "height href hreflang hspace http-equiv id ismap label lang language link longdesc "
        + "marginheight marginwidth maxlength media method multiple name nohref noresize "
        + "noshade nowrap object onblur onchange onclick ondblclick onfocus onkeydown "
        + "onkeypress onkeyup onload onmousedown onmousemove onmouseout onmouseover onmouseup "
        + "onreset onselect onsubmit onunload profile prompt readonly rel rev rows rowspan "
        + "rules scheme scope scrolling selected shape size span src standby start style "
        + "summary tabindex target text title type usemap valign value valuetype version vlink "
        + "vspace width event - - onresize behavior direction scrollamount scrolldelay";

    /** first id given to a name outside the HTML tables */
    static final int FIRST_FREE = 1000;

    private static final String[] tagNames = split(TAGS);
    private static final String[] attrNames = split(ATTRS);
    private static final Hashtable htmlTags = index(tagNames);
    private static final Hashtable htmlAttrs = index(attrNames);

    static {
        // EMBED is made like an IFRAME
        htmlTags.put("embed", new Integer(45));
    }

    private final Hashtable ids = new Hashtable();
    private final Vector names = new Vector();
    private final Hashtable namespaces = new Hashtable();
    private int nextNamespace = 6;

    public Names() {
        namespaces.put("http://www.w3.org/2000/xmlns/", new Integer(2));
        namespaces.put("http://www.w3.org/1999/xhtml", new Integer(3));
        namespaces.put("http://www.w3.org/TR/REC-html40", new Integer(3));
    }

    private static String[] split(String list) {
        StringTokenizer st = new StringTokenizer(list);
        String[] a = new String[st.countTokens() + 1];
        for (int i = 1; i < a.length; i++) {
            String s = st.nextToken();
            a[i] = s.equals("-") ? null : s;
        }
        return a;
    }

    private static Hashtable index(String[] names) {
        Hashtable h = new Hashtable();
        for (int i = 1; i < names.length; i++) {
            if (names[i] != null) {
                h.put(CharKit.toLowerCase(names[i]), new Integer(i));
            }
        }
        return h;
    }

    /**
     * Returns the id of the element name <code>buf[off..off+len)</code> in namespace
     * <code>ns</code>, or -1 for a name HTML does not know.
     */
    public int getTagId(int ns, char[] buf, int off, int len) {
        return getId(ns, new String(buf, off, len), htmlTags);
    }

    /**
     * Returns the id of an attribute name in namespace <code>ns</code>, or -1.
     */
    public int getAttrId(int ns, String name) {
        return getId(ns, name, htmlAttrs);
    }

    private int getId(int ns, String name, Hashtable html) {
        if (ns == 3) {
            Integer id = (Integer) html.get(CharKit.toLowerCase(name));
            return id != null ? id.intValue() : -1;
        }
        String key = ns + ":" + name;
        synchronized (ids) {
            Integer id = (Integer) ids.get(key);
            if (id == null) {
                id = new Integer(FIRST_FREE + names.size());
                ids.put(key, id);
                names.addElement(name);
            }
            return id.intValue();
        }
    }

    /**
     * Returns the id of a namespace URI, giving new URIs ids from 6 on.
     */
    public int getNamespace(String uri) {
        synchronized (namespaces) {
            Integer id = (Integer) namespaces.get(uri);
            if (id == null) {
                id = new Integer(nextNamespace++);
                namespaces.put(uri, id);
            }
            return id.intValue();
        }
    }

    /**
     * Returns the element name of an id: upper case for HTML elements.
     */
    public String getTagName(int id) {
        return id < FIRST_FREE ? (id > 0 && id < tagNames.length ? tagNames[id] : null) : getName(id);
    }

    /**
     * Returns the attribute name of an id: lower case for HTML attributes.
     */
    public String getAttrName(int id) {
        return id < FIRST_FREE ? (id > 0 && id < attrNames.length ? attrNames[id] : null) : getName(id);
    }

    private String getName(int id) {
        synchronized (ids) {
            return id - FIRST_FREE < names.size() ? (String) names.elementAt(id - FIRST_FREE) : null;
        }
    }
}
