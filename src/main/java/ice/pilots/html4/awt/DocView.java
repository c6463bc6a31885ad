package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.TheView;
import ice.storm.ViewportLayoutManager;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import org.w3c.dom.events.EventListener;

/**
 * The AWT pane of a document: a DocPanel that paints it, with a vertical scrollbar at the right
 * and a horizontal one at the bottom. It makes the form controls and turns the AWT events of the
 * panel and the controls into DOM events.
 */
class DocView extends DocPaneXml implements AdjustmentListener {
    /**
     * Milliseconds after a scroll before the components are shown at their new places.
     */
    int repaintTimeout = 100;
    /** null when the pane never shows scrollbars */
    Scrollbar vbar;
    Scrollbar hbar;
    /** How deep validateTree of the pane is nested. */
    int validateTreeNesting;
    PanePanel panePanel;
    /** 0 scrollbars as needed, 1 always, 2 never, as init got it */
    int scrollbarsDegree;

    private DocPanel docPanel;
    /** vertical scrollbar at the left, for right-to-left documents */
    private boolean rtl;
    /**
     * For each form (or the document, for radios outside forms), its radio names and for each
     * the hidden Checkbox of the group, checked to clear the group's shown boxes.
     */
    private Hashtable radioGroups = new Hashtable();

    /**
     * Builds the pane. It runs before bind, so it uses neither pilot nor layout.
     */
    protected void init(int scrollbarsDegree) {
        this.scrollbarsDegree = scrollbarsDegree;
        panePanel = new PanePanel();
        docPanel = new DocPanel(this);
        // Tab and Shift-Tab reach the document as key events.
        docPanel.setFocusTraversalKeysEnabled(false);
        panePanel.add(docPanel);
        if (scrollbarsDegree != 2) {
            vbar = new Scrollbar(Scrollbar.VERTICAL);
            hbar = new Scrollbar(Scrollbar.HORIZONTAL);
            vbar.addAdjustmentListener(this);
            hbar.addAdjustmentListener(this);
            panePanel.add(vbar);
            panePanel.add(hbar);
        }
    }

    protected Component getPaneComponent() {
        return panePanel;
    }

    protected void setPaneBounds(int x, int y, int width, int height) {
        panePanel.setBounds(x, y, width, height);
    }

    /**
     * Lays the document out again, even when the pane keeps its size.
     */
    protected void revalidate() {
        docPanel.invalidate();
        panePanel.validate();
        reqRepaint();
    }

    public int getPaneWidth() {
        return docPanel.getSize().width;
    }

    public int getPaneHeight() {
        return docPanel.getSize().height;
    }

    /**
     * The position last scrolled to; the panel may not have painted it yet.
     */
    public int getScrollX() {
        return docPanel.nsx;
    }

    public int getScrollY() {
        return docPanel.nsy;
    }

