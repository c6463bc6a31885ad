/*
 * Lays the document out for printing and cuts the result into pages. setPageSize lays out at the
 * page size less 20 pixels each way, then gathers the top and bottom y of blocks and table rows
 * into boxEdges, sorts them, and gathers forced breaks into pageBreaks. Each layoutNextPage call
 * moves pageTop and pageBottom forward with nextPageBreak, and printPage paints only that band,
 * shifted up inside a 12-pixel margin. setPageSize must come before the first layoutNextPage and
 * restarts paging from the top.
 */
package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class ThePrinter extends CSSLayout implements StormPrinter {
    private int pageWidth;
    private int pageHeight;
    /**
     * pageTop is -1 until the first page; pageBottom is where the next page starts.
     */
    private int pageTop = -1;
    private int pageBottom = 0;
    private boolean lastPage = false;
    private int marginX = 12;
    private int marginY = 12;
    private Vector boxEdges = new Vector();
    /**
     * Y positions of forced breaks, kept in the order collectEdges finds them, not sorted.
     */
    private Vector pageBreaks = new Vector();

    ThePrinter(StormData sd, DDocument doc, CSSMatcher cm) {
	super(sd, doc, cm);
	inPrintMode = true;
	this.doc = doc;

	setPrintBack(Defs.sysPropertyBoolean("ice.pilots.html4.printBackgrounds"));
	// The print layout is laid out once per page size: it takes no part in the document's events,
	// and keeps a selection of its own, so that clearing it leaves the page's selection alone.
	Object[] l = doc.getListeners();
	// Listeners come as a flat array of triples, with the event type at i and the listener at i +
	// 2.
	for (int i = 0; l != null && i < l.length; i += 3)
	    if (l[i + 2] == this)
		doc.removeEventListener((String) l[i], this, true);
	selection = new DRange();
    }

    // StormPrinter interface

    public void setPageSize(int width, int height) {
	// Resetting these restarts paging at the top for the new layout.
	pageTop = -1;
	pageBottom = 0;
	lastPage = false;
	boxEdges.removeAllElements();
	pageBreaks.removeAllElements();

	pageWidth = width - 20;
	pageHeight = height - 20;
	layout(pageWidth, pageHeight);

	collectEdges(topBox);

	// A bubble sort to sort the box edges in increasing order
        for (int j = boxEdges.size()-1; j >= 0; j--) {
	    boolean swapped = false;

	    for (int k = 0; k < j; k++) {
		int a = ((Integer) boxEdges.elementAt(k)).intValue();
		int b = ((Integer) boxEdges.elementAt(k+1)).intValue();
		if (a > b) {
		    boxEdges.removeElementAt(k);
		    boxEdges.insertElementAt(new Integer(b), k);
		    boxEdges.removeElementAt(k+1);
		    boxEdges.insertElementAt(new Integer(a), k+1);
		    swapped = true;
		}
	    }
	    if (!swapped)
		break;
	}
    }

    public int getZoom() {
	return getLayoutZoom();
    }

    /**
     * Adds back the 20 pixels that setPageSize removes, so the same paper size is laid out again;
     * nothing is redone before a page size is set.
     */
    public void setZoom(int zoom) {
	if (zoom == getZoom())
	    return;
	setLayoutZoom(zoom);
	if (pageWidth > 0)
	    setPageSize(pageWidth + 20, pageHeight + 20);
    }

    /**
     * Tables contribute each row's absolute top and bottom and recurse into tables placed directly
     * in cells. Blocks contribute their own edges and forced breaks, and recurse into children
     * only when isPureBlock. Other box types add nothing.
     */
    private void collectEdges(CSSBox box) {
	if (box instanceof TableBox) {
	    TableBox tableBox = (TableBox) box;
	    CSSBox rowgroupBox = tableBox.getFirstRowGroup();
	    while (rowgroupBox != null && rowgroupBox instanceof TableRowGroupBox) {
		CSSBox rowBox = ((TableRowGroupBox)rowgroupBox).firstRow;
		while (rowBox != null) {
		    Point p = new Point();
		    rowBox.findAbsolutePosition(p);
		    boxEdges.addElement(new Integer(p.y));
		    boxEdges.addElement(new Integer(p.y + rowBox.height));
		    CSSBox cellBox = rowBox.getFirstChild();
		    while (cellBox != null) {
			CSSBox childBox = cellBox.getFirstChild();
			while (childBox != null) {
			    if (childBox != null) {
				if (childBox instanceof TableBox) {
				    collectEdges(childBox);
				}
			    }
			    childBox = childBox.next;
			}
			cellBox = cellBox.next;
		    }
		    rowBox = rowBox.next;
		}
		rowgroupBox = rowgroupBox.next;
	    }
	}
	else if (box instanceof BlockBox) {
	    BlockBox b = (BlockBox) box;
	    // 0 = before, 1 = after; page break value 1 means "always"
	    int pbBefore = b.css.getPageBreak(CSSAttribs.PAGE_BREAK_BEFORE);
	    int pbAfter = b.css.getPageBreak(CSSAttribs.PAGE_BREAK_AFTER);

	    if (pbBefore != CSSAttribs.PAGE_BREAK_AUTO || pbAfter != CSSAttribs.PAGE_BREAK_AUTO) {
		Point p = new Point();
		// findAbsolutePosition gives the top of the border box.
		b.findAbsolutePosition(p);
		if (pbBefore == CSSAttribs.PAGE_BREAK_ALWAYS)
		    pageBreaks.addElement(new Integer(p.y));
		if (pbAfter == CSSAttribs.PAGE_BREAK_ALWAYS)
		    pageBreaks.addElement(new Integer(p.y + b.height));
	    }

	    Point p = new Point();
	    b.findAbsolutePosition(p);
	    boxEdges.addElement(new Integer(p.y));
	    boxEdges.addElement(new Integer(p.y + b.height));

	    if (b.isPureBlock) {
		CSSBox childBox = b.first;
		while (childBox != null) {
		    collectEdges(childBox);
		    childBox = childBox.next;
		}
	    }
	}
    }

    /**
     * If the next two breaks both come back equal to pageBottom, paging would stop moving, so the
     * page is cut at full height instead. A bottom at or past the layout height is clamped and
     * marks the last page.
     */
    public boolean layoutNextPage() {
	if (lastPage)
	    return false;

	pageTop = pageBottom;
	pageBottom = nextPageBreak(pageTop, pageHeight);
	int nextBreak = nextPageBreak(pageBottom, pageHeight);
	int nextNextBreak = nextPageBreak(nextBreak, pageHeight);

	if (nextBreak == pageBottom && nextNextBreak == pageBottom)
	    pageBottom = pageTop + pageHeight;

	if (pageBottom >= getHeight()) {
	    pageBottom = getHeight();
	    lastPage = true;
	}

	return true;
    }

    /**
     * A child graphics at the margin is clipped to this page's band and shifted so that pageTop
     * draws at the top.
     */
    public void printPage(Graphics g) {
	g = g.create(marginX, marginY, pageWidth, pageHeight);
	g.setClip(0, 0, pageWidth, pageBottom - pageTop);
	g.translate(0, -pageTop);
	paint(g);
	g.dispose();
    }

    public void dispose() {
	clear();
    }

    /**
     * Components and embedded objects with a pilot component print through printAll; others use
     * the normal painter.
     */
    public void paintCallback(Graphics g, ObjectPainter painter) {
	if (painter instanceof Component)
	    ((Component)painter).printAll(g);
	else if (painter instanceof EmbeddedObject) {
	    Component pilotCanvas = ((EmbeddedObject)painter).getPilotComponent();
	    if (pilotCanvas != null) {
		pilotCanvas.printAll(g);
	    } else
		super.paintCallback(g, painter);
	}
	else super.paintCallback(g, painter);
    }

    /**
     * Object boxes get no setup in the print layout.
     */
    protected void initObjectBox(ObjectBox objectBox, ObjectPainter painter) {
    }

    /**
     * With forced breaks, the first one in (top, top + height] wins, in collection order;
     * otherwise the box tree is searched, and the page is cut at full height if that search makes
     * no progress. In the edge scan, top 0, height 1000 and neighbouring edges 950 and 1100 break
     * at 950.
     */
    private int nextPageBreak(int top, int height) {
	if (pageBreaks.size() > 0) {
	    for (int k = 0; k < pageBreaks.size(); k++) {
		int yPos = ((Integer) pageBreaks.elementAt(k)).intValue();
		if (yPos > top && yPos <= top + height) {
		    return yPos;
		}
	    }
	    int bestYPos = find_break_r(topBox, top, height);
	    if (bestYPos > top)
		return bestYPos;
	    else
		return top + height;
	}

	// Break at the first edge on this page whose following edge lies on the next page, when what
	// lies between the two fits on that page
	for (int k = 0; k < boxEdges.size()-1; k++) {
	    int aVal = ((Integer) boxEdges.elementAt(k)).intValue();
	    int bVal = ((Integer) boxEdges.elementAt(k+1)).intValue();
	    if (aVal >= top && aVal < top + height) {
		if (bVal > top + height && bVal <= aVal + height) {
		    return aVal;
		}
	    }
	}

	// Else the page is cut between lines, as when forced breaks are present
	int bestYPos = find_break_r(topBox, top, height);
	return bestYPos > top ? bestYPos : top + height;
    }

    /**
     * Returns a y relative to box. In a pure block, children that end inside the remaining height
     * are consumed, and the first child crossing the page bottom is searched recursively, with the
     * top and height translated into its coordinates. In a block of lines, the break is the top of
     * the first line that reaches the page bottom.
     */
    int find_break_r(CSSBox box, int top, int height) {
	int yPos = top, childBottom, childTop;

	// A box that ends above the page bottom needs no cut
	if (box.height <= top + height)
	    return top + height;

	if (box instanceof BlockBox) {
	    BlockBox block = (BlockBox) box;

	    if (block.isPureBlock) {
		CSSBox child = block.first;
		while (child != null) {
		    if (child.oy  + child.height > yPos) {
			if (child.oy + child.height < yPos + height) {
			    childBottom = child.oy + child.height;
			    height -= childBottom - yPos;
			    yPos = childBottom;
			} else {
			    childTop = yPos - child.oy;
			    int h = height;
			    if (childTop < 0) {
				h += childTop;
				childTop = 0;
			    }
			    int childBreak = find_break_r(child, childTop, h);
			    if (childBreak > childTop)
				yPos = child.oy + childBreak;
			    break;
			}
		    }
		    child = child.next;
		}
	    } else {
		int[] lines = block.lines;
		int sizeLines = block.sizeLines;
		for (int i = 0; i < sizeLines; i += 3) {
		    // Each line takes 3 ints: [i+1] holds its top in the block, and [i+2] descent << 16
		    // plus ascent. Example: 262156 gives 12 + 4 = 16.
		    yPos = lines[i+1];
		    int lineHeight = (lines[i+2] & 0xFFFF) + (lines[i+2] >> 16);
		    if (yPos + lineHeight >= top + height)
			return yPos;
		    yPos += lineHeight;
		}
	    }
	}

	return yPos;
    }
}
