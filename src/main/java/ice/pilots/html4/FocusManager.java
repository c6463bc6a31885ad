package ice.pilots.html4;

import java.awt.Component;
import java.util.Vector;

/**
 * Keeps the focusable elements of a layout in tab order and which of them has the focus.
 */
public class FocusManager {
    DDocument doc;
    CSSLayout layout;
    ThePilot pilot;
    /** The focusable elements, in the order the layout registered them. */
    Vector elements = new Vector();
    /** The elements in tab order: a positive tabindex first, by its value, then the others. */
    private Vector order = new Vector();
    private DNode focused;
    private boolean frameFocused;

    FocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
        this.doc = doc;
        this.layout = layout;
        this.pilot = pilot;
    }

    void clearElements() {
        elements.removeAllElements();
    }

    void registerNewElement(CSSBox box, DElement element) {
        if (!elements.contains(element))
            elements.addElement(element);
    }

    /**
     * Puts the elements of the new layout in tab order; one with a negative tabindex takes no
     * part. The focus goes when its element is no longer laid out.
     */
    void layoutComplete() {
        Vector v = new Vector();
        int positive = 0;
        for (int i = 0; i < elements.size(); i++) {
            DElement e = (DElement) elements.elementAt(i);
            int index = tabIndex(e);
            if (index == 0) {
                v.addElement(e);
            } else if (index > 0) {
                int k = 0;
                while (k < positive && tabIndex((DElement) v.elementAt(k)) <= index)
                    k++;
                v.insertElementAt(e, k);
                positive++;
            }
        }
        order = v;
        if (focused != null && !elements.contains(focused))
            focused = null;
    }

    private static int tabIndex(DElement e) {
        String s = e.getAttribute(107);
        return s == null ? 0 : CSSUtil.parseInt(s.trim(), 0);
    }

    DNode getFocusedElement() {
        return focused;
    }

    /**
     * Moves the focus to node (null: nowhere): the old element gets a blur event and the new
     * one a focus event, and the pane gives or takes the keyboard focus of their controls. A
     * node the layout does not show, such as one of the document shown before, takes none.
     */
    void setFocusedBox(DNode node) {
        if (node != null && !elements.contains(node))
            node = null;
        if (node == focused)
            return;
        DNode old = focused;
        focused = node;
        if (old != null) {
            DOMUIEvent e = (DOMUIEvent) doc.createDOMEvent(22, old);
            doc.processEvent(e);
            if (layout.docPane != null)
                layout.docPane.onNodeBlurEvent(e, old);
        }
        if (node != null) {
            DOMUIEvent e = (DOMUIEvent) doc.createDOMEvent(21, node);
            doc.processEvent(e);
            if (layout.docPane != null)
                layout.docPane.onNodeFocusEvent(e, node);
        }
        if (layout.docPane != null)
            layout.docPane.reqRepaint();
    }

    /** Focuses the element at index in tab order; outside the order, none. */
    void setFocusedBox(int index) {
        setFocusedBox(index >= 0 && index < order.size() ? (DNode) order.elementAt(index) : null);
    }

    /** The index in tab order of the element after the focused one, -1 past the last. */
    int nextFocus() {
        int i = order.indexOf(focused) + 1;
        return i < order.size() ? i : -1;
    }

    /** The index in tab order of the element before the focused one, -1 before the first. */
    int previousFocus() {
        int i = focused == null ? order.size() : order.indexOf(focused);
        return i - 1;
    }

    /**
     * Moves the focus with an arrow key within this frame; this manager moves it only by tab
     * order, so it leaves the key alone.
     */
    boolean localDFM(int keyCode) {
        return false;
    }

    /** Moves the focus with an arrow key across frames; as localDFM, not done here. */
    boolean globalDFM(int keyCode) {
        return false;
    }

    /**
     * Focuses the element whose accesskey is the key, in any case; a link or button is also
     * activated. False when no element has it.
     */
    boolean processAccessKey(long key) {
        for (int i = 0; i < order.size(); i++) {
            DElement e = (DElement) order.elementAt(i);
            String k = e.getAttribute(4);
            if (k != null && k.length() == 1 && Character.toLowerCase(k.charAt(0)) == Character.toLowerCase((char) key)) {
                setFocusedBox(e);
                if (e.tagId == 1 || e.tagId == 15 || e.tagId == 47)
                    doc.processEvent(1, e);
                return true;
            }
        }
        return false;
    }

    boolean isFrameFocused() {
        return frameFocused;
    }

    void setFrameFocused(boolean focused) {
        frameFocused = focused;
        if (layout.docPane != null)
            layout.docPane.reqRepaint();
    }

    /** Gives the focused element's control the keyboard focus; false when there is none. */
    public boolean requestFocus() {
        ObjectPainter p = focused == null ? null : layout.theView.getNodePainter(focused);
        if (p instanceof Component) {
            ((Component) p).requestFocus();
            return true;
        }
        return false;
    }
}
