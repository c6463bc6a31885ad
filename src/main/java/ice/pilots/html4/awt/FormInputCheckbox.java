/*
 * Shows a checkbox input element as an AWT checkbox kept in step with the element, copying its
 * checked and disabled state on attribute changes. Once setBox has tied it to a layout box, the
 * panel positions it through syncDom. Mouse and key events are marked consumed before normal
 * handling, and the view can veto any event in processEvent.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class FormInputCheckbox extends Checkbox implements ObjectPainter, Movable {
    private DInputElement element;
    private DocView view;
    /**
     * Layout box this component belongs to.
     */
    private ObjectBox box;
    /**
     * Optional second checkbox that is set instead of clearing this one when the element becomes
     * unchecked.
     */
    private Checkbox consume;

    FormInputCheckbox(DocView v, DElement e, Checkbox consume) {
        view = v;
        this.element = (DInputElement) e;
        this.consume = consume;
        updateEnabled();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Font changes are ignored, so the checkbox keeps its default font.
     */
    public void setFont(Font font) {
    }

    private void updateEnabled() {
        setEnabled(!element.getDisabled());
    }

    /**
     * Acts only when the displayed state differs from the element: unchecking with consume present
     * checks consume, and any other change copies the element's state. The enabled state is
     * refreshed on every call.
     */
    public void onElementAttrChange(DElement element, DAttr attr) {
        if (this.getState() != this.element.getChecked()) {
            if (this.element.getChecked() == false && consume != null) {
                consume.setState(true);
            } else {
                setState(this.element.getChecked());
            }
        }
        updateEnabled();
    }

    protected void processMouseEvent(MouseEvent evt) {
        evt.consume();
        super.processMouseEvent(evt);
    }

    protected void processKeyEvent(KeyEvent evt) {
        evt.consume();
        super.processKeyEvent(evt);

    }

    public void dispose() {
        Container parent = getParent();
        if (parent != null) parent.remove(this);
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

    /**
     * Returning false lets Tab and similar keys reach the checkbox as key events instead of moving
     * focus.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }

    //
// FOCUS
//
    public boolean isFocusable() {
        return true;
    }

    public boolean isFocusTraversable() {
        return false;
    }

    /**
     * When visible, the checkbox takes the box's background color so that it matches the page
     * behind it; when hidden, a gray outline stands in for it.
     */
    public void draw(Graphics g) {
        if (isVisible()) {
            Color c = box.getBackgroundColor();
            if (c != null) this.setBackground(c);
            return;
        }
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    //
// EVENTS
//
    protected void processEvent(AWTEvent e) {
        if (view.onComponentEvent(this, e)) super.processEvent(e);
    }
}
