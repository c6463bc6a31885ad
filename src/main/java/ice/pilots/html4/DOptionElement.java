package ice.pilots.html4;

/**
 * An option of a SELECT. It is selected as its <code>selected</code> attribute says
 * until the user or a script changes that.
 */
public class DOptionElement extends DElement {
    /** null while the attribute decides */
    Boolean selected;

    DOptionElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    DSelectElement getSelect() {
        for (DNode n = parent; n != null; n = n.parent) {
            if (n instanceof DSelectElement) {
                return (DSelectElement) n;
            }
        }
        return null;
    }

    public boolean getSelected() {
        return selected != null ? selected.booleanValue() : getAttribute(98) != null;
    }

    /** Selects or deselects the option; in a single choice SELECT selecting it deselects the others. */
    public void setSelected(boolean select) {
        DSelectElement s = getSelect();
        if (select && s != null && !s.getMultiple()) {
            for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o)) {
                o.selected = Boolean.FALSE;
            }
        }
        selected = Boolean.valueOf(select);
        DSelectElement.SelectPainter p = s != null ? s.getSelectPainter() : null;
        if (p != null) {
            p.onOptionSelectionChange();
        }
    }

    /** Returns the text with white space collapsed and trimmed. */
    public String getTextOrEmptyString() {
        return getTextContent().trim().replaceAll("\\s+", " ");
    }

    public void setText(String text) {
        setTextContent(text);
    }

    public String getLabel() {
        String label = getAttribute(52);
        return label != null ? label : getTextOrEmptyString();
    }

    /** Returns the value sent for the option: its value attribute, else its text. */
    public String getValue() {
        String value = getAttribute(114);
        return value != null ? value : getTextOrEmptyString();
    }

    public void setValue(String value) {
        setAttribute(114, value);
    }

    protected void onDAttrValueChange(DAttr attr) {
        DSelectElement s = getSelect();
        DSelectElement.SelectPainter p = s != null ? s.getSelectPainter() : null;
        if (p != null) {
            p.onOptionAttrChange(this, attr);
        }
        super.onDAttrValueChange(attr);
    }
}
