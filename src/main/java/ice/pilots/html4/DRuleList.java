package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or of an @media rule, in order.
 */
class DRuleList implements CSSRuleList {
    private Vector rules = new Vector();

    /**
     * Set by the builder that fills the list, so that insertRule parses as it did; dom stays
     * null for a list no builder has filled.
     */
    DStyleSheet sheet;
    DCSSRule parentRule;
    DDocument doc;
    DOM dom;

    public int getLength() {
        return rules.size();
    }

    public CSSRule item(int index) {
        return index >= 0 && index < rules.size() ? (CSSRule) rules.elementAt(index) : null;
    }

    void add(DCSSRule rule) {
        rules.addElement(rule);
    }

    /**
     * Parses one rule and inserts it before index; returns index.
     */
    int insertRule(String rule, int index) throws DOMException {
        if (index < 0 || index > rules.size())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        if (dom == null)
            throw new DOMException(DOMException.INVALID_STATE_ERR, "no style sheet builder");
        DRuleList parsed = new DRuleList();
        try {
            new CSSBuilder(doc, dom).build(sheet, parsed, parentRule, new StringReader(rule),
                                           sheet == null ? null : sheet.getHref());
        } catch (IOException ex) {
            // a StringReader does not fail
        }
        if (parsed.getLength() != 1)
            throw new DOMException(DOMException.SYNTAX_ERR, rule);
        rules.insertElementAt(parsed.item(0), index);
        mutate();
        return index;
    }

    void deleteRule(int index) throws DOMException {
        if (index < 0 || index >= rules.size())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        rules.removeElementAt(index);
        mutate();
    }

    private void mutate() {
        if (sheet != null)
            sheet.mutate();
    }
}
