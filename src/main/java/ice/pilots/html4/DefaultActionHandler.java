/*
 * Carries out the built-in behavior for DOM events after page handlers have run. Mouse events
 * follow links, click inputs and move focus, while key events move focus with Tab and direction
 * keys, trigger actions and form submission, scroll, copy the selection and zoom. handleEvent
 * skips events already marked done, runs any attached action listener, records the Ctrl state and
 * then dispatches on the event's typeId to a private handler. The constructor picks the focus
 * manager and scroll handler from system properties and registers the focus manager with the
 * layout. An optional FocusExitHandler is asked when Tab or direction navigation runs out of
 * targets, and handled events are marked with preventDefault.
 */
package ice.pilots.html4;

import ice.storm.DocPane;
import ice.util.Defs;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Handles the default action for DOM events. Nothing is done for an event
 * whose default action has already been done.
 */

class DefaultActionHandler implements DefaultEventHandler {

    /** Constant indicating focus forward KeyEvent. */
    final static int KEY_TAB = 9;

    /** Constant indicating focus backward KeyEvent. */
    final static int KEY_SHIFTTAB = 411;

    /** Constant indicating help KeyEvent. */
    final static int KEY_HELP = 112;

    /** Constant indicating action KeyEvent. */
    final static int KEY_ACTION = 32; // ascii space

    /** Constant indicating submit KeyEvent. */
    final static int KEY_SUBMIT = 10; // ascii line feed

    /** Constant indicating submit KeyEvent. */
    final static int KEY_SUBMIT2 = 13; // ascii carriage return

    /** Constant indicating up KeyEvent. */
    final static int KEY_UP = 38;

    /** Constant indicating down KeyEvent. */
    final static int KEY_DOWN = 40;

    /** Constant indicating left KeyEvent. */
    final static int KEY_LEFT = 37;

    /** Constant indicating right KeyEvent. */
    final static int KEY_RIGHT = 39;

    /** Constant indicating page down KeyEvent. */
    final static int KEY_PGDOWN = 34;

    /** Constant indicating page up KeyEvent. */
    final static int KEY_PGUP = 33;

    /** Constant indicating end KeyEvent. */
    final static int KEY_END = 35;

    /** Constant indicating home KeyEvent. */
    final static int KEY_HOME = 36;

    /**
     * pilot supplies the layout, document, view and pane; focusManager and scrollHandler are
     * created once in the constructor and used by every key path.
     */
    ThePilot pilot;
    FocusManager focusManager;
    /**
     * Optional: while null, Tab past the last focusable box and direction keys nothing else
     * handled are never offered to an outside handler.
     */
    FocusExitHandler focusExitHandler = null;
    ScrollHandler scrollHandler;
    /**
     * Updated from every UI event in handleEvent before dispatch, so scrollOnly() reflects the
     * Ctrl state of the event in hand; while true, direction keys bypass the focus manager and go
     * to scrolling.
     */
    private boolean ctrlDown = false;
    /**
     * Never changed in this class, so focusOnly() returns false unless a subclass overrides it.
     */
    private boolean focusOnlyMode = false;

    DefaultActionHandler(ThePilot pilot) {
        this.pilot = pilot;
        CSSLayout layout = pilot.getCSSLayout();

        // Only the value "true", in any case, selects the direction-based focus manager; a missing
        // or other value gives the plain FocusManager.
        String directionFocus = Defs.sysProperty("ice.browser.directionFocus");
        if (directionFocus !=null && directionFocus.equalsIgnoreCase("true")) {
            focusManager = new DirectionFocusManager(pilot.getDDocument(), layout, pilot);
        } else {
            focusManager = new FocusManager(pilot.getDDocument(), layout, pilot);
        }
        // The layout gets the same focus manager instance this handler drives, so focus changes
        // made here are seen by the layout.
        layout.setFocusManager(focusManager);

        // Only "smooth", in any case, selects SmoothScrollHandler.
        String scroll = Defs.sysProperty("ice.browser.scroll");
        if (scroll != null && scroll.equalsIgnoreCase("smooth")) {
            scrollHandler = new SmoothScrollHandler(pilot);
        } else {
            scrollHandler = new ScrollHandler(pilot);
        }

    }

    /**
     * A null or empty selection leaves the clipboard untouched; the StringSelection is passed both
     * as contents and as owner.
     */
    private void copySelection() {
        String t = pilot.getSelectedText();
        if (t != null && t.length() > 0) {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection sel = new StringSelection(t);
            cb.setContents(sel, sel);
        }
    }

