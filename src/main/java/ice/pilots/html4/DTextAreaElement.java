package ice.pilots.html4;

import org.w3c.dom.events.MutationEvent;

/**
 * A TEXTAREA. Its value is its text until the user or a script sets another; a
 * change is told as a change of the attribute "value" (event 28).
 */
public class DTextAreaElement extends FormTypeElement {
    private String value;

    DTextAreaElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public String getValue() {
        return value != null ? value : getTextContent();
    }

    public void setValue(String v) {
        String old = getValue();
        value = v;
        changed(114, old, v, MutationEvent.MODIFICATION);
    }

    public boolean getReadOnly() {
        return getAttribute(89) != null;
    }

    /** Sends the change event (18). */
    public void dispatchChange() {
        doc.processEvent(doc.createDOMEvent(18, this));
    }

    void recordData(FormSubmitData data, Object owner) {
        if (!getDisabled()) {
            data.appendData(getNameForServer(), getValue());
        }
    }

    void reset() {
        setValue(null);
    }
}
