/*
 * Displays a document view inside an AWT panel: doLayout sizes the document and its scrollbars,
 * paint renders it into an off-screen image and copies the needed rectangle to the screen, and
 * embedded components are placed over it. Scrolling takes two steps: scroll records a pending
 * offset in nsx/nsy and hides the children, then paint or doLayout makes it current in sx/sy and
 * showChildren repositions the children. Mouse drags either pan the document with the scroll
 * button or extend a text selection with the select button. While the pointer stays past the top
 * or bottom edge, ScrollTimer keeps the selection auto-scrolling.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;
import ice.util.JVMCapabilities;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

/**
 * Panel that paints the document through an off-screen buffer and hosts the
 * components of the document.
 */
class DocPanel extends Panel {
    /**
     * Supplies layout, painting, scrollbars, selection and event filtering; the panel itself only
     * keeps offsets and mouse state.
     */
    private DocView view;
    /**
     * Current scroll offset in document pixels; the document point (sx, sy) is drawn at the
     * panel's top-left corner.
     */
    int sx = 0;
    int sy = 0;
    /**
     * Pending scroll offset, set by scroll or clamped by doLayout; paint copies it into sx/sy, and
     * the difference is the delta used for the pixel-shift repaint.
     */
    int nsx = 0;
    int nsy = 0;
    /* buffer may be null */
    private Image buffer = null;
    boolean reflow_req = false;


    private boolean laidOut = false;
    /**
     * True while the children are hidden during a scroll; hideChildren and showChildren each act
     * only when it holds the opposite value, and callers set it to true to force a reposition.
     */
    private boolean childrenHidden = false;

    private int scrollHeight; // scroll step in pixels while dragging a selection past the edge
    private int scrollTimeout; // minimum time in ms between two selection scroll steps

    /**
     * verifyScrollTime compares it with a timer's snapshot to tell whether the pointer has moved
     * since the timer was queued.
     */
    private int lastDragY; // last y coordinate in last drag request
    /**
     * Pointer position of the previous scroll-button drag event, or -1 when no pan is in progress;
     * release and exit reset it.
     */
    private int pressX = -1;
    private int pressY = -1;
    /**
     * Panel coordinates of the selection anchor, or -1 before the first select drag;
     * scrollSelection shifts the y value as the document scrolls under it.
     */
    private int selectStartX = -1;
    private int selectStartY = -1;
    /**
     * Button codes as read by isButtonPressed: 0 is the left button, 1 the right button, and a
     * negative value disables the action.
     */
    private int selectButton = 0;
    private int scrollButton = 1;
    private boolean reclaimFocus = false;
    /**
     * Time of the last scroll step; showChildren waits repaintTimeout after it, and selection
     * auto-scroll waits scrollTimeout.
     */
    private long lastScrollTime = 0;

    /**
     * Cleared before each paint and set when showChildren completes a reposition; paint calls
     * showChildren when the flag is still false after painting.
     */
    private boolean docContainsFixedBoxes;

    /**
     * A flag that prevents the next (and only the next) paint from being optimised and
     * repainted only using the scroll delta.
     */
    boolean preventOptimisedPaintOnce = false;

