package ice.pilots.html4;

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

    FocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
        this.doc = doc;
        this.layout = layout;
        this.pilot = pilot;
    }

    void clearElements() {
        elements.removeAllElements();
    }

    void registerNewElement(CSSBox box, DElement element) { throw new UnsupportedOperationException("GAP: focus"); }
    void layoutComplete() { throw new UnsupportedOperationException("GAP: focus"); }
    DNode getFocusedElement() { throw new UnsupportedOperationException("GAP: focus"); }
    void setFocusedBox(DNode node) { throw new UnsupportedOperationException("GAP: focus"); }
    void setFocusedBox(int index) { throw new UnsupportedOperationException("GAP: focus"); }
    int nextFocus() { throw new UnsupportedOperationException("GAP: focus"); }
    int previousFocus() { throw new UnsupportedOperationException("GAP: focus"); }
    boolean localDFM(int keyCode) { throw new UnsupportedOperationException("GAP: focus"); }
    boolean globalDFM(int keyCode) { throw new UnsupportedOperationException("GAP: focus"); }
    boolean processAccessKey(long key) { throw new UnsupportedOperationException("GAP: focus"); }
    boolean isFrameFocused() { throw new UnsupportedOperationException("GAP: focus"); }
    void setFrameFocused(boolean focused) { throw new UnsupportedOperationException("GAP: focus"); }
    /** Gives the focused element the keyboard focus; false when there is none. */
    public boolean requestFocus() { throw new UnsupportedOperationException("GAP: focus"); }
}