    /**
     * Scrolls to x, y, kept within the document, and moves the scrollbars there.
     */
    public void setScrollPosition(int x, int y) {
        int maxX = getDocWidth() - getPaneWidth();
        int maxY = getDocHeight() - getPaneHeight();
        if (x > maxX) x = maxX;
        if (y > maxY) y = maxY;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (vbar != null) {
            hbar.setValue(x);
            vbar.setValue(y);
        }
        docPanel.scroll(x, y);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    /**
     * Only a new position is scrolled to.
     */
    boolean canScroll(int x, int y) {
        return x != docPanel.nsx || y != docPanel.nsy;
    }

    /**
     * Shows the panel's components once repaintTimeout has passed since the scroll; the margin
     * keeps the panel's own check of that time from failing by a millisecond.
     */
    void postShowChildren(final DocPanel p) {
        getPilot().getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                if (!isPilotDisposed()) p.showChildren();
            }
        }, repaintTimeout + 10);
    }

    /**
     * The panel paints itself whenever AWT asks it to.
     */
    boolean doesAutoRepaint() {
        return true;
    }

    /**
     * Puts the vertical scrollbar at the left of a right-to-left document.
     */
    public void updateScrollbars(boolean rtl) {
        if (this.rtl != rtl) {
            this.rtl = rtl;
            panePanel.doLayout();
        }
    }

    public void setCursor(int cursor) {
        docPanel.setCursor(Cursor.getPredefinedCursor(cursor));
    }

    /**
     * A new document shows from its top left corner, painted in full.
     */
    public void reqClear() {
        radioGroups.clear();
        docPanel.nsx = 0;
        docPanel.nsy = 0;
        if (vbar != null) {
            hbar.setValue(0);
            vbar.setValue(0);
        }
        reqRepaint();
    }

    public void reqRepaint() {
        // What changed may lie outside the strip a scroll would paint.
        docPanel.preventOptimisedPaintOnce = true;
        docPanel.repaint();
    }

    /**
     * Makes the control of an INPUT, SELECT or TEXTAREA; a hidden input has none.
     */
    protected ObjectPainter createFormControl(DElement node) {
        if (node instanceof DInputElement) {
            DInputElement input = (DInputElement) node;
            String type = input.getType();
            if (type.equals("text") || type.equals("password")) {
                FormInputText text = new FormInputText(this, node);
                if (type.equals("password")) text.setEchoChar('*');
                return text;
            } else if (type.equals("submit")) {
                return new FormInputButton(this, node, "Submit");
            } else if (type.equals("reset")) {
                return new FormInputButton(this, node, "Reset");
            } else if (type.equals("button")) {
                return new FormInputButton(this, node, "");
            } else if (type.equals("checkbox") || type.equals("radio")) {
                Checkbox consume = null;
                if (type.equals("radio")) consume = radioConsumer(input);
                FormInputCheckbox box = new FormInputCheckbox(this, node, consume);
                if (consume != null) box.setCheckboxGroup(consume.getCheckboxGroup());
                box.setState(input.getChecked());
                return box;
            } else if (type.equals("file")) {
                return new FormInputUpload(this, node);
            }
        } else if (node instanceof DSelectElement) {
            int size = node.getAttributeAsInt("size");
            if (size > 1) return new FormSelectList(this, node, size);
            if (((DSelectElement) node).getMultiple()) return new FormSelectList(this, node, 4);
            return new FormSelectChoice(this, node);
        } else if (node instanceof DTextAreaElement) {
            return new FormTextArea(this, node);
        }
        return null;
    }

    /**
     * Returns the hidden Checkbox of the radio's group: the radios of one form and name. A radio
     * without a name is a group of its own.
     */
    private Checkbox radioConsumer(DInputElement input) {
        String name = input.getNameForServer();
        if (name == null) return new Checkbox(null, false, new CheckboxGroup());
        Object form = input.getDForm();
        if (form == null) form = input.getOwnerDDocument();
        Hashtable names = (Hashtable) radioGroups.get(form);
        if (names == null) {
            names = new Hashtable();
            radioGroups.put(form, names);
        }
        Checkbox consume = (Checkbox) names.get(name);
        if (consume == null) {
            consume = new Checkbox(null, false, new CheckboxGroup());
            names.put(name, consume);
        }
        return consume;
    }

    protected ObjectPainter createScroller() {
        return new Scroller(this);
    }

    protected Container createEmbeddedContainer(EmbeddedObject node, Component comp) {
        EmbeddedPanel panel = new EmbeddedPanel(node);
        panel.add(comp);
        return panel;
    }

    protected Component createFramesDividerComponent() {
        return new Canvas();
    }

    /**
     * Puts the component into the view of the scroller its box lies in, or else into the panel,
     * unless it is there already. A null box stands for the panel.
     */
    protected void checkAwtTree(ObjectBox box, Component c) {
        Container parent = docPanel;
        DNode node = box != null ? box.getDomNode() : null;
        if (node != null) {
            TheView view = getPilot().getView();
            ObjectPainter scroller = view.getNodeScroller(node);
            // A scroller's own box is a scroll box: the one it lies in is above its element.
            if (scroller == c) scroller = view.getNodeScroller(node.getParentDNode());
            if (scroller instanceof Scroller) parent = ((Scroller) scroller).getView();
        }
        if (c.getParent() != parent) parent.add(c);
    }

    protected void onNodeSelectCall(DNode node) {
        ObjectPainter p = getNodePainter(node);
        if (p instanceof TextComponent) ((TextComponent) p).selectAll();
    }

    protected void onNodeFocusEvent(DOMUIEvent domevt, DNode node) {
        ObjectPainter p = getNodePainter(node);
        if (p instanceof Component && !hasFocus((Component) p)) ((Component) p).requestFocus();
    }

    /**
     * A control that loses the document's focus hands the keyboard to the panel.
     */
    protected void onNodeBlurEvent(DOMUIEvent domevt, DNode node) {
        ObjectPainter p = getNodePainter(node);
        if (p instanceof Component && hasFocus((Component) p)) docPanel.requestFocus();
    }

    private static boolean hasFocus(Component c) {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner != null
            && (owner == c || (c instanceof Container && ((Container) c).isAncestorOf(owner)));
    }

    boolean onComponentEvent(Component c, AWTEvent e) {
        return onComponentEvent(c, e, null);
    }

    /**
     * Hands an AWT event of the panel or of a control to the document. The sticker, a control
     * given for the arrow keys it uses itself, gets the DOM event as its default action.
     *
     * @return whether AWT is to go on processing the event
     */
    boolean onComponentEvent(Component c, AWTEvent e, Component sticker) {
        if (isPilotDisposed()) return true;
        EventListener action = sticker instanceof EventListener ? (EventListener) sticker : null;
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                return mouseEvent(c, (MouseEvent) e, 3, action);
            case MouseEvent.MOUSE_RELEASED:
                return mouseEvent(c, (MouseEvent) e, 4, action);
            case MouseEvent.MOUSE_ENTERED:
                return mouseEvent(c, (MouseEvent) e, 5, action);
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_DRAGGED:
                return mouseEvent(c, (MouseEvent) e, 6, action);
            case MouseEvent.MOUSE_EXITED:
                return mouseEvent(c, (MouseEvent) e, 7, action);
            case KeyEvent.KEY_PRESSED:
            case KeyEvent.KEY_RELEASED:
            case KeyEvent.KEY_TYPED:
                return processAwtKeyEvent(c, (KeyEvent) e, action);
            case FocusEvent.FOCUS_GAINED:
                if (c == docPanel) notifyFocusGain();
                break;
            case FocusEvent.FOCUS_LOST:
                if (c == docPanel) notifyFocusLost();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The position goes to the document in panel coordinates, with the scroll offset the panel
     * is painted with.
     */
    private boolean mouseEvent(Component c, MouseEvent e, int id, EventListener action) {
        int x = e.getX();
        int y = e.getY();
        for (Component p = c; p != docPanel && p != null; p = p.getParent()) {
            x += p.getX();
            y += p.getY();
        }
        DOMUIEvent domevt = createDomUIEvent(id);
        domevt.setPosX(x);
        domevt.setPosY(y);
        domevt.setScrollX(docPanel.sx);
        domevt.setScrollY(docPanel.sy);
        return uiEvent(domevt, e, action);
    }

    /**
     * The outer pane: the panel and the scrollbars that are shown, the corner between them left
     * empty.
     */
    class PanePanel extends Panel {
        PanePanel() {
            setLayout(null);
        }

        public void doLayout() {
            Dimension d = getSize();
            int vw = vbar != null && vbar.isVisible() ? vbar.getPreferredSize().width : 0;
            int hh = hbar != null && hbar.isVisible() ? hbar.getPreferredSize().height : 0;
            int x = rtl ? vw : 0;
            // A pane smaller than the bars leaves the panel no room; it takes no negative size.
            int w = Math.max(0, d.width - vw);
            int h = Math.max(0, d.height - hh);
            docPanel.setBounds(x, 0, w, h);
            if (vw > 0) vbar.setBounds(rtl ? 0 : d.width - vw, 0, vw, h);
            if (hh > 0) hbar.setBounds(x, d.height - hh, w, hh);
        }

        /**
         * The panel lays out again inside this when a scrollbar shows or hides; it hides none
         * while nested so.
         */
        protected void validateTree() {
            validateTreeNesting++;
            try {
                super.validateTree();
            } finally {
                validateTreeNesting--;
            }
        }
    }

    /**
     * Holds the component of an embedded viewport's pilot at the viewport's box.
     */
    private static class EmbeddedPanel extends Panel implements Movable {
        private EmbeddedObject viewport;

        EmbeddedPanel(EmbeddedObject viewport) {
            this.viewport = viewport;
            setLayout(new ViewportLayoutManager(viewport));
        }

        public ObjectBox getBox() {
            return viewport.getBox();
        }

        public void syncDom(int x, int y, boolean visible) {
            setLocation(x, y);
            if (!isValid()) validate();
            setVisible(visible);
        }
    }
}