    /**
     * These predicates are protected so a subclass can remap keys; keyPressed tests them in the
     * order tab, action, submit, direction, and the first match wins.
     */
    protected boolean isTabKey(long key) {
        return key == KEY_TAB;
    }

    protected boolean isActionKey(long key) {
        return key == KEY_ACTION;
    }

    protected boolean isFormSubmitKey(long key) {
        return (key == KEY_SUBMIT || key == KEY_SUBMIT2);
    }

    protected boolean isDirectionKey(long key) {
        return (key == KEY_UP || key == KEY_DOWN || key == KEY_LEFT || key == KEY_RIGHT);
    }

    protected boolean scrollOnly() {
        return ctrlDown;
    }

    protected boolean focusOnly() {
        return focusOnlyMode;
    }

    /**
     * Zoom changes by an additive step with no clamping here; with the ±16 steps used in
     * keyPressed, a zoom of 100 becomes 116 on numpad add.
     */
    private void zoomBy(int delta) {
        CSSLayout layout = pilot.getCSSLayout();
        layout.setLayoutZoom(layout.getLayoutZoom() + delta);
    }

    public void handleEvent(Event evt) {
        DOMEvent domevt = (DOMEvent)evt;
        // An event already done returns at once, so neither the attached action nor the built-in
        // behavior runs twice.
        if (domevt.isDefaultDone())
            return;

        // The attached action, set by DocPaneXml.uiEvent, runs before the built-in behavior and
        // can suppress it by marking the event done.
        EventListener action = domevt.getAction();
        if (action != null) {
            action.handleEvent(domevt);
            if (domevt.isDefaultDone())
                return;
        }

        if (domevt instanceof DOMUIEvent) {
            // Only UI events update ctrlDown; any other event leaves the last value in place.
            ctrlDown = ((DOMUIEvent)domevt).getCtrlKey();
        }

        // Key ids 8, 9 and 10 are the typed, pressed and released ids produced by
        // DocPaneXml.processAwtKeyEvent; unlisted ids are ignored, and each listed id is cast to
        // DOMUIEvent, so it must be created as a UI event.
        switch (domevt.typeId) {
            case 1:
                mouseClicked((DOMUIEvent)domevt);
                break;
            case 3:
                mousePressed((DOMUIEvent)domevt);
                break;
            case 4:
                mouseReleased((DOMUIEvent)domevt);
                break;
            case 5:
                mouseEntered((DOMUIEvent)domevt);
                break;
            case 6:
                mouseMoved((DOMUIEvent)domevt);
                break;
            case 7:
                mouseExited((DOMUIEvent)domevt);
                break;
            case 8:
                keyTyped((DOMUIEvent)domevt);
                break;
            case 9:
                keyPressed((DOMUIEvent)domevt);
                break;
            case 10:
                keyReleased((DOMUIEvent)domevt);
                break;
            case 21:
                scrollIntoView((DOMUIEvent)domevt);
                break;
            case 22:
                unhandledEvent((DOMUIEvent)domevt);
                break;
            default:
                break;
        }

    }

    // last tab key code handled, plus one if shift was held
    private long lastTabKey = -1;

    private void mouseMoved(DOMUIEvent domevt) {
        activateTarget(domevt);
    }

    private void mouseEntered(DOMUIEvent domevt) {
        activateTarget(domevt);
    }

    private void mouseExited(DOMUIEvent domevt) {
        activateTarget(domevt);
    }

    /**
     * Focus goes to the nearest focusable element at or above the press target, starting from
     * findEnclosingNode's result when there is one and from the target itself otherwise.
     */
    private void mousePressed(DOMUIEvent domevt) {
        DNode node = (DNode)domevt.getTarget();
        DNode focusNode = findEnclosingNode(node);
        if (focusNode == null)
            focusNode = node;

        while (focusNode != null) {
            if (focusNode instanceof DElement
                    && ((DElement)focusNode).isFocusable())
            {
                break;
            } else {
                // The walk follows the event chain rather than plain DOM parents, matching the
                // path events travel.
                focusNode = DDocument.getEventChainParent(focusNode, domevt);
            }
        }
        // When no focusable node is found, focusNode is null here and the focus is cleared.
        focusManager.setFocusedBox(focusNode);
    }

