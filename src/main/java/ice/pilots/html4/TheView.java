package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * View of one document that forwards size, zoom, focus and box geometry queries to its CSSLayout.
 */
public class TheView implements AbstractView {

 	private DDocument document;

	CSSLayout cssLayout;

	TheView(DDocument document, CSSLayout cssLayout) {
		this.document = document;
		this.cssLayout = cssLayout;
	}

	public void reqReflow() {
		cssLayout.refresh();
	}

	public DocumentView getDocument() {
		return document;
	}

	public DocPane getDocPane() {
		return cssLayout.docPane;
	}

	public FocusManager getFocusManager() {
		return cssLayout.getFocusManager();
	}

	public int getWidth() {
		return cssLayout.getWidth();
	}

	public int getHeight() {
		return cssLayout.getHeight();
	}

	public void setZoom(int zoom) {
		cssLayout.setLayoutZoom(zoom);
	}

	public int getZoom() {
		return cssLayout.getLayoutZoom();
	}

	int getViewWidth() {
		return getDocPane().getPaneWidth();
	}

	int getViewHeight() {
		return getDocPane().getPaneHeight();
	}

	// ---------------- findBoundingBox ----------------

	/**
	 * Provides access to the bounding box in the absolute coordinate system of
	 * the node of interest.
	 *
	 * @param node      A target node to find bounding box for.
	 * @param dimension A rectangle to be filled with the bounding box.
	 */
	public void findBoundingBox(DNode node, Rectangle dimension) {

		// Process an area element
		if (node.getNameId() == 6) {
			((DAreaElement) node).findBoundingBox(dimension);
			return;
		}

		// Find proper css box
		CSSBox looked = cssLayout.findCSSBox(node);
		if (looked != null) {
			looked.findBoundingBox(dimension);
		}
	}

	// ---------------- Node relation ----------------

	/**
	 * Returns the painter of a DOM node if its box wraps an object box.
	 *
	 * @param node The node to watch for.
	 * @return The object painter or null if no such box exists.
	 */
	public ObjectPainter getNodePainter(DNode node) {
		CSSBox looked = cssLayout.findCSSBox(node);
		if (looked != null) {
			ObjectBox objectBox = cssLayout.getWrappedObjectBoxOrNull(looked);
			if (objectBox != null) {
				return objectBox.getObjectPainter();
			}
		}
		return null;
	}

	/**
	 * Yields the node's painter only when it is an AWT Component; null when the document has no
	 * pilot, the node has no object box, or the painter is not a Component.
	 */
	public static Object getToolkitComponent(DNode node) {
		ThePilot pilot = node.doc.getPilot();
		if (pilot != null) {
			ObjectPainter objectPainter = pilot.getView().getNodePainter(node);
			if (objectPainter instanceof Component) {
				return objectPainter;
			}
		}
		return null;
	}

	/**
	 * Returns the scroll pane to which the specified node belongs, if any.
	 *
	 * @param node The node to find scroll pane for.
	 * @return The scroll pane to which the specified node belongs.
	 */
	public ObjectPainter getNodeScroller(DNode node) {
		// Walks from the node's own box up through parentBox, so the nearest enclosing ScrollBox
		// wins; null when the node has no box or no ancestor box is a ScrollBox.
		for (CSSBox looked = cssLayout.findCSSBox(node); looked != null; looked = looked.parentBox) {
			if (looked instanceof ScrollBox) {
				return ((ScrollBox) looked).getObjectBox().getObjectPainter();
			}
		}
		return null;
	}

	// ---------------- getOffsetParent ----------------

	DElement getOffsetParent(DNode node) {
		CSSBox looked = cssLayout.findCSSBox(node);
		if (looked != null) {
			CSSBox ancestor = looked.parentBox;
			while (ancestor != null) {
  				DElement element = ancestor.element;
				// An ancestor box without an element ends the search with null, even if boxes
				// above it would match.
				if (element == null) {
					break;
				} else if (ancestor instanceof PositionedBox || element.tagId == 13) {
					return element;
				} else if (element.tagId == 79) {
					return element;
				} else if (element.tagId == 81) {
					return element;
				} else {
					ancestor = ancestor.parentBox;
				}
			}
		}
		return null;
	}

