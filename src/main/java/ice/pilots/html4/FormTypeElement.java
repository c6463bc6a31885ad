package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;

/**
 * A form control: it belongs to the form it was parsed in, or else to the form
 * around it, and records its value when that form is sent.
 */
public abstract class FormTypeElement extends DElement {
    /** the form open when the control was parsed */
    DFormElement form;

    protected FormTypeElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public DFormElement getDForm() {
        if (form != null) {
            return form;
        }
        for (DNode n = parent; n != null; n = n.parent) {
            if (n instanceof DFormElement) {
                return (DFormElement) n;
            }
        }
        return null;
    }

    public HTMLFormElement getForm() {
        return getDForm();
    }

    public String getName() {
        return getAttribute(63);
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    /** Returns the name the value is sent under. */
    public String getNameForServer() {
        return getName();
    }

    /** Returns the path a file control names, without quotes around it. */
    String fixValue(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() > 1 && value.charAt(0) == '"' && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Records the name and value to send; <code>owner</code> is the control that
     * sends the form, if any.
     */
    abstract void recordData(FormSubmitData data, Object owner);

    /** Restores the value the page gave. */
    abstract void reset();
}