    // Returns the nearest ancestor (or the node itself) with name id 15,
    // stopping the search at a node with name id 13.
    private DNode findEnclosingNode(DNode node) {
        // Running off the top of the tree, where the parent is null, also yields null.
        while (node != null) {
            if (node.getNameId() == 13) {
                break;
            } else if (node.getNameId() == 15) {
                return node;
            }
            node = (DNode)node.getParentNode();
        }
        return null;
    }

    private void mouseReleased(DOMUIEvent domevt) {

    }

    private void mouseClicked(DOMUIEvent domevt) {
        activateTarget(domevt);
    }

    private void keyPressed(DOMUIEvent domevt) {

        // A page handler that cancelled the event turns off every built-in key behavior below.
        if (domevt.isDefaultCancelled())
            return;

        long keyCode = domevt.getKeyCode();

        if (isTabKey(keyCode)) {
            // lastTabKey holds the key code plus one for Shift, so Tab records 9 and Shift+Tab
            // records 10. If the same combination arrives twice in a row while nothing is focused,
            // the second press returns without moving focus or preventing the default, and the
            // record resets to -1 so a third press cycles again.
            if (lastTabKey == keyCode + ((domevt.getShiftKey())?1:0)
                     && (focusManager.getFocusedElement() == null)) {
                lastTabKey = -1;
                return;
            } else {
                lastTabKey = keyCode + ((domevt.getShiftKey())?1:0);
            }

            // Give focusManager opportunity to focus next box
            int tabResult;
            if (domevt.getShiftKey()) {
                tabResult = focusManager.previousFocus();
            } else {
                tabResult = focusManager.nextFocus();
            }

            // Notify the focus exit handler if set
            boolean docontinue = false;
            if (focusExitHandler != null) {
                // A tabResult of -1 is the only case where the exit handler is asked, with
                // KEY_SHIFTTAB or KEY_TAB depending on Shift.
                if (tabResult == -1) {
                    if (domevt.getShiftKey()) {
                        docontinue = focusExitHandler.focusExit(KEY_SHIFTTAB);
                    } else  {
                        docontinue = focusExitHandler.focusExit(KEY_TAB);
                    }
                }
            }

            // If the exit handler accepts, focus is cleared; otherwise tabResult is applied, even
            // when it is -1. Both branches consume the Tab press.
            if (docontinue) {
                focusManager.setFocusedBox(null);
                domevt.preventDefault();
            } else {
                focusManager.setFocusedBox(tabResult);
                domevt.preventDefault();
            }
            return;
        }

        // Space clicks the focused element, except for name ids 71 and 82 and for name id 47 whose
        // type is null, text or password, so a space typed into those fields is left alone.
        if (isActionKey(keyCode)) {
             // Only do Action if current target is a suitable node
            DNode node = focusManager.getFocusedElement();
            if (node == null)
                return;

            int tag = node.getNameId();
            if (tag == 71)
                return;
            if (tag == 82)
                return;
            if (tag == 47) {
                String type = ((DInputElement)node).getType();
                if (type == null)
                    return;
                if (type.equalsIgnoreCase("text") ||
                        type.equalsIgnoreCase("password"))
                    return;
            }

            doAction(node);
            domevt.preventDefault();
            return;
        }

        // In a text or password input, Enter asks the owning form to submit and consumes the key
        // only when that returns true. Button, submit, image and reset inputs and href elements
        // are clicked through doAction, and any other focused node returns without preventing the
        // default.
        if (isFormSubmitKey(keyCode)) {
             // Only do form submit if current target is a suitable node
            DNode node = focusManager.getFocusedElement();
            if (node == null)
                return;
            if (node instanceof DInputElement) {
                DInputElement input = (DInputElement)node;
                   String type = input.getType();
                if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
                    DFormElement form = input.getDForm();
                    if (form != null && form.submitUsingSubmitkey()) {
                        domevt.preventDefault();
                    }
                } else if (type.equalsIgnoreCase("button") || type.equalsIgnoreCase("submit")
                        || type.equalsIgnoreCase("image") || type.equalsIgnoreCase("reset")) {
                    doAction(node);
                    domevt.preventDefault();
                }
            } else if (node instanceof DHrefElement) {
                doAction(node);
                domevt.preventDefault();
            }
            return;
        }

        if (isDirectionKey(keyCode)) {
            // The key is consumed only when some stage of doDirectionKey reports it handled.
            if (doDirectionKey((int)keyCode))
                domevt.preventDefault();
            return;
        }

        // If there is a control we don't want to do stuff
        if (domevt.getObjectPainter() != null) {
            return;
        }