    /**
     * Layout is null because each child is placed directly at its box position by syncDom; the
     * drag values default to 14 pixels and 100 ms when the properties are unset.
     */
    DocPanel(DocView v) {
        view = v;
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        setLayout(null);
        scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", 14);
        scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 100);
        reclaimFocus = Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");
        selectButton = ComponentFactory.parseButton(Defs.sysProperty("ice.pilots.html4.selectButton"),
                selectButton);
        scrollButton = ComponentFactory.parseButton(Defs.sysProperty("ice.pilots.html4.scrollButton"),
                scrollButton);
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Adds a child hidden, so it appears only once showChildren has placed it. For text inputs on
     * newer runtimes, enableInputMethods is looked up by reflection, switched off for the add and
     * back on after; if the lookup or a call throws, the trace is printed and the component is not
     * added.
     */
    public Component add(Component comp) {
        comp.setVisible(false);
        if (JVMCapabilities.getMajorVersion() == 1 && JVMCapabilities.getMinorVersion() == 1) {
            super.add(comp);
        } else if ((comp instanceof FormInputText) || (comp instanceof FormTextArea)) {
            try {
                Method mthd = comp.getClass().getMethod("enableInputMethods", new Class[]{boolean.class});
                mthd.invoke(comp, new Object[]{Boolean.FALSE});
                super.add(comp);
                mthd.invoke(comp, new Object[]{Boolean.TRUE});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.add(comp);
        }
        return comp;
    }

    /**
     * Releases the off-screen image together with the peer; paint creates a new one on demand.
     */
    public void removeNotify() {
        if (buffer != null) {
            buffer.flush();
            buffer = null;
        }
        super.removeNotify();
    }


    /**
     * Hides every visible child once per scroll, under the tree lock; an index that runs past the
     * children ends the loop early.
     */
    private void hideChildren() {
        synchronized (getTreeLock()) {
            if (childrenHidden) return;
            childrenHidden = true;

            int n = getComponentCount();

            try {
                for (int i = 0; i < n; i++) {
                    Component c = getComponent(i);
                    if (c.isVisible()) c.setVisible(false);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                return;
            }
        }
    }

    /**
     * Moves each Movable child to its box's absolute position minus the scroll offset and sets its
     * visibility from the box; for a box at (40, 500) with sx 0 and sy 300 the child lands at (40,
     * 200). Children without a box are skipped.
     */
    void showChildren() {
        // Children are not updated again if a scroll happened less than repaintTimeout ago
        if ((System.currentTimeMillis() - lastScrollTime) < view.repaintTimeout) return;

        synchronized (getTreeLock()) {
            if (!childrenHidden) return;
            childrenHidden = false;
            int n = getComponentCount();
            try {
                for (int i = 0; i < n; i++) {
                    Component c = getComponent(i);
                    if (c instanceof Movable) {
                        Movable painter = (Movable) c;
                        ObjectBox box = painter.getBox();
                        if (box == null) continue;
                        Point pt = new Point(0, 0);
                        box.findAbsolutePosition(pt);
                        painter.syncDom(pt.x - sx, pt.y - sy, box.checkIfVisible());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                return;
            }
        }
        // With reclaimFocus set, focus goes to whatever the focus manager chooses, or to this
        // panel if the manager declines.
        if (reclaimFocus)
            if (!view.getPilot().getView().getFocusManager().requestFocus())
                requestFocus();
        docContainsFixedBoxes = true;
    }

    /**
     * Lays out the document at the panel size, fits both scrollbars to it, and then applies the
     * pending offset.
     */
    public void doLayout() {
        if (view.isPilotDisposed()) return;

        Dimension dim = getSize();
        int w = dim.width;
        int h = dim.height;

        // A buffer of the old size is dropped so that paint recreates it at the new size.
        if (buffer != null) {
            if (buffer.getWidth(null) != w || buffer.getHeight(null) != h) {
                buffer.flush();
                buffer = null;
            }
        }

        // A failing document layout is only logged; scrollbar fitting continues with whatever
        // sizes the view reports.
        try {
            view.docLayout(w, h);
        } catch (Exception ex) {
            if (Debug.ex) Debug.ex(ex);
            if (Debug.trace) Debug.trace("Layout exception: " + ex);
        }

        Scrollbar vbar = view.vbar;
        Scrollbar hbar = view.hbar;
        if (vbar != null && isVisible()) {
            int pos = vbar.getValue();
            int max = view.getDocHeight();
            int vis = h;
            if (vis > max) vis = max; // visibleAmount must not exceed max

            // Clamps the position so the view never runs past the end: with max 1000, height 400
            // and position 800 the position becomes 600, and both the current and the pending
            // offset jump there at once.
            if (pos + vis > max) {
                pos = max - vis;
                nsy = pos;
                sy = pos;
            }
            vbar.setValues(pos, vis, 0, max);
            vbar.setBlockIncrement(vis);
            vbar.setUnitIncrement(20);
            int hpos = hbar.getValue();
            int hmax = view.getDocWidth();
            int hvis = w;
            if (hvis > hmax) hvis = hmax; // visibleAmount must not exceed max
            if (hpos + hvis > hmax) {
                hpos = hmax - hvis;
                nsx = hpos;
                sx = hpos;
            }
            hbar.setValues(hpos, hvis, 0, hmax);
            hbar.setBlockIncrement(hvis);
            hbar.setUnitIncrement(20);

            boolean redo = false;
            // Hiding is skipped while validateTreeNesting is above 1, and for bars shown always
            // (degree 1); showing is not.
            if (max <= vis) { // show or hide?
                if (vbar.isVisible() && view.validateTreeNesting <= 1 && view.scrollbarsDegree != 1) {
                    vbar.setVisible(false);
                    redo = true;
                }
            } else if (!vbar.isVisible()) {
                vbar.setVisible(true);
                redo = true;
            }

            if (hmax <= hvis) { // show or hide?
                if (hbar.isVisible() && view.validateTreeNesting <= 1 && view.scrollbarsDegree != 1) {
                    hbar.setVisible(false);
                    redo = true;
                }
            } else if (!hbar.isVisible()) {
                hbar.setVisible(true);
                redo = true;
            }

            if (redo) { // scrollbar visibility changed, validate the pane again
                // Returns before docPostLayout so that the layout is redone with the new scrollbar
                // visibility.
                view.panePanel.validateTree();
                return;
            }
        }

        view.docPostLayout();

        // Apply the pending scroll position and reposition the children
        sx = nsx;
        sy = nsy;
        // Forcing childrenHidden true and clearing lastScrollTime lets showChildren pass both of
        // its early returns and reposition every child.
        childrenHidden = true;
        lastScrollTime = 0;
        showChildren();
    }

    /**
     * Only records the target offset; the visible change happens in the next paint. Children are
     * hidden so they do not sit at stale positions meanwhile, and postShowChildren brings them
     * back after the timestamp has aged.
     */
    void scroll(int nx, int ny) {
        if (!view.canScroll(nx, ny)) return;
        nsx = nx;
        nsy = ny;
        hideChildren();
        repaint();
        lastScrollTime = System.currentTimeMillis();
        view.postShowChildren(this);
    }

    public void setBounds(int x, int y, int w, int h) {
        // Negative sizes are logged and clamped to zero before reaching AWT.
        if (w < 0 || h < 0) {
            if (Debug.trace) Debug.trace("Error: negative dimension: w=" + w + " h=" + h);
            if (w < 0) w = 0;
            if (h < 0) h = 0;
        }
        super.setBounds(x, y, w, h);
    }

    /**
     * Paints through the off-screen buffer without clearing first.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Renders into the off-screen buffer and copies the clip rectangle to the screen; when only
     * the scroll offset changed, it first shifts the on-screen pixels and narrows the work to the
     * newly exposed strip.
     */
    public void paint(Graphics pg) {
        if (view.isPilotDisposed()) return;
        if (!view.doesAutoRepaint()) return;
        if (pg == null) return;

        Rectangle clip = pg.getClipBounds();
        Dimension dim = getSize();
        if (clip != null) {
            // Check for odd or obsolete clip
            if (clip.x >= dim.width) return;
            if (clip.y >= dim.height) return;
            if (clip.x + clip.width < 0) return;
            if (clip.y + clip.height < 0) return;
        }

        int w = dim.width;
        int h = dim.height;

        // The buffer is created lazily at the current size; doLayout and removeNotify drop it when
        // it no longer fits.
        if (buffer == null) {
            try {
                buffer = createImage(w, h);
            } catch (Exception ex) {
                return;
            }
        }

        Graphics g = buffer.getGraphics();
        // Without graphics the buffer is discarded, so the next paint tries again.
        if (g == null) {
            if (buffer != null) {
                buffer.flush();
            }
            buffer = null;
            return;
        }

        // The pixel shift is used only when nothing is pinned to the viewport, the shift is not
        // vetoed for this paint, and at most one axis changed, since each branch below shifts
        // along a single axis.
        if ((preventOptimisedPaintOnce == false) && view.docContainsFixedBoxes() == false && (
                nsx == sx || nsy == sy)) {
            // A partial clip skips the shift, and the clip is painted at the unchanged offset.
            if (clip == null || (clip.width == dim.width && clip.height == dim.height)) {
                // Move the visible pixels by the scroll delta and repaint only the exposed strip
                if (nsy < sy) {
                    if (sy - nsy < h) {
                        pg.copyArea(0, 0, w, h - (sy - nsy), 0, sy - nsy);
                        pg.setClip(0, 0, w, sy - nsy);
                    }
                } else if (nsy > sy) {
                    // Scrolling down by 30 in a 400-pixel panel moves rows 30 to 399 up to rows 0
                    // to 369, and only rows 370 to 399 are repainted; a delta of the full height
                    // or more copies nothing and keeps the full clip.
                    if (nsy - sy < h) {
                        pg.copyArea(0, nsy - sy, w, h - (nsy - sy), 0, sy - nsy);
                        pg.setClip(0, h - (nsy - sy), w, nsy - sy);
                    }
                } else if (nsx < sx) {
                    if (sx - nsx < w) {
                        pg.copyArea(0, 0, w - (sx - nsx), h, sx - nsx, 0);
                        pg.setClip(0, 0, sx - nsx, h);
                    }
                } else if (nsx > sx) {
                    if (nsx - sx < w) {
                        pg.copyArea(nsx - sx, 0, w - (nsx - sx), h, sx - nsx, 0);
                        pg.setClip(w - (nsx - sx), 0, nsx - sx, h);
                    }
                }

                // The clip now covers only the exposed strip, and the offset becomes current for
                // paintDoc.
                clip = pg.getClipBounds();
                sy = nsy;
                sx = nsx;
            }
        } else {
            sy = nsy;
            sx = nsx;
        }

        if (clip == null) {
            pg.setClip(0, 0, w, h);
            clip = pg.getClipBounds();
        }
        // Buffer and screen share the same clip, so the buffer is redrawn only where it will be
        // copied.
        g.setClip(clip);

        docContainsFixedBoxes = false;
        paintDoc(g, clip);
        // Repositions the children unless showChildren already completed since the flag was
        // cleared; setting childrenHidden makes that call do the work.
        if (!docContainsFixedBoxes) {
            childrenHidden = true;
            showChildren();
        }
        g.dispose();
        // Only the clip rectangle is copied, at the same coordinates on both sides.
        if (buffer != null)
            pg.drawImage(buffer, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, clip.x,
                    clip.y, clip.x + clip.width, clip.y + clip.height, null);

        // The veto applies to this one paint only.
        preventOptimisedPaintOnce = false;
    }

    /**
     * Paints the scrolled content in document coordinates, then the fixed content in panel
     * coordinates. The clip is shifted into document space: a panel clip at y 370 with sy 130
     * covers document rows from 500.
     */
    private void paintDoc(Graphics g, Rectangle clip) {
        g.translate(-sx, -sy);
        g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
        view.docPaint(g);
        g.translate(sx, sy);


        view.docPaintFixed(g);
    }

    /**
     * Button 0 also matches an event with no modifiers at all; codes other than 0 and 1 never
     * match.
     */
    private boolean isButtonPressed(int button, InputEvent e) {
        if (button < 0) return false;
        int mod = e.getModifiers();

        if (button == 0 && ((mod == 0) || ((mod & InputEvent.BUTTON1_MASK) != 0))) return true;
        if (button == 1 && ((mod & InputEvent.BUTTON3_MASK) != 0)) return true;

        return false;
    }

    /**
     * The scroll button pans along the dominant axis, opposite to the pointer's movement since the
     * last event: dragging from (100, 100) to (90, 60) gives dx 10 and dy 40, so only dy is kept
     * and the view scrolls down 40. The first drag event only records the point. With the select
     * button, the first drag sets the anchor and later ones extend the selection. The scroll
     * button is checked first, so it wins when both match.
     */
    private void handleDrag(MouseEvent e) {
        lastDragY = e.getY();

        if (isButtonPressed(scrollButton, e)) {
            if (pressX >= 0) {
                int dx = pressX - e.getX();
                int dy = pressY - e.getY();

                if (Math.abs(dx) > Math.abs(dy)) dy = 0;
                else dx = 0;
                view.setScrollPosition(sx + dx, sy + dy);
            }
            pressX = e.getX();
            pressY = e.getY();
        } else if (isButtonPressed(selectButton, e)) {
            if (selectStartX >= 0) {

                int dy = 0;
                // Steps scrollHeight pixels only while the pointer is below or above the panel;
                // inside it, dy stays 0 and no auto-scroll is queued.
                if (e.getY() > getSize().height) dy = scrollHeight;
                else if (e.getY() < 0) dy = -scrollHeight;
                scrollSelection(dy, e.getX(), e.getY());

            } else {
                selectStartX = e.getX();
                selectStartY = e.getY();
            }
        }
    }

    /**
     * Scrolls at most one step per scrollTimeout and moves the anchor up by the same amount so it
     * stays on the same document point: with scrollHeight 14, an anchor at y 50 becomes 36. A
     * ScrollTimer is queued after each attempt so scrolling continues while the pointer rests past
     * the edge.
     */
    private void scrollSelection(int dy, int selX, int dragY) {
        if (dy != 0) {
            long t = System.currentTimeMillis();
            if ((t - lastScrollTime) > scrollTimeout) { // Don't scroll too fast
                view.setScrollPosition(sx, sy + dy);
                lastScrollTime = t;
                selectStartY -= dy;
            }
            // check whether stopped
            ScrollTimer timer = new ScrollTimer(this, selX, dragY, dy);
            view.getPilot().getStorm().runOnEventThreadLater(timer, scrollTimeout + 10);

        }
        view.docSetSelection(selectStartX, selectStartY, selX, dragY + dy);
    }

    /**
     * Continues the auto-scroll only while a selection drag is active and no drag event has
     * arrived since the timer was queued; a new drag starts its own timer chain, and a release
     * ends them all by resetting the anchor.
     */
    void verifyScrollTime(ScrollTimer st) {
        if (selectStartX == -1) return;
        if (st.dragY != lastDragY) return;

        scrollSelection(st.dy, st.selX, st.dragY);
    }

    /**
     * A press with the select button drops the old selection; the anchor is set by the first drag,
     * not by the press.
     */
    private void handlePress(MouseEvent e) {
        requestFocus();

        if (isButtonPressed(selectButton, e)) {
            view.docClearSelection();
        }
    }

    private void handleRelease(MouseEvent e) {
        pressX = -1;
        selectStartX = -1;
    }

    /**
     * Leaving the panel ends a pan but keeps the selection anchor, so a selection drag can
     * continue past the edge.
     */
    private void handleExit(MouseEvent e) {
        pressX = -1;
    }

    /**
     * The view may swallow an event; otherwise normal AWT dispatch runs before the panel's own
     * mouse handling.
     */
    protected void processEvent(AWTEvent e) {
        if (!view.onComponentEvent(this, e)) return;
        super.processEvent(e);
        switch (e.getID()) {
            case MouseEvent.MOUSE_DRAGGED:
                handleDrag((MouseEvent) e);
                break;
            case MouseEvent.MOUSE_PRESSED:
                handlePress((MouseEvent) e);
                break;
            case MouseEvent.MOUSE_RELEASED:
                handleRelease((MouseEvent) e);
                break;
            case MouseEvent.MOUSE_EXITED:
                handleExit((MouseEvent) e);
                break;
        }
    }

    /**
     * Snapshot of a selection drag past an edge, replayed on the event thread through
     * verifyScrollTime.
     */
    private static class ScrollTimer implements Runnable {
        final DocPanel owner;
        final int dragY;
        final int dy;
        final int selX;

        ScrollTimer(DocPanel owner, int selX, int dragY, int dy) {
            this.owner = owner;
            this.dragY = dragY;
            this.dy = dy;
            this.selX = selX;
        }

        public void run() {
            owner.verifyScrollTime(this);
        }
    } // end class
}
