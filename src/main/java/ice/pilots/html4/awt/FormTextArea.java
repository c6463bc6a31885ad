/*
 * Wraps an AWT text area as the editable widget for a document textarea element and keeps the two
 * in step in both directions. Element attributes flow in through updateFromElement, called at
 * construction and on each attribute change, while every text edit is written back to the element
 * through the text listener. AWT events pass through the document view first, and only events it
 * accepts are processed by the text area. A text snapshot taken on focus gain is compared on
 * permanent focus loss to decide whether a change event is dispatched.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormTextArea extends TextArea
	implements EventListener, ObjectPainter, TextListener, Movable {

	private DocView docView;
	private DTextAreaElement textArea;
	private ObjectBox box;
	/**
	 * Text at the first focus gain since the last permanent focus loss; null while no snapshot is
	 * held.
	 */
	private String textOnFocus;

	FormTextArea(DocView docView, DElement textArea) {
		super(null, 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);

		this.docView = docView;

		textArea.addEventListener("blur", this, false);
		this.textArea = (DTextAreaElement) textArea;

		// Negative attribute values fall back to 3 rows and 20 columns, and one is added to each,
		// so rows="5" gives 6 AWT rows.
		int nRows = textArea.getAttributeAsInt("rows");
		int nCols = textArea.getAttributeAsInt("cols");
		if (nRows < 0) nRows = 3;
		if (nCols < 0) nCols = 20;
		setRows(nRows + 1);
		setColumns(nCols + 1);
		String value = this.textArea.getValue();
		if (value != null) {
			setText(value);
		}
		// Applies the read-only and disabled flags; the text is already set, so the equality check
		// skips a second setText.
		updateFromElement();
		// Added after the initial text is set, so that setup is not written back to the element as
		// an edit.
		addTextListener(this);
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}

	private void updateFromElement() {
		setEditable(!textArea.getReadOnly());
		setEnabled(!textArea.getDisabled());
		String value = textArea.getValue();
		if (value != null) {
			if (!value.equals(getText())) {
				setText(value);
				// The caret is moved to the end only when the component is displayable.
				if (isDisplayable())
					setCaretPosition(value.length());
			}
		}
	}

	public void textValueChanged(TextEvent e) {
		textArea.setValue(getText());
	}

	public void onElementAttrChange(DElement element, DAttr attr) {
		updateFromElement();
	}

	public void dispose() {
		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
		}
	}

	public void setBox(ObjectBox b) {
		this.box = b;
		docView.checkAwtTree(b, this);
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

	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}

	/**
	 * Returning false keeps Tab out of AWT focus traversal, so Tab key events reach processEvent,
	 * which consumes them.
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

	public void draw(Graphics g) {
		// The light gray outline is drawn only while the component itself is hidden.
		if (isVisible())
			return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void syncDom(int x, int y, boolean visible) {
		setLocation(x, y);
		setVisible(visible);
	}

	protected void processEvent(AWTEvent e) {
		FormTextArea sticker = null;
		int id = e.getID();
		// Arrow key presses and releases pass this component as the third argument to the document
		// view; other events pass null.
		if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
			KeyEvent kev = (KeyEvent) e;
			int keycode = kev.getKeyCode();
			if (keycode == KeyEvent.VK_UP || keycode == KeyEvent.VK_DOWN ||
				keycode == KeyEvent.VK_RIGHT || keycode == KeyEvent.VK_LEFT) {
				sticker = this;
			} else if (keycode == KeyEvent.VK_TAB) {
				kev.consume();
			}
		}
		boolean accepted = docView.onComponentEvent(this, e, sticker);
		if (accepted) {
			super.processEvent(e);
			// Only the first gain records a snapshot, so repeated gains keep the earliest text.
			if (id == FocusEvent.FOCUS_GAINED) {
				if (textOnFocus == null)
					textOnFocus = getText();
			} else if (id == FocusEvent.FOCUS_LOST) {
				// Temporary focus losses keep the snapshot; a permanent loss fires a change event
				// only when the text differs, then clears it.
				if (!((FocusEvent) e).isTemporary()) {
					if (!getText().equals(textOnFocus)) {
						textArea.dispatchChange();
					}
					textOnFocus = null;
				}
			}
		}
	}

	public void handleEvent(Event e) {
		DOMEvent de = (DOMEvent) e;
		// Events with type id 22 only clear the selection; every other event replays its AWT event
		// through the text area and marks its default action done.
		if (de.getTypeId() == 22) {
			select(0, 0);
			return;
		}
		AWTEvent ae = (AWTEvent) de.getSystemEvent();
		super.processEvent(ae);
		de.setDefaultDone();
	}

	public Dimension getPreferredSize() {
		String colWidthChar = Defs.sysProperty("ice.pilots.html4.colWidthChar");
		// Only a single-character property takes effect: width becomes columns times that
		// character's width, for example 21 columns times 7 pixels gives 147, with the height left
		// as computed by the superclass.
		if (colWidthChar != null && colWidthChar.length() == 1) {
			synchronized (getTreeLock()) {
				Dimension s = super.getPreferredSize();
				FontMetrics fm = getFontMetrics(getFont());
				int width = getColumns() * fm.charWidth(colWidthChar.charAt(0));
				return new Dimension(width, s.height);
			}
		}
		return super.getPreferredSize();
	}

}
