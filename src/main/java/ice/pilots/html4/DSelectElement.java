package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A SELECT. Its options are the OPTION elements inside it, also those in an OPTGROUP.
 */
public class DSelectElement extends FormTypeElement {

    /** The control that shows a SELECT, told of changes to its options. */
    public interface SelectPainter extends ObjectPainter {
        void onOptionStructChange();

        void onOptionSelectionChange();

        void onOptionAttrChange(DOptionElement option, DAttr attr);
    }

    DSelectElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    private Vector options() {
        Vector v = new Vector();
        collect(v, 63, 0, null);
        return v;
    }

    public DOptionElement firstDOption() {
        return (DOptionElement) item(0);
    }

    public DOptionElement nextDOption(DOptionElement option) {
        return (DOptionElement) item(getOptionIndex(option) + 1);
    }

    public int getOptionIndex(DOptionElement option) {
        return options().indexOf(option);
    }

    public int getLength() {
        return options().size();
    }

    /** Returns the option at the index, or null. */
    public Node item(int index) {
        Vector v = options();
        return index >= 0 && index < v.size() ? (Node) v.elementAt(index) : null;
    }

    /**
     * Returns the index of the first selected option; a single choice without a
     * selected option shows its first.
     */
    public int getSelectedIndex() {
        Vector v = options();
        for (int i = 0; i < v.size(); i++) {
            if (((DOptionElement) v.elementAt(i)).getSelected()) {
                return i;
            }
        }
        return v.isEmpty() || getMultiple() ? -1 : 0;
    }

    /**
     * The user chose the option at the index: it is selected, in a multiple choice it
     * changes between selected and not. Sends the change event (18).
     */
    public void setSelectedIndexByUser(int index) {
        DOptionElement o = (DOptionElement) item(index);
        if (o != null) {
            o.setSelected(!getMultiple() || !o.getSelected());
            doc.processEvent(doc.createDOMEvent(18, this));
        }
    }

    public boolean getMultiple() {
        return getAttribute(62) != null;
    }

    public SelectPainter getSelectPainter() {
        Object p = doc.pilot != null ? doc.pilot.objectPool.getNodePainter(this) : null;
        return p instanceof SelectPainter ? (SelectPainter) p : null;
    }

    void recordData(FormSubmitData data, Object owner) {
        if (getDisabled()) {
            return;
        }
        Vector v = options();
        int first = getSelectedIndex();
        for (int i = 0; i < v.size(); i++) {
            DOptionElement o = (DOptionElement) v.elementAt(i);
            if (o.getSelected() || i == first) {
                data.appendData(getNameForServer(), o.getValue());
            }
        }
    }

    void reset() {
        Vector v = options();
        for (int i = 0; i < v.size(); i++) {
            ((DOptionElement) v.elementAt(i)).selected = null;
        }
        SelectPainter p = getSelectPainter();
        if (p != null) {
            p.onOptionSelectionChange();
        }
    }
}