        // Page up/down, home and end go to scrollKey first and are consumed when scrolling handled
        // them; otherwise they fall into the switch, where they reach the default branch and
        // nothing happens.
        if (!scrollKey((int)keyCode)) {
            switch((int)keyCode) {
                case 45:
                case 67:  // C
                case 88:  // X
                case 155: // insert
                    // Copy only happens with Ctrl held; a plain C, X or insert press passes
                    // through.
                    if (domevt.getCtrlKey()) {
                        copySelection();
                        domevt.preventDefault();
                    }
                    break;
                // The numpad zoom keys act without any modifier check.
                case 107: // numpad add
                    zoomBy(16);
                    domevt.preventDefault();
                    break;
                case 109: // numpad subtract
                    zoomBy(-16);
                    domevt.preventDefault();
                    break;
                default:
                    break;
            }
        } else {
            domevt.preventDefault();
        }
    }

    /**
     * Handles a direction key. The focus manager is asked first for the
     * current frame (localDFM), then scrolling is tried, then the focus exit
     * handler, and finally the focus manager for the whole document
     * (globalDFM).
     */
    protected boolean doDirectionKey(int keyCode) {
        // Give focus manager opportunity to handle the direction key
        if (!scrollOnly() && focusManager.localDFM(keyCode)) {
            return true;
        // try doing normal scrolling
        } else if (!focusOnly() && scrollHandler.scrollRequest(keyCode)){
            return true;
        // try giving the FocusExitHandler an opportunity
        } else if (focusExitHandler != null) {
            // The exit handler's answer is returned as is, so when it declines, globalDFM below is
            // never tried; globalDFM is reached only when no exit handler is set.
            boolean docontinue = focusExitHandler.focusExit(keyCode);
            if (docontinue) {
                focusManager.setFocusedBox(null);
            }
            return docontinue;
        } else if (!scrollOnly() && focusManager.globalDFM(keyCode)) {
                // try if global focusmanager handles the direction key
                return true;
        } else {
            return false;
        }
    }

    private void keyReleased(DOMUIEvent event) {

    }

    // Alt + character is handled as an access key
    private void keyTyped(DOMUIEvent domevt) {
        if (domevt.isDefaultCancelled()) {
            return;
        } else
        if (domevt.getAltKey()) {
            long keyCode = domevt.getCharCode();

            // a lower case letter is taken as its upper case
            if (!domevt.getShiftKey() &&
                    keyCode >= 97 &&
                    keyCode <= 122) {
                // For example 97 ('a') becomes 65 ('A'); other codes, or with Shift held, pass
                // unchanged.
                keyCode -= 32;
            }
            // The event is consumed only when the focus manager claims the access key.
            if (focusManager.processAccessKey(keyCode)) {
                domevt.preventDefault();
            }
        }
    }

    // Scrolls the pane so that the event target becomes visible
    private void scrollIntoView(DOMUIEvent domevt) {
        // A target left of or above the view is aligned to its left or top edge. One beyond the
        // right edge gets newScrollX = 5 + x - paneWidth, so with scrollX 0, paneWidth 800 and x
        // 900 it becomes 105. One below the bottom aligns its box bottom: scrollY 0, paneHeight
        // 600, y 700 and rect.height 40 give 140. Only the position is tested, so a box that
        // starts inside the pane but overhangs it does not scroll.
        DocPane paneView = pilot.getDocPane();
        Rectangle rect = new Rectangle();
        pilot.getView().findBoundingBox((DNode)domevt.getTarget(), rect);

        Point point = new Point();
        pilot.getView().findPosition((DNode)domevt.getTarget(), point);

        int scrollX = paneView.getScrollX();
        int scrollY = paneView.getScrollY();

        int paneWidth = paneView.getPaneWidth();
        int paneHeight = paneView.getPaneHeight();

        int newScrollX = scrollX;
        int newScrollY = scrollY;

        if (point.x < scrollX || point.x > scrollX + paneWidth) {
            if (point.x < scrollX)
                newScrollX = point.x;
            else
                newScrollX = 5 + point.x - paneWidth;
        }

        if (point.y < scrollY || point.y > scrollY + paneHeight) {
            if (point.y < scrollY)
                newScrollY = point.y;
            else
                newScrollY = rect.height + point.y - paneHeight;
        }

        // An already visible target changes neither coordinate, so no scroll is requested.
        if (newScrollX != scrollX || newScrollY != scrollY)
            scrollHandler.scrollRequest(newScrollX, newScrollY);
    }

    private void unhandledEvent(DOMUIEvent domevt) {
    }

    // Fires a click event on the given node
    protected void doAction(DNode target) {
        // Without a document nothing is fired; otherwise a type 1 event, the id handleEvent routes
        // to mouseClicked, is aimed at the node and processed through the document.
        DDocument doc = (DDocument)pilot.getDocument();
        if (doc == null)
            return;

        DOMEvent evt = doc.createDOMEvent(1);
        evt.target = target;
        doc.processEvent(evt);
    }

    /**
     * Tries to manage page up, page down, home and end keys.
     * return true if managed here. false
     * otherwise
     */
    private boolean scrollKey(int keyCode) {

        // Only the four listed keys can return true, and only when scrollHandler reports that it
        // scrolled.
        boolean handled = true;
        switch(keyCode) {
            case KEY_PGUP:
            case KEY_PGDOWN:
            case KEY_HOME:
            case KEY_END:
                if (!scrollHandler.scrollRequest(keyCode)) {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
		}
		return handled;
    }


    private void activateTarget(DOMUIEvent domevt) {
        // Climbs the event chain from the target and acts on the first node with tag id 1 or 6
        // (followLink) or 15 or 47 (inputClick), so the innermost match wins. Click, move, enter
        // and exit all arrive here, and the event type is told apart inside followLink and
        // inputClick.
        DNode e = domevt.target;
        while (e != null) {
            int tag = e.tagId;
            switch (tag) {
                case 1:
                    followLink(domevt, (DElement)e);
                    return;
                case 6:
                    followLink(domevt, (DElement)e);
                    return;
                case 15:
                case 47:
                    inputClick(domevt, (DInputElement)e);
                    return;
                default:
                    break;
            }
            e = DDocument.getEventChainParent(e, domevt);
        }
    }

    private void inputClick(DOMUIEvent domevt, DInputElement node) {

        // Only type 1, the click id, reaches the input with the event coordinates; moves, enters
        // and exits are ignored.
        if (domevt.typeId == 1)
            node.mouseClick(domevt.posX, domevt.posY);

    }

    private void followLink(DOMUIEvent domevt, DElement node) {
        // Without attribute 46 nothing happens. A value of "#" counts as an anchor: a click does
        // not navigate and no image-map suffix is added, but the status line still updates.
        String base = node.getAttribute(46);

        if (base == null)
            return;
        boolean anchor = base.equals("#");

        boolean imagemap = false;
        // For example, base "map" clicked at (10, 20) becomes "map?10,20"; imagemap then also
        // enables status updates on mouse moves.
        if ((node.tagId == 1) &&
                (domevt.target instanceof DImageElement) &&
                !anchor &&
                ((DImageElement)domevt.target).getIsMap()) {
            // append the click position for a server side image map
            base += ("?" + domevt.posX + "," + domevt.posY);
            imagemap = true;
        }

        DDocument doc = pilot.getDDocument();
        // The resolved link is used both for navigation and for the status line.
        String link = doc.resolveUrl(base);

        switch (domevt.typeId) {
            case 1:
				if (anchor) break;
                // Only button values 0 and 1 navigate: 1 opens in "_blank", and 0 uses attribute
                // 108 or, when that is missing or empty, the document's base target.
                short button = domevt.getButton();
                if (button == 0 || button == 1) {
                    String targetStr;
                    // button 1 opens a new document
                    if (button == 1) {
                        targetStr = "_blank";
                    } else {
                        // Add target frame info if any
                        targetStr = node.getAttribute(108);
						if (targetStr == null || targetStr.length() == 0) {
							targetStr = doc.getBaseTarget();
						}
                    }
                    pilot.renderContent(link, null, targetStr);
                }
                break;
            // Enter (5) shows the link, move (6) does so only for image maps, whose link carries
            // the current coordinates, and exit (7) clears the status line.
            case 5:
                    pilot.firePropertyChange("statusLine", null, link);
                    break;
            case 6:
            		if (imagemap) pilot.firePropertyChange("statusLine", null, link);
                    break;
            case 7:
                    pilot.firePropertyChange("statusLine", null, "");
                    break;
            default:
                    break;
        }
    }

    public FocusExitHandler getFocusExitHandler() {
        return focusExitHandler;
    }

    /**
     * Setting null turns off exit handling, and doDirectionKey then falls back to globalDFM.
     */
    public void setFocusExitHandler(FocusExitHandler focusExitHandler) {
        this.focusExitHandler = focusExitHandler;
    }
}
