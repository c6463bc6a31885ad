package ice.pilots.html4;

import java.awt.Point;

/**
 *  Wraps a floated box in a block box. During layout the block is handed
 *  to the nearest enclosing block box as a floater.
 */
class FloatBox extends CSSBox {

    private CSSBox block;

    /** 
     *  @param el the floated element.
     *  @param box box to wrap.
     */
    FloatBox(DElement el, CSSBox box) {
	// The float is wrapped so the enclosing block box can lay out the block as a floater.
	super(el, new CSSAttribs(box.cssLayout.sdata, box.css),
	      box.cssLayout);
	// A box of type 1 is used as the block directly. Otherwise it is wrapped in a new BlockBox,
	// and block becomes whatever addChild returns.
	if (box.getType() == 1)
	    block = box;
	else {
	    block = new BlockBox(el, box.css,box.cssLayout, (byte) 0);
	    block = block.addChild(box);
	}
	block.setParentBox(this);
        // floatbox size is initially zero
	height=0;
	width=0;
	maxWidth=0;
	minWidth=0;
	numBreaks=0;
	totalWidth=0;
        // totalWidth ends up 1, not 0.
        totalWidth=1;
    }

    void propagateVisibility(short current, boolean vis) {
	block.propagateVisibility(current, vis);
    }

    void findAbsolutePosition(Point p) {
       // Only the first TableCellBox or PositionedBox ancestor adds an offset; other ancestors
       // contribute nothing.
       CSSBox parent=parentBox;
       while ((parent != null)) {
          if(parent instanceof TableCellBox) {
             p.x = p.x + parent.ox;
             p.y = p.y + (parent.oy+ ((TableCellBox)parent).vadd);
             if(parent.parentBox!= null)
                parent.parentBox.findAbsolutePosition(p);
             break;
          }
          else
             if(parent instanceof PositionedBox) {
             parent.findAbsolutePosition(p);
             break;
          }
          parent = parent.parentBox;

       }//while

    }

    void dispose() {
	super.dispose();

	element = null;
	if (block!=null) {
	    block.dispose();
	    block = null;
	}
    }

    CSSBox getBlock() {
	return block;
    }

    DNode getDomNode() {
	return element;
    }

    int getType() {
	return 2;
    }


    int getChunkDescentAscent(int start, int end) {
	// Hands the block to the nearest ancestor of type 1 and adds nothing to the line's ascent or
	// descent.
	CSSBox  b = parentBox;
	while (b!=null && b.getType()!=1)
	    b = b.parentBox;
	if (b!=null) {
	    ((BlockBox) b).addFloater(block);
	}
	return 0;
    }

    public String toString() {
	DNode node = getDomNode();
        String nodeStr = "NoNode";
        if(node!=null) nodeStr = node.toString();
        return "floatbox["+nodeStr+"]";
    }
}
