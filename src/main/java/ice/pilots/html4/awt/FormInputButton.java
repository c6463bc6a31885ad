/*
 * Shows an input element as an AWT button whose label comes from the element's value and whose
 * enabled state mirrors the element's disabled flag. Once setBox has tied it to a layout box, the
 * panel positions it through syncDom. While the button is hidden, draw paints only a gray outline
 * in its place.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

/**
 * Creates a button, update enabled state.
 */
class FormInputButton extends Button implements ObjectPainter, Movable {
    private DInputElement element;
    private DocView view;
    /**
     * Layout box this component belongs to.
     */
    private ObjectBox box;

    /**
     * A non-null element value replaces the label passed in.
     */
    FormInputButton(DocView v, DElement element, String str) {
        super(str);
        view = v;
        this.element = (DInputElement) element;
        String val = this.element.getValue();
        if (val != null) setLabel(val);
        updateEnabled();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                AWTEvent.MOUSE_EVENT_MASK);
    }

    private void updateEnabled() {
        setEnabled(!element.getDisabled());
    }

    /**
     * A changed label can change the button's width, so the box is invalidated and a reflow is
     * requested; otherwise only the enabled state is refreshed.
     */
    public void onElementAttrChange(DElement element, DAttr attr) {
        String val = this.element.getValue();
        if (val != null && !val.equals(getLabel())) {
            setLabel(val);
            box.invalidate();
            box.reqReflow();
        } else {
            updateEnabled();
        }
    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null) parent.remove(this);
    }

    /**
     * Returning false lets Tab and similar keys reach the button as key events instead of moving
     * focus; isFocusTraversable keeps it out of AWT traversal while isFocusable still lets it take
     * focus.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isFocusTraversable() {
        return false;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        view.checkAwtTree(box, this);
    }

    public ObjectBox getBox() {
        return box;
    }

    public int getPrefWidth() {
        return getPreferredSize().width;
    }

    public int getPrefHeight() {
        return getPreferredSize().height;
    }

    public void setPainterSize(int w, int h) {
        setSize(w, h);
    }

    public void draw(Graphics g) {
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        if (view.onComponentEvent(this, e)) super.processEvent(e);
    }
}
