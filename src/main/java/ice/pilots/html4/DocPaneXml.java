/*
 * Abstract DocPane that ties a pane implementation to the pilot and its CSS layout. bind stores
 * both, reads the IE emulation property, records the current document id and registers itself as
 * the layout's docPane, so it must run before the other calls. AWT key and mouse input becomes
 * DOMUIEvents carrying modifiers and button bits, which are passed to the layout's handleEvent,
 * and the outcome is reported back to AWT. Layout, paint, selection and size calls are forwarded
 * to the CSSLayout, while subclasses supply the component, form controls, frames divider and focus
 * callbacks.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DocPane;
import ice.storm.Viewport;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

// Connects a DocPane to the pilot and its CSS layout

public abstract class DocPaneXml extends DocPane
{
	private ThePilot  pilot;
	private CSSLayout cssLayout;

	private boolean msieEmulation;
	/**
	 * Taken at bind and on each do_clear; checkDocumentId compares it with the viewport's current
	 * id to tell whether the document has been replaced.
	 */
	private int  documentId;


	final void bind(ThePilot pilot, CSSLayout cssLayout)
	{
		this.pilot = pilot;
		this.cssLayout = cssLayout;
		msieEmulation = "ie".equals(Defs.sysProperty("ice.browser.emulation"));
		this.documentId = pilot.getPilotViewport().getDocumentId();
		this.cssLayout.docPane = this;
	}


	/**
	 * With no viewport nothing happens; otherwise the new document id is taken first so
	 * checkDocumentId accepts the new document, then the cursor is reset and a clear is requested.
	 */
	final void do_clear()
	{
		Viewport vp = pilot.getPilotViewport();
		if (vp == null) return;
		documentId = vp.getDocumentId();
		setCursor(0);
		reqClear();
   }


	public void revalidate(int x, int y, int width, int height)
	{
		// For a frameset the frameset data lays out the area; the pane's own bounds are set only
		// for a plain document.
		final FramesetData fsetData = pilot.framesetData;
        if (fsetData != null) {
            fsetData.layout(x,y,width,height);
		} else {
			setPaneBounds( x, y, width, height);
			revalidate();
		}
	}


	abstract protected void setPaneBounds(int x, int y, int width, int height);
	abstract protected void revalidate();

	abstract protected void init(int bgColor);
	abstract protected Component getPaneComponent();

	abstract protected ObjectPainter createFormControl(DElement node);

	abstract protected ObjectPainter createScroller();

	abstract protected Container createEmbeddedContainer(EmbeddedObject node, Component comp);
	abstract protected Component createFramesDividerComponent();

	abstract protected void checkAwtTree(ObjectBox root, Component docPaneComponent);

	final protected boolean processAwtKeyEvent(Component comp, KeyEvent evt, EventListener action)
	{
		// Pressed, released and typed map to type ids 9, 10 and 8, which DefaultActionHandler
		// dispatches to keyPressed, keyReleased and keyTyped; any other id is treated as typed.
		int nEventID = evt.getID();
		int nEvent;
		if (nEventID == KeyEvent.KEY_PRESSED) {
			nEvent = 9;
		} else if (nEventID == KeyEvent.KEY_RELEASED) {
			nEvent = 10;
		} else {
			nEvent = 8;
		}
		DOMUIEvent helpEvt = null;
		char nKeyChar;
		int nKeyCode;

		// IE emulation uses IE key codes and sends an extra event for F1
		if (is_msie_event_emulation()) {
			if (nEventID == KeyEvent.KEY_TYPED) {
				nKeyChar = evt.getKeyChar();
				// In IE emulation a typed event uses its character as the key code as well.
				nKeyCode = nKeyChar;
			} else {
				nKeyCode = evt.getKeyCode();
				nKeyChar = evt.getKeyChar();
				switch (nKeyCode) {
					case KeyEvent.VK_ENTER:
						nKeyCode = 13;
						break;
					case KeyEvent.VK_F1:
						if (nKeyCode == KeyEvent.VK_F1) {
							helpEvt = createDomUIEvent(23);
						}
						break;
					case KeyEvent.VK_DELETE:
						nKeyCode = 46;
						break;
					case KeyEvent.VK_INSERT:
						nKeyCode = 45;
						break;
					default:
						break;
				}
			}
		} else if (nEventID == KeyEvent.KEY_TYPED) {
			nKeyCode = 0;
			nKeyChar = evt.getKeyChar();
		} else {
			nKeyCode = evt.getKeyCode();
			nKeyChar = 0;
		}

		DOMUIEvent domevt = createDomUIEvent(nEvent);
		domevt.setKeyCode(nKeyCode);
		domevt.setCharCode(nKeyChar);

		boolean doc_eat = uiEvent(domevt, evt, action);

		// The extra F1 event goes to the layout after the key event, and only when no handler
		// cancelled the key event.
		if (!domevt.isDefaultCancelled() && helpEvt != null) {
			cssLayout.handleEvent(helpEvt);
		}

		return doc_eat;
	}

	final public boolean uiEvent(DOMUIEvent domevt, InputEvent evt, EventListener action)
	{
		// A null action leaves any action already on the event in place.
		if (action != null) domevt.setAction(action);
		domevt.setSystemEvent(evt);
		domevt.setAltKey(evt.isAltDown());
		domevt.setCtrlKey(evt.isControlDown());
		domevt.setShiftKey(evt.isShiftDown());

		int button = 0;
		// bit set of pressed buttons: 1 = button 1, 4 = button 2, 2 = button 3
		final int modifiers = evt.getModifiers();
		if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
			if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
				if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
					button = 7;
				} else {
					button = 5;
				}
			} else {
				if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
					button = 3;
				} else {
					button = 1;
				}
			}
		} else if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
			if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
				button = 6;
			} else {
				button = 4;
			}
		} else if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
			button = 2;
		}

		domevt.setMouseButtons((short)button);
		Component comp = evt.getComponent();

		// Set only for events from an ObjectPainter component; DefaultActionHandler then leaves
		// scroll, copy and zoom keys alone.
		if (comp instanceof ObjectPainter) {
			domevt.setObjectPainter((ObjectPainter)comp);
		}

		cssLayout.handleEvent(domevt);

		// For typed events the DOM character code is written back into the AWT event, so a handler
		// that changed it changes the character AWT delivers.
		switch (domevt.typeId) {
			case 8:
				((KeyEvent)evt).setKeyChar((char)domevt.getCharCode());
				break;
			default:
				break;
		}

		// Returns false when the event was cancelled, and otherwise true unless the default action
		// was done; only the cancelled case consumes the AWT event.
		if (domevt.isDefaultCancelled()) {
			evt.consume();  // stop AWT from processing the event
			return false;
		}

		return !domevt.isDefaultDone();
	}



	abstract protected void onNodeSelectCall(DNode node);
	abstract protected void onNodeBlurEvent(DOMUIEvent domevt, DNode node);
	abstract protected void onNodeFocusEvent(DOMUIEvent domevt, DNode node);

	final public boolean checkDocumentId()
	{
		// True only when a document exists, the viewport exists and its id still equals the stored
		// one.
		Viewport viewport = pilot.getPilotViewport();
		if (pilot.getDocument() == null) return false;
		if (viewport != null && documentId == viewport.getDocumentId())
			return true;
		if (Debug.trace) Debug.trace("Old id");
		return false;
	}

	public boolean is_msie_event_emulation()
	{
		return msieEmulation;
	}

	final public ThePilot getPilot()
	{
		return pilot;
	}



	final public boolean isPilotDisposed()
	{
		return pilot.isDisposed();
	}


	final public int getDocWidth()
	{
		return cssLayout.getWidth();
	}

	final public int getDocHeight()
	{
		return cssLayout.getHeight();
	}

	final public void docLayout(int paneWidth, int paneHeight)
	{
		// A RuntimeException from layout is swallowed and reported only when Debug.ex is set.
		try {
			 cssLayout.layout(paneWidth, paneHeight);
        } catch (RuntimeException rt) {
            if (Debug.ex)
				Debug.ex(rt);
		}
	}

	final public void docPostLayout()
	{
		cssLayout.postLayout();
	}

	final public void docClearSelection()
	{
		cssLayout.clearSelection();
	}

	final public void docSetSelection(int x1, int y1, int x2, int y2)
	{
		// The current scroll offsets are passed along with the selection corners.
		int sbx = getScrollX();
		int sby = getScrollY();
		cssLayout.setSelection(x1,y1, x2,y2, sbx,sby);
	}

	final public boolean docContainsFixedBoxes()
	{
		return cssLayout.containsFixedBoxes();
	}

	final public void docPaint(Graphics canvas)
	{
		cssLayout.paint(canvas);
	}

	final public void docPaintFixed(Graphics canvas)
	{
		cssLayout.paintFixed(canvas);
	}

	final public DOMUIEvent createDomUIEvent(int ID)
	{
		return (DOMUIEvent)pilot.getDDocument().createDOMEvent(ID);
	}

	final public ObjectPainter getNodePainter(DNode node)
	{
		return pilot.getView().getNodePainter(node);
	}

	/**
	 * Gaining focus also tells the pilot its viewport became active; losing focus only clears the
	 * frame-focused flag.
	 */
	final protected void notifyFocusGain()
	{
		pilot.viewportBecameActive();
		cssLayout.getFocusManager().setFrameFocused(true);
	}

	final protected void notifyFocusLost()
	{
		cssLayout.getFocusManager().setFrameFocused(false);

	}

}
