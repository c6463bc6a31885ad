package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

/**
 * A rule of a style sheet: a style rule (selectors and a declaration block), an @media rule
 * holding rules, or an @import rule holding the imported sheet. Changes to its declarations are
 * passed on to the sheet that holds it.
 */
public class DCSSRule implements CSSStyleRule, CSSMediaRule, CSSImportRule {

    /** Bits of Selector.pseudo besides the CSSLayout.PSEUDO_* ones. */
    static final int PSEUDO_LINK = 32, PSEUDO_VISITED = 64, PSEUDO_FIRST_CHILD = 128,
        PSEUDO_FIRST_LINE = 256, PSEUDO_FIRST_LETTER = 512;

    /**
     * One compound selector, as "ul.menu > li"'s "li", linked to the compound before it.
     */
    static final class Selector {
        /** Element name as written, null for any element. */
        String tag;
        String id;
        String[] classes = new String[0];
        /** Triples of attribute name, operator ("", "=", "~=" or "|=") and value. */
        String[] attrs = new String[0];
        /** CSSLayout.PSEUDO_* and PSEUDO_* bits. */
        int pseudo;
        /** The language of :lang(), or null. */
        String lang;
        /** How prev relates to this one: ' ' ancestor, '>' parent, '+' preceding sibling. */
        char combinator;
        Selector prev;
        /** Set on the last compound of a selector: ids, classes and names counted as CSS2 says. */
        int specificity;
    }

    private short type;
    private DStyleSheet parentSheet;
    private DCSSRule parentRule;
    String selectorText;
    Selector[] selectors;
    DStyleDeclaration style;
    DMediaList media;
    DRuleList rules;
    String href;
    DStyleSheet importedSheet;

    DCSSRule(short type, DStyleSheet parentSheet, DCSSRule parentRule) {
        this.type = type;
        this.parentSheet = parentSheet;
        this.parentRule = parentRule;
    }

    public short getType() {
        return type;
    }

    public String getCssText() {
        switch (type) {
        case STYLE_RULE:
            return selectorText + " { " + style.getCssText() + "}";
        case IMPORT_RULE:
            String m = media.getMediaText();
            return "@import url(" + href + ")" + (m.length() > 0 ? " " + m : "") + ";";
        default:
            StringBuffer buf = new StringBuffer("@media " + media.getMediaText() + " {");
            for (int i = 0; i < rules.getLength(); i++)
                buf.append(' ').append(rules.item(i).getCssText());
            return buf.append(" }").toString();
        }
    }

    public void setCssText(String cssText) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setCssText");
    }

    public CSSStyleSheet getParentStyleSheet() {
        return parentSheet;
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    public String getSelectorText() {
        return selectorText;
    }

    public void setSelectorText(String text) throws DOMException {
        Selector[] s = CSSBuilder.parseSelectors(text);
        if (s == null)
            throw new DOMException(DOMException.SYNTAX_ERR, text);
        selectorText = text.trim();
        selectors = s;
        mutate();
    }

    public CSSStyleDeclaration getStyle() {
        return style;
    }

    public MediaList getMedia() {
        return media;
    }

    public CSSRuleList getCssRules() {
        return rules;
    }

    public int insertRule(String rule, int index) throws DOMException {
        return rules.insertRule(rule, index);
    }

    public void deleteRule(int index) throws DOMException {
        rules.deleteRule(index);
    }

    public String getHref() {
        return href;
    }

    public CSSStyleSheet getStyleSheet() {
        return importedSheet;
    }

    void mutate() {
        if (parentSheet != null)
            parentSheet.mutate();
    }

    void dispatchDOMEvent(short change, String prop, String value) {
        if (parentSheet != null)
            parentSheet.dispatchDOMEvent(change, prop, value);
    }
}
