/*
 * Hosts an embedded object as a child viewport of the owner element's page viewport, and sizes and
 * paints it for an ObjectBox in the layout. An LPilot is stored directly and is sized and painted
 * through this object. Any other pilot's component is wrapped in an AWT container made by the
 * document pane, and that container sizes and paints itself. The box and the container can arrive
 * in either order, so setBox and setPilot both pass them to the pane's checkAwtTree once both
 * exist. An onload blocker tag may be held until releaseOnload or dispose clears it.
 */
package ice.pilots.html4;

import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

public class EmbeddedObject extends Viewport implements ObjectPainter{

    /**
     * Shared by all instances and raised on every name lookup, named or not, so the third embed
     * created overall gets "embed3" if it has no name.
     */
    private static int embedCount = 0;

    DElement owner;

    ObjectBox box;

    private int defaultHeight=10;

    private int defaultWidth=10;

    /**
     * 0 until the LPilot branch of draw has traded one paint for a reflow, then 1 for good.
     */
    private int sizeChecked = 0;

    /** The tag of the onload blocker this holds on the page's viewport, or null. */
    Object onloadTag;

    /**
     * Registers itself as a child of the owner page's viewport as soon as it is built.
     */
    EmbeddedObject(StormBase sb, DElement owner) {
	super(sb, embedName(owner));
	this.owner = owner;
	this.owner.getPilot().getPilotViewport().addChild(this);
    }

    private static String embedName(DElement owner){ 
        embedCount++;
	// Two attributes are tried in turn before falling back to the generated name.
	String name = owner.getAttribute(63);
        if (name==null)
	    name = owner.getAttribute(50);
        if (name==null)
            name = "embed"+embedCount;
	return name;
    }

    /**
     * Lets the page's onload go, which an applet holds back until it is inited or gone.
     */
    public void releaseOnload() {
        Object tag = onloadTag;
        // The field is cleared before removal, so a second or nested call finds null and does
        // nothing.
        onloadTag = null;
        if (tag != null)
            getParent().removeOnloadBlocker(tag, this);
    }

    void setDefaultSize(int width, int height) {
	defaultWidth=width;
	defaultHeight=height;
    }

    public void dispose() {
	// Released first, so the page's onload is not left waiting on a disposed object.
	releaseOnload();
	// Detaches the wrapper container from its AWT parent so the component leaves the document
	// pane.
	if (container!=null) {
	    Container parent = container.getParent();
	    if (parent!=null)
		parent.remove(container);
	}
	owner = null;
	box = null;
	super.dispose();
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void setBox(ObjectBox box) {
	this.box = box;
	if (container != null)
	    owner.getPilot().getCSSLayout().docPane.checkAwtTree(box, container);
    }

    public ObjectBox getBox() {
	return box;
    }

    public void setPainterSize(int width, int height) {
        if (container != null)
            container.setSize(width,height);
        else {
            Pilot p = getPilot();
            if (p instanceof LPilot)
                ((LPilot)p).setSize(width,height);
        }
    }

    /**
     * Uses the container's preferred size, then the LPilot's width, then the default (10 unless
     * setDefaultSize changed it); a null preferred size also falls back to the default.
     */
    public int getPrefWidth() {
        if (container != null) {
            Dimension dim = container.getPreferredSize();
            if (dim!=null) return dim.width;
        } else {
            Pilot p = getPilot();
            if (p instanceof LPilot) {
                return ((LPilot)p).getWidth();
            }
        }
        return defaultWidth;
    }

    public int getPrefHeight() {
        if (container != null) {
            Dimension dim = container.getPreferredSize();
            if (dim!=null) return dim.height;
        } else {
            Pilot p = getPilot();
            if (p instanceof LPilot) {
                return ((LPilot)p).getHeight();
            }
        }
        return defaultHeight;
    }

    public void draw(Graphics g) {
        if (container != null) {
           // A visible container paints its own component; a hidden one gets a light gray outline
           // of its size, e.g. 100x50 draws a rectangle from 0,0 to 99,49.
           if(container.isVisible()) return;
            g.setColor(Color.lightGray);
            Dimension dim=container.getSize();
            g.drawRect(0,0,dim.width-1,dim.height-1);
        } else {
            Pilot p = getPilot();
            if (p instanceof LPilot) {
             // on the first draw with a known size, request a reflow instead of painting
             if(sizeChecked == 0 && (getPrefWidth() > 0)){
             box.reqReflow();
             box.reqRepaint();
             // From now on the LPilot paints on every draw.
             sizeChecked = 1;
            }
            else ((LPilot)p).paint(g);
            }
        }
    }

    public void setPilot(Pilot pilot) {
        // An LPilot replaces any earlier pilot and never gets a wrapper container.
        if (pilot instanceof LPilot) {
            if (this.pilot != null) 
                removePilot();
            this.pilot = pilot;
        } else {
            super.setPilot(pilot);
            Component tc = getPilotComponent();
            // The container is made only once, even if another component pilot is set later.
            if (tc != null && container==null)
              container=owner.getPilot().getCSSLayout().docPane.createEmbeddedContainer(this, tc);
            // A box given before the container was made gets it now, sized by a new layout.
            if (box != null && container != null && container.getParent() == null) {
              owner.getPilot().getCSSLayout().docPane.checkAwtTree(box, container);
              box.invalidate();
              box.reqReflow();
            }
        }
    }

    /**
     * Returns the owner pilot's viewport container, not the wrapper held in the container field.
     */
    public Container getContainer() {
        return owner.getPilot().getViewportContainer();
    }

    public void onElementAttrChange(DElement el, DAttr attr) {
	// Two attribute ids mutate the document and validate the whole layout at once; other changes
	// on an element with tag id 45 reload it as an iframe into this viewport.
	if (attr.nameId==119 || attr.nameId==45) {
            owner.doc.mutate();
            owner.doc.pilot.getCSSLayout().validateLayout();
	}
	else if (el.tagId == 45) {
	    ((DIFrameElement)el).getPilot()
		.objectPool.loadIFrame(((DIFrameElement)el), this);
	}
    }

}
