package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 *  Using java.awt.Image.
 *  @see java.awt.Image
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver{

    private ObjectBox box;

    /*
     *  The current image.
     */
    private Image image;

    /*
     *   The displayed image handles animation while the image is preloading.  
     */
     private Image displayedImage;

    /**
     * -1 until the image reports a size; after that the value is cached.
     */
    private int imageWidth=-1;

    private int imageHeight=-1;

    private boolean failed = false;

    private boolean animating = false;

    // need to draw image scaled if bounds of painter change
    private int paintWidth = -1;

    private int paintHeight = -1;

    static final int NOTFOUND_WIDTH=10;

    static final int NOTFOUND_HEIGHT=10;

    /**
     * Reflow stays on unless the doNotReflowOnImages property is true.
     */
    private static boolean reflowOnImages =
	  !Defs.sysPropertyBoolean("ice.pilots.html4"
				    + ".doNotReflowOnImages", false);

    ImageObjectPainter(Image image) {
	this.image = image;
    }

    /**
     *  Sets the image, forgetting the size and state of the one before, and requests a new
     *  layout of the box.
     */
    void setImage(Image image) {
	this.image = image;
	imageWidth = imageHeight = -1;
	failed = animating = false;
	// displayedImage switches only once prepareImage returns true. Until then the earlier image
	// keeps showing beneath the new one.
	if (ThePilot.prepareImage(image, this)) {
	    displayedImage = image;
        }
	if (box!=null) {
	    box.invalidate();
	    if (reflowOnImages)
		box.reqReflow();
	    box.reqRepaint();
	}
    }

    public void dispose() {
    }

    /** True while there is no image to show: none given, or it failed to load. */
    boolean isBroken() {
	return image == null || failed;
    }

    public void setBox(ObjectBox box) {
	this.box = box;
    }

    public ObjectBox getBox() {
	return box;
    }

    public void setPainterSize(int width, int height) {
        paintWidth = width;
        paintHeight = height;
    }

    public int getPrefWidth() {
	if(image != null && imageWidth < 0)
	    imageWidth = image.getWidth(this);

	if (imageWidth < 0) return NOTFOUND_WIDTH;
	return imageWidth;
    }

    public int getPrefHeight() {
	if(image != null && imageHeight < 0)
	    imageHeight = image.getHeight(this);

	if (imageHeight < 0) return NOTFOUND_HEIGHT;
	return imageHeight;
    }


    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public void draw(Graphics g) {
	// Placeholder for a missing or failed image: a white square and a red cross, plus a gray
	// sunken border when a paint size is known.
	if (image==null || failed) {
	    g.setColor(Color.white);
	    g.fillRect(0, 0, NOTFOUND_WIDTH-1, NOTFOUND_HEIGHT-1);
            if (paintWidth > 0 && paintHeight > 0) {
	        g.setColor(Color.gray);
	        g.draw3DRect(0, 0, paintWidth-1, paintHeight-1, false);
	    }
	    g.setColor(Color.red);
	    g.drawLine(2 , 2, 7, 7);
	    g.drawLine(2 , 7, 7, 2);
	}
	else {
	    // The previous image is drawn first, with no observer, so it shows while the new one
	    // loads.
	    if (displayedImage!=null && displayedImage!=image)
                drawScaledImage(g, displayedImage, null, imageWidth, imageHeight, paintWidth, paintHeight);
            drawScaledImage(g, image, this, imageWidth, imageHeight, paintWidth, paintHeight);
	}
    }

    private static void drawScaledImage(Graphics g, Image img, ImageObserver ob, int imgw, int imgh, int w, int h) {
        // Scales only when a paint size is set and differs from the image size. A size of -1 takes
        // the scaling path.
        if (w >= 0 && h >= 0 && (w != imgw || h != imgh))
            g.drawImage(img, 0, 0, w, h, ob);
        else
            g.drawImage(img, 0, 0, ob);
    }

    /*
     *  Keeps the local state up to date with image updates and requests
     *  reflow and repaint as information becomes available.
     *  @param flags See java.awt.image.ImageObserver.
     *  @see java.awt.image.ImageObserver
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	try {
	    CSSBox b = box;
	    // not the current image, or no box to update
	    if (img!=image || b == null) {
		// keep listening until a frame or the whole image is done, or it failed
		return (flags & (ImageObserver.ABORT
				 | ImageObserver.ERROR
				 | ImageObserver.ALLBITS
				 | ImageObserver.FRAMEBITS)) == 0;
	    }
	    // image failed to load
	    if ((flags & (ImageObserver.ABORT
			  | ImageObserver.ERROR)) != 0) {
		// the box takes the size of the alt text instead, once
		if (!failed) {
		    b.invalidate();
		    if (reflowOnImages)
			b.reqReflow();
		}
                failed = true; //possible gif parse error
		return false;
	    }
	    // size info has become available
	    if ((flags & (ImageObserver.WIDTH
			  | ImageObserver.HEIGHT)) != 0
                 && (imageWidth < 0 || imageHeight < 0)
		 && !animating) {
                b.invalidate();
		if (reflowOnImages)
		    b.reqReflow();
	    }
	    // image fully loaded
	    if ((flags & ImageObserver.ALLBITS) != 0) {
		// Returning false ends updates for a fully loaded image, after the document gets event 13
		// for the node.
		DNode node = b.getDomNode();
		if (node!=null)
		    node.doc.processEvent(13, node);
		animating=true;
	        b.reqRepaint();
		displayedImage=image;
		return false;
	    }
	    // finished one frame. pause and request repaint
	    if ((flags & ImageObserver.FRAMEBITS) != 0) {
                // wait a bit before drawing next frame
                try {
                    // Delays the next frame by at least 50 ms in the thread delivering the update.
                    Thread.sleep(50);
                } catch (Exception e) { }

                animating=true;
                displayedImage=image;
                if (b==null)
                    return false;
                if (b.cssLayout==null)
                    return false;
                if (b.cssLayout.doImageAnimation)
                    b.reqRepaint();
	    }
	    // not finished loading, return again later
	    return true;
        } catch (Exception ex) {
		// Any exception stops further updates for this image.
		return false; 
	}
    }

    public void onElementAttrChange(DElement el, DAttr attr) {
	// A width or height set or an attribute removed (attr is null) lays the page out again
	if (attr == null || attr.nameId == 119 || attr.nameId == 45) {
	    el.doc.mutate();
	    if (box != null)
		box.reqReflow();
	    return;
	}
	switch (attr.nameId) {
	// The source reloads the image from the value resolved against the document. A null value or
	// failed load keeps the current image.
	case 102:
	    ObjectPool pool = el.getPilot().objectPool;
            String src = attr.getValue();
            if (src != null) {
                Image image = pool.loadImage(el.doc.resolveUrl(src));
                if (image!=null)
                    setImage(image);
            }
        }
    }

}
