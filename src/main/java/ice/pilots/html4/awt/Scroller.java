/*
 * Provides a scrollable region for a document scroll box using a border-layout panel with
 * horizontal and vertical scrollbars around a view panel that has no layout manager. On layout,
 * the scroll box is laid out at the view's size and both scrollbars are reset to position 0 with
 * ranges taken from the scrollable width and height. Each scrollbar move pushes the new offsets to
 * the scroll box, repositions the view's movable children and repaints the view. The view paints
 * the scroll box content shifted by the current offsets and forwards input events only when the
 * document view accepts them.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class Scroller extends Panel implements AdjustmentListener, ObjectPainter,
	Movable {

	private DocView docView;
	private ObjectBox box;
	private Scrollbar horizontalBar;
	private Scrollbar verticalBar;
	private View viewPanel;

	Scroller(DocView docView) {
		this.docView = docView;
		setLayout(new BorderLayout());
		horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
		verticalBar = new Scrollbar(Scrollbar.VERTICAL);
		// The view keeps a reference back to this scroller so it can read the current scroll
		// offsets during painting and child placement.
		viewPanel = new View(this, docView);
		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
		add(viewPanel, BorderLayout.CENTER);
		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);
	}

	Container getView() {
		return viewPanel;
	}

	public void dispose() {
		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
		}
	}

	public boolean getFocusTraversalKeysEnabled() {
		return false;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean isFocusTraversable() {
		return false;
	}

	public void doLayout() {
		super.doLayout();
		// Without an object box or scroll box, layout leaves the scrollbars untouched.
		ScrollBox sBox = getScrollBox();
		if (sBox != null) {
			Dimension s = viewPanel.getSize();
			sBox.layoutScrollable(s.width, s.height);
			int scrollableWidth = sBox.getScrollableWidth();
			int scrollableHeight = sBox.getScrollableHeight();
			// Arguments are value, visible amount, minimum and maximum, so each layout also resets
			// the scroll position to 0.
			horizontalBar.setValues(0, s.width, 0, scrollableWidth);
			verticalBar.setValues(0, s.height, 0, scrollableHeight);
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		ScrollBox sBox = getScrollBox();
		if (sBox != null) {
			sBox.setScrollPosition(getScrollX(), getScrollY());
		}
		viewPanel.syncChildren();
		viewPanel.repaint();
	}

	ScrollBox getScrollBox() {
		ObjectBox box = getBox();
		// Returns null while no box is attached.
		return box != null ? box.getScrollBox() : null;
	}

	int getScrollX() {
		return horizontalBar.getValue();
	}

	int getScrollY() {
		return verticalBar.getValue();
	}

	public void setBox(ObjectBox box) {
		this.box = box;
		docView.checkAwtTree(box, this);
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

	public void draw(Graphics g) {
		// The outline is drawn only while the panel itself is hidden.
		if (isVisible())
			return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void syncDom(int x, int y, boolean visible) {
		setLocation(x, y);
		// Validating an invalid panel before it is shown runs doLayout, which sizes the scrollbars
		// and places the children.
		if (!this.isValid())
			validate();
		setVisible(visible);
	}

	/**
	 * Attribute changes need no handling here.
	 */
	public void onElementAttrChange(DElement element, DAttr attr) {}

	private static class View extends Panel {

		private Scroller scroller;
		private DocView docView;

		View(Scroller scroller, DocView docView) {
			super();
			this.scroller = scroller;
			this.docView = docView;
			setLayout(null);
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		public void doLayout() {
			super.doLayout();
			syncChildren();
		}

		/**
		 * Holds the AWT tree lock so the child list cannot change while it is walked. Each movable
		 * child with a box is placed at its absolute document position minus the scroll offsets,
		 * so a box at x 150 with horizontal scroll 100 lands at x 50.
		 */
		void syncChildren() {
			synchronized (getTreeLock()) {
				int count = getComponentCount();
				for (int i = 0; i < count; i++) {
					Component c = getComponent(i);
					if (c instanceof Movable) {
						Movable mc = (Movable) c;
						ObjectBox b = mc.getBox();
						if (b != null) {
							Point pos = new Point(0, 0);
							b.findAbsolutePosition(pos);
							mc.syncDom    (
								pos.x - scroller.getScrollX(),
								pos.y - scroller.getScrollY(),
								b.checkIfVisible()
							);
						}
					}
				}
			}
		}

		public void paint(Graphics g) {
			ScrollBox sBox = scroller.getScrollBox();
			if (sBox != null) {
				int sx = scroller.getScrollX();
				int sy = scroller.getScrollY();
				// The translation is undone after painting so the offset does not carry over to
				// later drawing on the same graphics context.
				g.translate(-sx, -sy);
				sBox.paintScrollable(g);
				g.translate(sx, sy);
			}
		}

		protected void processEvent(AWTEvent e) {
			if (docView.onComponentEvent(this, e))
				super.processEvent(e);
		}

	}

}