	// ---------------- getOffsetLeft & getOffsetTop ----------------

	int getOffsetLeft(DNode node) {
		return getOffsetCoordinate(node, true);
	}

	int getOffsetTop(DNode node) {
		return getOffsetCoordinate(node, false);
	}

	/**
	 * Result is the node's absolute coordinate minus its offset parent's, e.g. node at x=150
	 * inside a parent at x=100 gives 50. Without a parent, or with a tagId 13 parent, the absolute
	 * coordinate is returned.
	 */
	private int getOffsetCoordinate(DNode node, boolean horizontal) {
		int offset = 0;
		Rectangle rect = new Rectangle();

		findBoundingBox2(node, rect);

		// Offset from absolute.
		if (horizontal) {
			// The coordinate must be read now, because rect is refilled with the parent's box
			// below.
			offset = rect.x;
		} else {
			offset = rect.y;
		}

		// Offset from offset parent's absolute.
		DNode offsetParent = getOffsetParent(node);
		if (offsetParent != null && offsetParent.tagId != 13) {
			findBoundingBox2(offsetParent, rect);
			if (horizontal) {
				offset -= rect.x;
			} else {
				offset -= rect.y;
			}
		}
		return offset;
	}

	/**
	 * Unlike findBoundingBox, this always sets a size when no box exists; x and y are left as the
	 * caller's rectangle had them, 0 for a new Rectangle.
	 */
	void findBoundingBox2(DNode node, Rectangle area) {

		// Process an area element
		if (node.getNameId() == 6) {
			((DAreaElement) node).findBoundingBox(area);
			return;
		}

		// Find proper css box
		CSSBox looked = cssLayout.findCSSBox(node);
		if (looked != null) {
			looked.findBoundingBox(area);
		} else {
			if (node.tagId == 13) {
				area.width = getViewWidth();
				area.height = getViewHeight();
			} else {
				// Default size when no box exists.
				area.width = 108;
				area.height = 24;
			}
		}
	}

	// ---------------- Other ----------------

	/**
	 * Finds a position of any object (CSS Box) in a document.
	 *
	 * @param node   A node to watch for.
	 * @param offset A point to hold watched position.
	 */
	public void findPosition(DNode node, Point offset) {
		CSSBox looked = cssLayout.findCSSBox(node);
		if (looked != null) {
			looked.findAbsolutePosition(offset);
		}
	}

	// ---------------- processElementActionCall ----------------

	void processFocusCall(DElement element) {
		// Nodes that are not focusable leave the current focus unchanged.
		if (element.isFocusable()) {
			final FocusManager focusManager = getFocusManager();
			if (focusManager != null) {
				focusManager.setFocusedBox(element);
			}
		}
	}

	/**
	 * The node is ignored; focus is cleared whichever node is blurred.
	 */
	void processBlurCall(DNode node) {
		final FocusManager focusManager = getFocusManager();
		if (focusManager != null) {
			focusManager.setFocusedBox(null);
		}
   	}

	void processSelectCall(DNode node) {
		cssLayout.docPane.onNodeSelectCall(node);
   	}

  	void processClickCall(DNode node) {
 		DOMEvent domEvent = document.createDOMEvent(1, node);
		// Off the event thread the click is queued instead of being dispatched directly.
		if(!document.pilot.getStorm().isEventThread()) {
			document.processEventLater(domEvent, 0L);
		} else {
			// Nodes currently being clicked, to prevent recursive clicks on the same node
			if (!clickingNodes.contains(node)) {
				clickingNodes.addElement(node);
				try {
					document.processEvent(domEvent);
				} finally {
					// The last entry is the one added above, since nested clicks on other nodes
					// unwind in reverse order; finally keeps the guard from sticking after an
					// exception.
					clickingNodes.removeElementAt(clickingNodes.size() - 1);
				}
			}
		}
  	}

  	private final Vector clickingNodes = new Vector(5);
}
