package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Builds and lays out the CSS box tree of a document and dispatches
 * UI and mutation events to the boxes and nodes involved. Legends:
 *     sdata   - the style sheet data holding attributes and rules for a doc.
 *     topBox  - the box tree layout containing all elements.
 *     matcher - creates the box for an element from the matched rules.
 */
class CSSLayout implements EventListener {
    static final boolean forceGC = Defs.sysPropertyBoolean("ice.browser.forcegc");

    int[] breaks = new int[1000];
    static final byte PSEUDO_NONE   = 0;
    static final byte PSEUDO_HOVER  = 1;
    static final byte PSEUDO_ACTIVE = 2;
    static final byte PSEUDO_FOCUS  = 4;
    static final byte PSEUDO_BEFORE = 8;
    static final byte PSEUDO_AFTER  = 16;

    private Object lock = new Object();

    StormData sdata;
    protected CSSBox topBox = null;// top of the box tree
    DDocument doc;                 // the current DOM document
    protected CSSMatcher matcher;  // associates tag with box
    DocPaneXml docPane;
    TheView theView;
    protected boolean inPrintMode = false; // true if layout is for printing

    OutlinePainter outlinePainter = new OutlinePainter();
    int mutation = 0;
    boolean refreshEventComingUp = false;
    boolean hasBeenPurged = false;
    int zoom = 256;
    boolean doImageAnimation = true;
    
    // hashtable of CSSAttribs arrays, indexed by DNode objects
    Hashtable dynamicStyles = new Hashtable();

    // manages the CSS counter functionality
    private CSSCounters counters = new CSSCounters();
    
    // new counters to be reset during new box initialization
    private Vector pendingCounters = null;
      
    // Used during construction to find parent box.
    private CSSBox currentParent;
    CSSBox pseudoBefore = null;
    CSSBox pseudoAfter = null;
    
    // Boxes that should be replaced in substree
    // Stored as Target parent->replacement childen
    Hashtable substBoxes =  new Hashtable();
    
    private FloatPainter floats = new FloatPainter();
    private FixedPainter fixed = new FixedPainter();

    // manages boxes that are absolutely positioned.
    BoxList boxList = new BoxList();

    // elements indexed by the lower-cased name or id they can be referenced by.
    private Hashtable refs = new Hashtable();

    // Reference to scroll to once it appears in the layout.
    private String waitForRef = null;

    // presetX,Y hold the coordinates to scroll to after refresh.
    private int presetX, presetY;

    // Mouse hit stuff

    CSSBox focusedBox = null;

    private FocusManager focusManager = null;

    private boolean hasBackgroundImage = false;

    DRange selection;
    boolean somethingSelected;

    private boolean needsRebuild = true;

    // largest line-width of an outline for a box
    int maxOutlineWidth = 0;

    /**
     * While positive, the low-memory check during box building is skipped
     * and the count is reset to 200.
     */
    private int deferCount = 0;

    /**
     * Whether background images are loaded when boxes are created.
     */
    private boolean printBack = true;

    private Point hitPoint = new Point();

    private CSSBox hitBox;
    private CSSBox pressedBox;
    private DNode hitNode;
    private DNode pressedNode;
    private long lastClickTime;
    private int clickCount;
    private int lastX = -1, lastY;
    private int lastScrollX, lastScrollY;

    private int endY;
    private Color focusColor;
    private int focusWidth;
    private DNode selectionNode = null;
    private int selectionOffset = 0;
    private long lastRefreshTime = 0;
    /**
     * Both delays are in milliseconds and can be set by system properties. Each refresh event is
     * posted after minRefreshDelay.
     */
    final long minRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.refreshDelay", 50);
    final long maxRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.maxRefreshDelay", 500);
    private boolean drawRect = false;


    private int startY;

    private Rectangle css = new Rectangle();

    /**
     * Constructor.
     *
     * @param  sdata    The style sheet data used for matching.
     * @param  doc      The current hyper document.
     * @param  matcher  Matcher to use when laying out boxes.
     */
    CSSLayout (StormData sdata, DDocument doc, CSSMatcher matcher) {
        // The listeners use capture on the document, so events aimed at any node in it arrive
        // here.
        this.sdata = sdata;
        this.doc = doc;
        this.matcher = matcher;
        this.theView = new TheView(doc,this);
        this.selection = doc.getSelection();
        doc.addEventListener("load", this, true);
        doc.addEventListener("unload", this, true);
        doc.addEventListener("focus", this, true);
        doc.addEventListener("blur", this, true);
        doc.addEventListener("CSSModified", this, true);
        doc.addEventListener("DOMAttrModified", this, true);
        doc.addEventListener("DOMNodeInserted", this, true);
        doc.addEventListener("DOMNodeRemoved", this, true);
        doc.addEventListener("DOMSubtreeModified", this, true);
    }

    final ObjectPool getObjectPool() {
        return doc.pilot.objectPool;
    }
    
    Object getLock() {
    	return lock;
    }

    /**
     * Determines whether a reference exists in the document.
     */
    boolean refExists(String ref) {
    	// References are stored lower-cased, so lookups ignore case.
    	synchronized(getLock()) {
    		return refs.get(ref.toLowerCase()) != null;
    	}
    }

    /**
     * Returns vertical position (in pixels) of a reference.
     * If not present in the document, -1 is returned.
     */
    int getRefPos(String ref) {
    	synchronized(getLock()) {
    		DNode node = (DNode)refs.get(ref.toLowerCase());
    		if (node != null) {
    			CSSBox box = findCSSBox(node);
    			if (box != null) {
    				Point p = new Point();
    				box.findAbsolutePosition(p);
    				return p.y;
    			}
    		}
    		return -1;
    	}
    }

    /**
     * Sets the name of a reference to scroll to after layout, once it
     * is present in the document.
     */
    void setWaitForRef(String ref) {
        waitForRef = ref;
    }

    /**
     * Requests that the window be scrolled to a position after refresh.
     */
    void setPresetScrollPos(int py) {
        presetY = py;
    }

    void setPresetScrollPosition(int px, int py) {
        presetX = px;
        presetY = py;
    }

    /**
     * Sets the layout zoom factor. Values outside 1..4096 are ignored.
     */
    void setLayoutZoom(int zoom) {
        // An out-of-range value leaves both the zoom and the mutation count unchanged.
        if (zoom < 1 || zoom > 4096) {
            return;
        }
        this.zoom = zoom;
        // Marking the document mutated makes validateLayout refresh rather than just repaint.
        doc.mutate();
        validateLayout();
    }

    int getLayoutZoom() {
        return zoom;
    }

    /**
     * Clears the layout.
     */
    void clear() {
        clear(true);
    }
    
    private void clear(boolean clearPane) {
        mutation = 0;
        hasBeenPurged = true;
        refreshEventComingUp = false;
        if (docPane != null && clearPane) {
        	docPane.do_clear();
        }
        theView = new TheView(doc,this);
        // Paint takes the same lock, so it never sees a half-cleared tree.
        synchronized(getLock()) {
	        pressedBox = hitBox = null;
	        pressedNode = hitNode = null;
	        selection.empty();
	        dynamicStyles = new Hashtable();
	        refs = new Hashtable();
	        counters.clear();
	        
	        if (topBox != null) {
	            topBox.dispose();
	            topBox = null;
	        }
	        
	        currentParent = null;
	        focusedBox = null;
	        floats.clear();
	        fixed.clear();
	        boxList.clear();
	        if (focusManager != null) {
	            focusManager.clearElements();
	        }
	        hasBackgroundImage = false;
	        outlinePainter.clear();
	        needsRebuild = true;
        }
    }

    /**
     * Returns true if the layout is valid and false if it is not and
     * needs to be refreshed to be used.
     */
    boolean isLayoutValid() {
        if (docPane == null) {
            return true;
        }

        // A top box with a minWidth of 0 counts as invalid even when the mutation counts match.
        if (topBox != null && topBox.minWidth == 0) {
            return false;
        }

        return doc.getMutation() == mutation;
    }

    /**
     * Refreshes the layout if the document has mutated, otherwise repaints.
     */
    void validateLayout() {
        if (docPane == null) {
            return;
        }
        if (doc.getMutation() != mutation) {
            refresh();
        } else {
            docPane.reqRepaint();
        }
    }

    int getWidth() {
    	if (topBox != null) {
    		return topBox.width;
    	} else {
    		return 0;
    	}
    }

    int getHeight() {
        if (topBox != null) {
        	return topBox.height;
        } else {
        	return 0;
        }
    }

    boolean containsFixedBoxes() {
        if (fixed != null) {
            return !fixed.isEmpty() || hasBackgroundImage;
        }
        return false;
    }

    /**
     * Draws background, negative z-index, non-positioned and
     * positive z-index boxes.
     */
    void paint(Graphics g) {
        // Outlines from the previous paint are dropped first. The outline painter runs last, so
        // outlines are drawn over every box.
        outlinePainter.clear();
        synchronized(getLock()) {
	        if (topBox != null) {
	            topBox.paintBackground(g, g.getClipBounds(), 0, 0, getWidth(), getHeight(), 0);
	            floats.paintNegativeZ_Indices(g);
	            topBox.paint(g);
	            floats.paintPositiveZ_Indices(g);
	            boxList.paint(g);
	            outlinePainter.paint(g);
	        }
        }

        if (focusColor != null && getFocusManager() != null && getFocusManager().isFrameFocused()) {
            g.setColor(focusColor);
            // The frame is drawn as focusWidth nested rectangles, each inset by one pixel. For
            // example, width 2 on 100x50 draws 0,0,99,49 and 1,1,97,47.
            for (int i=0; i<focusWidth; i++) {
                g.drawRect(i,i,getWidth()-1-i*2,getHeight()-1-i*2);
            }
        }
    }

    /**
     * Paints negative and positive z-ordered fixed positioned boxes.
     */
    void paintFixed(Graphics g) {
        if (fixed != null) {
            fixed.paintNegativeZ_Indices(g);
            fixed.paintPositiveZ_Indices(g);
        }
    }

    /**
     * Lays out the document in a box within the specifed width and height.
     */
    void layout(int w, int h) {
        doLayout(w, h);
    }

    private void doLayout(int w, int h) {
        checkDocumentFocusOutline();
        if (docPane != null) {
            docPane.setCursor(Cursor.DEFAULT_CURSOR);
        }
        doc.notifyLayoutBegin();
        DNode focusedNode = null;

        // A rebuild happens only when the document's mutation count differs from the one recorded
        // by the last build. The focused element is saved first because the rebuild drops all
        // boxes, and it is restored once layout is complete.
        if (mutation != doc.getMutation()) {
            if (focusManager != null) {
                focusedNode = focusManager.getFocusedElement();
            }
            // clear(false) resets state without clearing the pane. It is skipped when a rebuild is
            // already pending, since clear itself sets needsRebuild.
            if (!needsRebuild) {
                clear(false);
            }
            rebuild();
        }
        synchronized(getLock()) {
	        // Floats are cleared on every layout and taken again from the new float manager.
	        floats.clear();
	        
	        if (topBox == null) {
	            // notifyLayoutEnd is still sent so every begin has a matching end.
	            doc.notifyLayoutEnd();
	            return;
	        }
	        topBox.calcMinMaxWidths();
	        topBox.ox = topBox.oy = 0;
	        topBox.width = w;
	        
	        FloatManager fm = new FloatManager(0, w);
	
	        topBox.layout(w, h, fm);
	        
	        topBox.height += fm.skipTill(w);
	
	        // Float painter has list of direct children floaters
	        // Maintain pointer to doc root of this list
	        CSSBox floater = fm.getFirstFloater();
	        if (floater != null) {
	            floats.add(floater);
	        }
	
	        fixed.layout(w,h);
	        boxList.layout(topBox);
	        // The top box is never narrower than its minimum width. For example, w=300 with
	        // minWidth=420 gives a width of 420, wider than requested.
	        if (w < topBox.minWidth) {
	            if (topBox.width < topBox.minWidth) {
	                topBox.width = topBox.minWidth;
	            }
	        }
	    }
    	
        if (focusManager != null) {
            focusManager.layoutComplete();
            if (focusedNode != null) {
                focusManager.setFocusedBox(focusedNode);
            }
        }
        doc.notifyLayoutEnd();
        // If the pointer was over the document but the rebuild dropped the hit box, the hit test
        // is redone without dispatching. This keeps the hover state and cursor in step with the
        // new boxes.
        if (lastX != -1 && hitBox == null) {
            handleClick(null, lastX, lastY, lastScrollX, lastScrollY, false);
        }
    }

    void postLayout() {
        // The reference stays pending until it has a position, so scrolling is retried on each
        // postLayout. Preset coordinates of 0,0 never scroll.
        if (waitForRef != null) {
            int pos = getRefPos(waitForRef);
            if (pos >= 0) {
                waitForRef = null;
                if (docPane != null) {
                    docPane.setScrollPosition(0,pos);
                }
            }
        } else if (presetX > 0 || presetY > 0) {
            docPane.setScrollPosition(presetX,presetY);
            presetX = 0;
            presetY = 0;
        }                
    }


    void addFixedBox(CSSBox fbox) {
        fixed.add(fbox);
    }

    void addRelativeBox(CSSBox pbox, CSSBox parent) {
        boxList.addChild(pbox,parent);
    }    
    
    void addAbsoluteBox(CSSBox abox, CSSBox parent) {
        boxList.addChild(abox, parent);
    }

    FocusManager getFocusManager() {
        return focusManager;
    }

    void setFocusManager(FocusManager fm) {
        focusManager = fm;
    }

    /**
     * The lock is held only while the box tree is rebuilt. It is released before embedded object
     * painters are created, since that can take long. The mutation count is read at the start, so
     * a mutation made during the build leaves the counts different and causes another rebuild.
     */
    private void rebuild() {
    	// do work while holding the layout lock then 
    	// release it before doing potentially long object creation
    	int mut;
    	Vector compute = new Vector();

    	synchronized(getLock()) {
	        pressedBox = hitBox = null;
	        pressedNode = hitNode = null;
	        mut = doc.getMutation();
	        focusedBox = null;
	        dynamicStyles.clear();
	        refs.clear();
	        counters.clear();
	        floats.clear();
	        fixed.clear();
	        boxList.clear();
	        maxOutlineWidth = 0;
	        // Rules are prepared before any box is matched.
	        matcher.build();
	
	        DElement root = (DElement) doc.getDocumentElement();
	        if (root == null) {
	            // With no document element, the mutation count and needsRebuild stay as they are,
	            // so the next layout tries the rebuild again.
	            return;
	        } else {
	            // The root box gets no parent box.
	            currentParent = null;
	            topBox = createElementBox(root);
	            if (forceGC) { System.gc(); System.gc(); }
	            buildChildren(root, topBox, compute);
	            currentParent = null;
	            substBoxes.clear();
	            needsRebuild = false;
	        }
    	}
        ObjectPool pool = getObjectPool();
        // A print layout borrows the screen's painters as they are: it neither parks nor disposes
        // them, nor takes their boxes from the frames.
        if (!inPrintMode)
            pool.beginCreating();
        DNodeList frames = (DNodeList) doc.getIFrames(); 
        int flen = inPrintMode ? 0 : frames.getLength();
        // Frames get painters with no box.
        if (flen > 0) {
        	for (int i = 0; i < flen; i++) {
        		ObjectPainter op = pool.createEmbeddedObjectPainter((DElement) frames.item(i), null);
        		if (op != null) {
        			op.setBox(null);
        		}
        	}
        	 if (doc.pilot.isFromHistory) {
        		 doc.pilot.firePropertyChange("viewport", null, "childrenReady");
        	 } 
        }
        // The boxes collected during the build each get an ObjectBox child holding their painter.
        for (int i = 0, e = compute.size(); i != e; i++) { 
           	CSSBox box = (CSSBox)compute.elementAt(i);
            DElement element = (DElement) box.getDomNode();
           	if (element != null) {
           		ObjectPainter painter = pool.createEmbeddedObjectPainter(element, box);
           		if (painter != null) {
           			ObjectBox objectBox = new ObjectBox(painter, this);
           			box.addChild(objectBox);
           			initObjectBox(objectBox, painter);
           		}
           	}
	    }        
    	if (!inPrintMode)
    	    pool.endCreating();
    	compute.removeAllElements();
    	
        // The mutation count is stored only after every painter and ObjectBox exists, so the
        // layout does not count as valid while object boxes are still missing.
        this.mutation = mut;
        doc.notifyLayoutBuilt();
    }

	/*
	 * Creates the boxes for the children of a node and appends them to
	 * nodeBox, recursing into each child that produced a box. Boxes of
	 * embedded objects are collected in cpts.
	 */
    private void buildChildren(DNode node, CSSBox nodeBox, Vector cpts) {
        Vector newCounters = new Vector();
        DNode cnode = node.getFirstDChild();
        
        while(cnode != null) { // Loop through child nodes of <node>
        	// When the low-memory check fails, the pilot content is cleared, an error is fired and
        	// the exception aborts the whole rebuild. The synchronized block in rebuild releases
        	// the lock, and the mutation count is left unchanged.
        	if (deferCount > 0) {
        	    deferCount = 200;
            }
            else if (MemoryManager.getInstance().isLowMemory()) {
                doc.pilot.clear("text/html");
                ICEException exception = new ICEException(1, 4, 2);
                doc.pilot.firePropertyChange("contentLoading",exception,"error");
                throw new RuntimeException("low mem in layout");
            }
	        // A substitute applies only to a box that has no parent box. The entry is removed on
	        // first use, and any leftover entries are dropped when the rebuild ends.
	        if (nodeBox.parentBox == null && ! substBoxes.isEmpty()) {
	        	// Use the substitute registered for a root-level parent box
	        	CSSBox subst = (CSSBox) substBoxes.get(nodeBox);
	        	if (subst != null) {
	        		substBoxes.remove(nodeBox);
	        		nodeBox = subst;
	        	}
	        }        
	        // createElementBox and createTextBox attach new boxes to currentParent. createTextBox
	        // may replace currentParent with whatever addChild returns, so nodeBox is read back
	        // from it afterwards.
	        currentParent = nodeBox;
            CSSBox newBox = null;
            if (cnode instanceof DElement) {
                DElement elm = (DElement) cnode;
                if (elm.isReplacedElement()) { // List embedded objects.
                	newBox = visitObjectElement(elm, cpts);
                } else {
                	newBox = createElementBox(elm);
                }
            } else if (cnode instanceof DTextNode) {
                newBox = createTextBox((DTextNode) cnode);            
            }
            nodeBox = currentParent;
            // Counters reset while creating this child are removed once its following siblings
            // are built too: their scope is the element, its descendants and what follows it.
            if (pendingCounters != null) {
                newCounters.addElement(pendingCounters);
                pendingCounters = null;
            }
            if (newBox != null) {
                if (newBox instanceof ScrollBox) {
                    cpts.addElement(newBox);
                }                
                // Pending pseudo boxes are cleared as soon as they are taken, so they cannot
                // attach to a later sibling. A before-box is added first, and the box addChild
                // returns becomes the parent of the children.
                if (pseudoBefore != null) {
                    CSSBox pseudo = pseudoBefore;
                    pseudoBefore = null;
                	newBox = newBox.addChild(pseudo);
                }
                // The after-box is added to the original child box only after its children are
                // built, so it ends up as the last child.
                if (pseudoAfter != null) {
                    CSSBox pseudo = pseudoAfter;
                    pseudoAfter = null;
                    buildChildren(cnode, newBox, cpts); 
                    newBox.addChild(pseudo);
                } else {
                    buildChildren(cnode, newBox, cpts);
                }
                newBox.notifyChildrenGenerated();
            }
            cnode = cnode.next;
        }
        for (int i = newCounters.size() - 1; i >= 0; i--) {
            counters.removeCounters((Vector) newCounters.elementAt(i));
        }
    }

    /**
     * Allows subclasses to do something with new embedded object boxes.
     */
    protected void initObjectBox(ObjectBox box, ObjectPainter painter) {
        painter.setBox(box);
    }

    String getCounterValue(String name, boolean searchUpward,
                           String separator, int listStyleType) {
        return counters.getCounterValue(name, searchUpward, separator, listStyleType);
    }

    void incCounters(Vector matchedCounters) {
        counters.incCounters(matchedCounters);
    }

    void updateCounters(Vector matchedCounters) {
        counters.updateCounters(matchedCounters);
    }

    void resetCounters(Vector matchedCounters) {
        pendingCounters = matchedCounters;
        counters.resetCounters(matchedCounters);
    }

    private final CSSBox createElementBox(DElement node) {

        // matches attrib to node only, not the entire tree.
        CSSBox box = matcher.createCSSBox(node, currentParent, this);
        
        if (box != null) {
            if (!inPrintMode) {
            	// The link from element to box is not set in print mode, so a print layout does
            	// not replace the screen box.
            	node.box = box;
            }
            if (node.isFocusable() && focusManager != null) {
                focusManager.registerNewElement(box, node);
            }
            if (node.tagId == 1) {
                String name = node.getAttribute(63); // name is preferred over id for refs
                // For tagId 1, even an empty name or id is registered, while other elements need a
                // non-empty id. A later element with the same key replaces an earlier one.
                if (name == null) {
                    name = node.getAttribute(50);
			    }
                if (name != null) {
			        refs.put(name.toLowerCase(), node);
			    }
            }
            else { // any other element can be referenced by its id
		        String id = node.getAttribute(50);
		        if (id != null && id.length() != 0) {
		            refs.put(id.toLowerCase(), node);
			    }				
			}
            if (box.css.background_image != null) {
                // BACKGROUND_FIXED in background_params makes containsFixedBoxes return true.
                if ((box.css.background_params & CSSAttribs.BACKGROUND_FIXED) != 0) {
                    hasBackgroundImage = true;
                }
                if (printBack) {
                    box.loadBackgroundImage(doc);
                }
            }
        }
        return box;
    }
      
    /*
     * Sets whether background images are loaded for new boxes.
     */
    void setPrintBack(boolean printBack) {
        this.printBack = printBack;
    }
    
    boolean getPrintBack() {
        return printBack;
    }
  
    /*
     * Creates the box of a replaced element and records it in cpts so
     * its object painter can be created later. Areas of an image map
     * referenced by the element are registered with the focus manager.
     * Always returns null, so no children are built for the element.
     */
    final CSSBox visitObjectElement(DElement node, Vector cpts) {
    	CSSBox newBox = createElementBox(node);
        if (newBox != null) {
            cpts.addElement(newBox);
            String use = node.getAttribute(112);
            // The first character of usemap is dropped, so at least two characters are needed. For
            // example, "#m" looks up "m".
            if ((use != null) && (focusManager != null) && (use.length()>1)) {
                Node map = doc.getMaps().namedItem(use.substring(1));
                if (map instanceof DMapElement ) {
                    DMapElement mapEl = (DMapElement) map;
                    for (int j=0; j<mapEl.getAreas().getLength(); j++) {
                        focusManager.registerNewElement(newBox, (DElement) mapEl.getAreas().item(j));
                    }
                    return null;
                }
                return null; // usemap didn't point to a map
            }
        }
        return null;
    }

    /**
     * Creates a text box and connects it as a child to its parent box.
     * Returns null, since text boxes never have children.
     */
    private final CSSBox createTextBox(DTextNode node) {
        TextBox newBox = new TextBox(node, this);
        // addChild may return a different box, which becomes the parent of the following siblings.
        currentParent = currentParent.addChild(newBox);
        return null;
    }

    /**
     * Returns the box under coordinates (in pixels) (x,y).
     * Fixed boxes are checked first, then relative and absolutely
     * positioned boxes, floaters and finally the box tree.
     * Returns null if nothing visible is underneath. The coordinates
     * relative to the upper-left of the returned box are stored
     * in cpt.x, cpt.y.
     */
    CSSBox getBoxAt(int x, int y, int sx, int sy, Point cpt) {

        // Fixed boxes are tested with viewport coordinates, and all others with document
        // coordinates. For example, y=40 with sy=300 tests y=340.
        CSSBox box  = fixed.getBoxAt(x, y, cpt);
        if (box == null) {
        	box = boxList.getBoxAt(x + sx, y + sy, cpt);
        }
        if (box == null) {
        	box = floats.getBoxAt(x + sx, y + sy, cpt);        
        }
        if (box == null && topBox != null) {
            box = topBox.getBoxAt(x + sx, y + sy, cpt);
        }
        // When MISC_VISIBILITY of misc is clear, null is returned and no box underneath is tried.
        if (box != null) {
          if ((box.css.misc & CSSAttribs.MISC_VISIBILITY) == 0) {
              box = null;
          }
        }
        return box;
    }

    /**
     * Handles a UI event that occurs over this document.
     */
    void handleEvent(DOMUIEvent evt) {
        handleUiEvent(evt);
    }

    /**
     * Handles a UI event.
     */
    private void handleUiEvent(DOMUIEvent evt) {
        if (topBox == null) {
            return;
        }
        int x = evt.getPosX();
        int y = evt.getPosY();
        int sx = evt.getScrollX();
        int sy = evt.getScrollY();

        switch (evt.typeId) {
        case 3 :
            long time = System.currentTimeMillis();
            // Presses less than 400 ms apart add to clickCount, and a slower press starts again at
            // 1.
            if (time - lastClickTime < 400)
            	clickCount += 1;
            else
            	clickCount = 1;
            lastClickTime = time;

            evt.detail = clickCount;
            // No new hit test is made. The press goes to the box and node found by the last hover
            // or click, with box-relative coordinates.
            pressedBox = hitBox; // hitBox set on last hover
            pressedNode = hitNode;

            if (pressedNode != null) {
                evt.setPosX(hitPoint.x);
                evt.setPosY(hitPoint.y);
                pressedNode.dispatchEvent(evt);
            }

            if (pressedBox != null) {
                pressedBox.applyDynamicStyle(evt.typeId);
            }
            break;

        case 4 :
            if (hitNode != null) {
                evt.detail = clickCount;
                evt.setPosX(hitPoint.x);
                evt.setPosY(hitPoint.y);
                hitNode.dispatchEvent(evt);
                if (pressedBox != null) {
                    pressedBox.applyDynamicStyle(evt.typeId);
                }
                // The follow-up event is created only when the release is on the node that was
                // pressed. Button 2 gives type 24.
                if (hitNode == pressedNode) {
                    DOMUIEvent evt1;
                    if (evt.getMouseButtons() == 2) {
                        evt1 = (DOMUIEvent) doc.createDOMEvent(24);
                        evt1.copyUIDataFrom(evt);
                    } else {
                        // odd click counts give type 1, even ones type 2
                        int type = 1;
                        if ((clickCount & 1) == 0) {
                            type = 2;
                        }
                        evt1 = (DOMUIEvent) doc.createDOMEvent(type);
                        evt1.copyUIDataFrom(evt);
                        evt1.detail = clickCount;
                    }
                    hitNode.dispatchEvent(evt1);
                }
            }
            // The pressed state always ends on release, even when nothing was hit.
            pressedBox = null;
            pressedNode = null;
            break;

        case 5 :
            handleClick(evt, x, y, sx, sy, true);
            break;
        case 6 :
            handleOver(evt, x, y, sx, sy);
            break;
        case 7 :
            // Resetting clickCount means a press after this starts a new count.
            clickCount = 0;
            handleRelease(evt);
            break;
        case 8 :
        case 9 :
        case 10 :
        case 23 :
            DNode target = null;
            // These go to the node of the focused box, or to the body when nothing is focused.
            if (focusedBox != null) {
                target = focusedBox.getDomNode();
            }
            // all bubble to BODY if no target has focus
            if (target == null) {
                target = (DNode) doc.getBody();
            }
            if (target != null) {
                target.dispatchEvent(evt);
            }
            break;
        default :
            break;
        }
    }

    /**
     * Records the box and node under the given position as the hit box
     * and node, and dispatches the event to that node if requested.
     */
    private final void handleClick(DOMUIEvent evt, int x, int y, int sx, int sy, boolean dispatch) {
        // evt may be null only when dispatch is false, as in the call from doLayout.
        CSSBox box = getBoxAt(x, y, sx, sy, hitPoint);

        DNode node = null;
        if (box != null) {
            if (box instanceof ObjectBox) {
                node = ((ObjectBox) box).getDomNode(hitPoint.x, hitPoint.y);
                // For an object box, the hit node may be an area inside it. The object's own node
                // is then kept in nodeAfterMap.
                if (node != box.getDomNode() && evt != null) {
                    evt.nodeAfterMap = box.getDomNode();
                }
            } else {
                node = box.getDomNode();
            }
        }

        hitBox = box;
        hitNode = node;
        lastX = x;
        lastY = y;
        lastScrollX = sx;
        lastScrollY = sy;

        if (node != null && dispatch) {
            evt.setPosX(hitPoint.x);
            evt.setPosY(hitPoint.y);
            node.dispatchEvent(evt);
        }

        dispatchToBox(box, 5);
        if (box != null && box.css.cursor >= 0) {
            docPane.setCursor(box.css.cursor);
        }
    }

    private final void handleRelease(DOMUIEvent evt) {
        CSSBox oldHitBox = hitBox;
        DNode oldHitNode = hitNode;

        hitBox = null;
        hitNode = null;
        // lastX of -1 stops doLayout from redoing the hit test after relayout.
        lastX = -1;

        if(oldHitNode != null) {
            oldHitNode.dispatchEvent(evt);
        }

        if (oldHitBox != null && oldHitBox.css.cursor >= 0) {
            //we've left old box, restore default cursor
            docPane.setCursor(Cursor.DEFAULT_CURSOR);
        }

        dispatchToBox(oldHitBox, evt.typeId);
    }

    /**
     * Retrieves the box underneath the new position, and compares
     * with the box underneath the old position (hitBox). If the box
     * is changed, the old node gets a leave event and the new node an
     * enter event; otherwise the event is dispatched to the node.
     */
    private final void handleOver(DOMUIEvent evt, int x, int y, int sx, int sy) {
        // box = Box under cursor, hitPoint is coord under cursor.
        CSSBox box = getBoxAt(x, y, sx, sy, hitPoint);
        // find the node associated with the box hit.
        DNode node = null;
        if (box != null) {

            if (box instanceof ObjectBox) {
                node = ((ObjectBox) box).getDomNode(hitPoint.x, hitPoint.y);
                if (node != box.getDomNode()) {
                    evt.nodeAfterMap = box.getDomNode();
                }
            } else {
                node = box.getDomNode();
            }
        }
        
        
        CSSBox oldHitBox = hitBox;
        DNode oldHitNode = hitNode;

        hitBox = box;
        hitNode = node;
        lastX = x;
        lastY = y;
        lastScrollX = sx;
        lastScrollY = sy;

        // A change of node alone counts as a move, since one object box can hold several areas.
        // clickCount is reset so clicks on different nodes do not add up.
        if ((box != oldHitBox) || (node != oldHitNode)) {
            clickCount = 0;

            // The leaving event is sent before the entering one. Each carries the other node as
            // relatedNode.
            if (oldHitNode != null) {
                DOMUIEvent out = (DOMUIEvent) doc.createDOMEvent(7);
                out.copyUIDataFrom(evt);

                if (oldHitNode instanceof DAreaElement) {
                    if(oldHitBox != null) {
                    	out.nodeAfterMap = oldHitBox.getDomNode().getParentDNode().getNextDSibling();
                    	docPane.setCursor(Cursor.DEFAULT_CURSOR);
                    }
                }
                out.relatedNode = node;

                oldHitNode.dispatchEvent(out);
            }
            if (oldHitBox != null && oldHitBox.css.cursor >= 0) {
                //we've left old box, restore default cursor
                docPane.setCursor(Cursor.DEFAULT_CURSOR);
            }
            dispatchToBox(oldHitBox, 7);
            if (node != null) { // moved onto a new node

                DOMUIEvent over = (DOMUIEvent) doc.createDOMEvent(5);
		over.copyUIDataFrom(evt);
		
                //if map-area box is used, use area for node
                if (node instanceof DAreaElement) {
                    if(box != null) {
                    	over.nodeAfterMap = box.getDomNode().getParentDNode().getNextDSibling();
                    	docPane.setCursor(Cursor.HAND_CURSOR);
                    }
                }
                over.setPosX(hitPoint.x);
                over.setPosY(hitPoint.y);
                over.relatedNode = oldHitNode;
                node.dispatchEvent(over);
            }
            dispatchToBox(box, 5);
            if (box != null && box.css.cursor >= 0) {
                docPane.setCursor(box.css.cursor);
            }

        } else if (node != null) {
            // The pointer is still on the same node and box, so the original event is forwarded
            // with box-relative coordinates.
            evt.setPosX(hitPoint.x);
            evt.setPosY(hitPoint.y);
            node.dispatchEvent(evt);
        }
    }

    /**
     * Applies the dynamic style for the given event type to the box.
     */
    private void dispatchToBox(CSSBox box, int evtType) {
        if (box == null) {
        	return;
        }
        //if it's a button, dispatch to its block instead
        if (box instanceof ButtonBox) {
          box = ((ButtonBox) box).getBlock();
        }
        box.applyDynamicStyle(evtType);
        if (evtType == 7) {
            // After the pointer leaves a box, the focused box gets style 21 again so its focus
            // style is restored.
            CSSBox focusedBox = this.focusedBox;
            if (focusedBox != null) {
                focusedBox.applyDynamicStyle(21);
            }
        } else if (evtType == 22) {
            CSSBox focusedBox = this.focusedBox;
            if (focusedBox != null) {
                CSSAttribs css =
                    getDynamicStyle(
                        focusedBox, 1);
                // If the focused box has a style at index 1 other than its current one, style 5 is
                // reapplied to the hit box.
                if (css != null && focusedBox.css != css && hitBox != null) {
                    hitBox.applyDynamicStyle(5);
                }
            }
        }
    }

    /**
     * Searches for dynamic style attribs for the given
     * box and dynamic event.
     */
    CSSAttribs getDynamicStyle(CSSBox box, int evtType) {
        DNode node = box.getDomNode();
        if (node == null) {
            return null;
        }
        CSSAttribs[] csslist = (CSSAttribs[]) dynamicStyles.get(node);
        // Event types 4 and 3 share one style entry. A type outside the array's range gives null.
        if (evtType == 4) {
        	evtType = 3;
        }		
        if (csslist != null) {
        	if (evtType >= 0 && evtType < csslist.length) {
        		return csslist[evtType];
        	}
        }
        return null;
    }

    /**
     * Returns the CSSBox associated with DElement node,
     * or null if none is found.
     */
    CSSBox findCSSBox(DNode node) {
    	CSSBox cb = null;
        if (node instanceof DElement) {
        	cb = ((DElement) node).box;
        }
        // When the element holds no box, the box tree, fixed boxes, floats and positioned boxes
        // are searched in that order.
        if (cb == null) {
        	cb = findBoxForNode(topBox, node);
        	if (cb == null) {
        		cb = findInFloats(fixed, node);
        	}
        	if (cb == null) {
        		cb = findInFloats(floats, node);
        	}
        	if (cb == null) {
        		cb = boxList.findCSSBox(node);
        	}
        } 
        return cb;
    }


    ObjectBox getWrappedObjectBoxOrNull(CSSBox node) {
        if (node instanceof InlineBox) {
            CSSBox box = ((InlineBox)node).first;
            while (box != null) {
                if (box instanceof ObjectBox) {
                    return (ObjectBox) box;
                } else {
                    box = box.next;
                }
            }
            return null;
        } else if (node instanceof ObjectBox) {
            return (ObjectBox)node;
        } else {
            return null;
        }
    }

    /**
     * Returns the CSSBox associated with DElement node,
     * from a list of floating boxes.
     */
    private CSSBox findInFloats(FloatPainter painter, DNode node) {
        CSSBox fbox = painter.getFirst();
        CSSBox box = null;
        while (fbox != null && box == null) {
        	box = findBoxForNode(fbox, node);
        	fbox = fbox.next;
        }
        return box;
    }

    private CSSBox findBoxForNode(CSSBox root, DNode node) {
    	if (root == null) {
    		return null;
    	}
    	if (root.getDomNode() == node) {
    		return root;
    	}
        CSSBox cb = root.getFirstChild();
    	CSSBox box = null;
    	while (cb != null && box == null) {
        	box = findBoxForNode(cb, node);
        	cb = cb.next;
    	}
    	return box;
    }
    
    /**
     * Clears the current selection.
     */
    void clearSelection() {
        selectionNode = null;
        selectionOffset = 0;
        if (somethingSelected) {
            selection.empty();
            somethingSelected = false;
            docPane.reqRepaint();
        }
    }

    /**
     * Sets the current selection to that found between two points.
     * Actual selection begins and ends at DTextNode leaves only.
     */
    void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
        int sl = 0, el = 0;
        
        startY = y1 + sy;
        endY = y2 + sy;
        CSSBox sb = null;
        DNode sn = null;
        CSSBox eb = null;
        DNode en = null;
        int soff = 0;
        int eoff = 0;
        Point cpt1 = new Point();
        Point cpt2 = new Point();
        Point box1Pt = new Point();
        Point box2Pt = new Point();
        sb = getBoxAt(x1, y1, sx, sy, cpt1);
        if (sb != null && sb instanceof TextBox) {
            sn = sb.getDomNode();
            sb.findAbsolutePosition(box1Pt);
            sl = ((TextBox) sb).getRenderedLineNumber(y1+sy - box1Pt.y);
        }
        eb = getBoxAt(x2, y2, sx, sy, cpt2);
        if (eb != null && eb instanceof TextBox) {
            en = eb.getDomNode();
            eb.findAbsolutePosition(box2Pt);
            el = ((TextBox) eb).getRenderedLineNumber(y2+sy - box2Pt.y);
        }
            
        boolean sameline = (el == sl);
        if (sb != null && sb instanceof TextBox) {
            // The start offset uses true for a forward drag and the end offset uses true for a
            // backward one. A drag counts as backward when it goes upward, or leftward on the same
            // rendered line. Lines default to 0 when not over text, so two non-text points count
            // as the same line.
            soff = ((TextBox) sb).getCharacterIndex(cpt1.x, !((!sameline && y1 > y2)
                                                                 || (sameline && x1 > x2)));
        }
        if (eb != null && eb instanceof TextBox) {
            eoff = ((TextBox) eb).getCharacterIndex(cpt2.x, (!sameline && y1 > y2)
                                                                 || (sameline && x1 > x2));
        }
        if (sn != null && en != null) {
            selection.setRange(sn, soff, en, eoff);
            somethingSelected = true;
            docPane.reqRepaint();
        } else if (sn == null && en != null) {
            if (selectionNode == null) {
        	selectionNode = eb.getDomNode();
        	selectionOffset = ((TextBox) eb).getCharacterIndex(cpt2.x, y2 > y1);
            }
            selection.setRange(selectionNode, selectionOffset, en, eoff);
            somethingSelected = true;
            docPane.reqRepaint();
        }
    }

    void paintCallback(Graphics g, ObjectPainter painter) {
    	 painter.draw(g);
    }

    final void checkDocumentFocusOutline() {
        Color color = null;
        int width = 0;          //default: 0, which means no outline.
        String param = Defs.sysProperty("ice.pilots.html4.documentFocusOutline");
        if (param != null) {
            //"outline: 1px solid blue"
            char[] text = ("outline: " + param).toCharArray();
            CSSDecl decl = CSSLookup.parseDeclaration(sdata, text, 0, 7, 9, text.length - 9);
            // Parse the outline properties into an attribute structure.
            CSSAttribs attr = new CSSAttribs(sdata, getLayoutZoom());
            while (decl != null) {
                CSSLookup.apply(attr, decl, getLayoutZoom(), null);
                decl = decl.next;
            }
            color = attr.outline_color;
            width = attr.outline_width;
            // The color defaults to black and the width to at least 1. Without the property, the
            // width is 0 and the color null, so paint draws no frame.
            if (color == null) {
                color = Color.black;
            }
            if (width <= 0) {
                width = 1;
            }
        }
        focusColor = color;
        focusWidth = width;
    }

    public void handleEvent(Event evt) {

        // While noLayoutUpdate is nonzero, every event is ignored.
        if (doc.pilot.noLayoutUpdate != 0)
            return;

        DOMEvent domEvt = (DOMEvent) evt;
        
        switch (domEvt.getTypeId()) {
            case 13 :
                {
                    // Only the first such event triggers a relayout. The matching event below
                    // clears the flag without one.
                    if (!drawRect) {
                        drawRect = true;
                    	doc.mutate();
                        validateLayout();
                    }
                }
                break;
            case 14 :
                {
                    if (drawRect) {
                        drawRect = false;                    	
                    }
                }
                break;
            case 21 :
                {
                    DOMUIEvent mEvt = (DOMUIEvent) domEvt;
                    DNode target = (DNode) domEvt.getTarget();
                    CSSBox box = findCSSBox(target);
                    // focusedBox is set before dispatching, so dispatchToBox already sees the new
                    // focus.
                    focusedBox = box;
                    dispatchToBox(box, 21);

                    if (target instanceof DAreaElement) {
                        Point pt = new Point();
                        int mouseX = mEvt.getPosX();
                        int mouseY = mEvt.getPosY();
                        //get the image the map belongs to
                        CSSBox mBox = getBoxAt(
                                 mouseX + 1, mouseY + 1, 0, 0,
                                pt);
                        if (mBox instanceof ObjectBox) {
                            ((ObjectBox)mBox).onBoxFocusChange(target, 21);
                        }
                    }
                }
                break;

            case 22 :
                {
                    DOMUIEvent mEvt = (DOMUIEvent) domEvt;
                    DNode target = (DNode) domEvt.getTarget();
                    CSSBox box = findCSSBox(target);
                    dispatchToBox(box, 22);
                    if (target instanceof DAreaElement) {
                        Point pt = new Point();
		                int mouseX = mEvt.getPosX();
				        int mouseY = mEvt.getPosY();
				        CSSBox mBox = getBoxAt(mouseX + 1, mouseY + 1, 0, 0,
				                        pt);
				        if (mBox instanceof ObjectBox) {
			             	((ObjectBox)mBox).onBoxFocusChange(target, 22);
			            }
                    }
                    // focusedBox is cleared only after dispatchToBox, because that call still
                    // reads it.
                    focusedBox = null;
                    break;
                }

            case 25 :
                doc.mutate();
                validateLayout();
                break;
            case 26 :
                {
                    DMutationEvent mutEvt = (DMutationEvent) domEvt;
                    DNode node = (DNode) mutEvt.getTarget();
                    if (node == null) {
                        return;
                    }
                    handleNodeMutation(mutEvt, node);
                    break;
                }
            case 27 :
                doc.mutate();
                validateLayout();
                break;

            case 28 :
                {
                    DMutationEvent mutEvt = (DMutationEvent) domEvt;
                    EventTarget mTarget = mutEvt.getTarget();
                    String attrName = mutEvt.getAttrName();
                    // An attribute change on an element with tagId 34 only updates the frameset,
                    // with no relayout.
                    if (mTarget instanceof DElement && ((DElement)mTarget).tagId == 34) {
                    	doc.pilot.updateFrameset((DElement) mTarget);
                    	return;
                    }
                    if (mTarget instanceof DInputElement) {
                    	// A type change updates the input and then falls through to the painter
                    	// notification below. A value change only notifies the painter and
                    	// revalidates, without marking a mutation.
                    	if ("type".equals(attrName)) {
                    		((DInputElement) mTarget).updateType();
                    	} else if ("value".equals(attrName)) {
                    		notifyPainterAttrChange(mutEvt);
                    		validateLayout();
                    		return;
                    	}
                    }
                    	
                    if (notifyPainterAttrChange(mutEvt)) {
                        return; // handled
                    } else if (mTarget instanceof DTextNode && "value".equals(attrName)) {
                    	validateLayout();
                    	return;
                    } else if ("bgcolor".equals(attrName)) {
                    	docPane.reqRepaint();
                    	return;
                    } else {
	                    doc.mutate();
	                    validateLayout();
	                    break;
                    }
                }
            case 29 :
                {
                    DMutationEvent mutEvt = (DMutationEvent) domEvt;
                    Element elem = (Element) mutEvt.getTarget();
                    String attrName = mutEvt.getAttrName();
                    String attrValue = mutEvt.getNewValue();
                    // A null new value means the attribute was removed, which always relays out
                    // the document.
                    if (attrValue == null) { //a removal
                        doc.mutate();
                        validateLayout();
                        break;
                    } else {
                        // The document is marked mutated only when the change could not be applied
                        // to the existing box.
                        if (!applyStyleChange(elem, attrName, attrValue)) {
                        	doc.mutate();
                        }
                        validateLayout();
                        break;
                    }
                }
                
            default :
                {
                    Defs.badArg();
                }
        }
    }

    private void handleNodeMutation(DMutationEvent mutEvt, DNode node) {
        DSelectElement.SelectPainter selectPainter;
        switch (node.getNameId()) {
        case 63:
            try {
	        	DOptionElement option = (DOptionElement) node; 
	        	DSelectElement parent = (DSelectElement) option.getParentNode();
	        	if (parent == null) {
	        		return;
	        	}
	        	selectPainter = parent.getSelectPainter();
	            if (selectPainter != null) {
	                selectPainter.onOptionStructChange();
	            }
	            break;
            } catch (ClassCastException ex) {
            	if (Debug.ex) {
            		Debug.ex(ex);
            	}
            	if (Debug.trace) Debug.trace("HTML.TAG_OPTION - classcast exp");
            	return;
            }
        case 71:
        	// Only the select painter is fetched here, and no relayout is made.
        	DSelectElement el = (DSelectElement) node;
            selectPainter = el.getSelectPainter();
            break;
        default:
        	doc.mutate();
            validateLayout();
            break;
        }
    }

	private boolean notifyPainterAttrChange(DMutationEvent mutEvt) {
		try {
		      EventTarget mTarget = mutEvt.getTarget();
		      if (!(mTarget instanceof DElement)) {
		          return false;
		      }		
		      DElement target = (DElement) mTarget;
		      ObjectPainter painter = doc.pilot.objectPool.getNodePainter(target);
		      if (painter == null) {
		          return false;
		      }
		      String attrName = mutEvt.getAttrName();
		      if (attrName == null) {
		          return false;
		      }
			  painter.onElementAttrChange(target
                  , (DAttr) target.getAttributeNode(attrName));		          
		      // True only when the element has a painter and the attribute name is known. In every
		      // other case the caller falls back to its own handling.
		      return true;
		  } catch (ClassCastException ex) {
		  	if (Debug.ex) {
		  		Debug.ex(ex);
		  	}
		  	if (Debug.trace)  Debug.trace("BAD: " + mutEvt.toString());		  	
		  	return false;
		}
	}

    private boolean applyStyleChange(Element target, String attrName, String attrValue) {
    	
    	// Name and value are joined with no separator and parsed as two spans. For example,
    	// "color" and "red" give "colorred", with the name at 0 length 5 and the value at 5 length
    	// 3.
    	int len1 = attrName.length();
    	int len2 = attrValue.length();
    	char[] text = new char[len1+len2];
    	attrName.getChars(0, len1, text, 0);
    	attrValue.getChars(0, len2, text, len1);
    	return applyDeclaration(target, CSSLookup.parseDeclaration(sdata, text, 0, len1, len1, text.length - len1));
    }
    
    // Applies the declarations directly to the box of the element.
    // Returns false if the element has no box or a declaration needs a new layout.
    private boolean applyDeclaration(Element target, CSSDecl decl) {

        boolean result = true;
        //perform the style change
        try {
            CSSBox box = findCSSBox((DElement) target);
            if (box == null) {
                return false;
	            }
	        CSSAttribs parent = null;
	        if (box.getParentBox() != null) {
	            parent = box.getParentBox().css;
	            }
            while (decl != null) {
                int oldtop = box.css.top;
                // AUTO counts as 0 when working out how far top or left moved.
                if (oldtop == CSSAttribs.AUTO) {
		            oldtop = 0;
	            }
                int oldleft = box.css.left;
                if (oldleft == CSSAttribs.AUTO) {
		            oldleft = 0;
	            }
                
                // skip visibility declarations that leave the state unchanged
                if (decl.id == 97) {
                	int added = box.css.misc & CSSAttribs.MISC_VISIBILITY;
                    if ((decl.type == 121 && added == 0)
                        || (decl.type == 120 && added != 0)) {
                        decl = decl.next;
                    	continue;
                    }
                }
                // The dynamic styles of the box are updated as well, so a later state change does
                // not bring back the old value.
                if (box.dynamic > 0) {
                    CSSAttribs[] array = (CSSAttribs[])dynamicStyles.get(box.getDomNode());
                    if (array != null) {
                    	for (int i = 0; i < array.length; i++) {
                            CSSAttribs da = array[i];
                            if (da != null) {
                            	CSSLookup.apply(da, decl, getLayoutZoom(), parent);
                            }
                        }
                    }
                }
                // The parent box's attributes are passed along for values that depend on the
                // parent.
                CSSLookup.apply(box.css, decl, getLayoutZoom(), parent);
                switch (decl.id) {
                case 5:
                case 33:
                    ObjectBox obbox = getWrappedObjectBoxOrNull(box);
                    if (obbox != null)
                      obbox.updatePainterColors();
                    break;
                case 39:
                case 46:
                case 51:
                case 74:
                case 100:
                case 102:
                    // These ids cannot be applied in place. Returning false makes the caller mark
                    // the document mutated and lay it out again.
                    result = false;
                    break;
                default:
                    break;
                case 52:
                    // The box moves by the change in left. For example, left going from 10 to 25
                    // adds 15 to ox.
                    int nleft = box.css.left - oldleft;
                    if (box instanceof PositionedBox) {
                      ((PositionedBox)box).changeTopAndLeft(nleft, 0);
                    } else {
                      box.ox += nleft;
                    }
                    break;
                case 94:
                    int ntop = box.css.top - oldtop;
                    if (box instanceof PositionedBox) {
                      ((PositionedBox)box).changeTopAndLeft(0, ntop);
                    } else {
                      box.oy += ntop;
                    }
                    break;
                case 97:
                	// When MISC_INHERIT of misc is set, MISC_VISIBILITY is copied from the parent box
                	// before visibility is propagated.
                	if ((box.css.misc & CSSAttribs.MISC_INHERIT) != 0
                              && (box.parentBox != null) ) {
                        box.css.misc &= ~CSSAttribs.MISC_VISIBILITY;
                        box.css.misc |= box.parentBox.css.misc & CSSAttribs.MISC_VISIBILITY;
                    }
                  box.propagateVisibility(box.css.misc, false);
	        }
                decl = decl.next;
	    }
            if (result && docPane != null) {
        	 docPane.reqRepaint();
	    }
        } catch (Exception ex) {
            if (Debug.ex) {
            	Debug.ex(ex);
            }
            if (Debug.trace) Debug.trace("Style not changed: " + ex);
	    }
        return result;
    }

    void refresh() {
        refresh(false);
    }
    
    /**
     * Generates a refresh event that will cause the parent layout to
     * be rebuilt.
     */
    void refresh(boolean blockOnload) {
        if (!isLayoutValid()) {
            // While a refresh is pending, another one is posted only if more than maxRefreshDelay
            // ms have passed since the last post.
            if (refreshEventComingUp && !blockOnload) {
                if (System.currentTimeMillis() - lastRefreshTime > maxRefreshDelay) {
                    hasBeenPurged = false;
        	        new RefreshEvent(this).postToEventThread(minRefreshDelay);
                    lastRefreshTime = System.currentTimeMillis();
	            }
            } else {
                refreshEventComingUp = true;
                lastRefreshTime = System.currentTimeMillis();
    	        hasBeenPurged = false;
    	        RefreshEvent refreshEvent = new RefreshEvent(this);
    	    	// The blocker holds back the onload event until this refresh has run.
    	    	if (blockOnload) {
    	        	refreshEvent.onloadTag = doc.pilot.getPilotViewport().addOnloadBlocker(this);
    	        }
    	        refreshEvent.postToEventThread(minRefreshDelay);
            }
        }
    }

    /**
     * Called by the Refresh event. Does the actual call to revalidate the layout.
     */
    void eventThreadRevalidate() {
        // Cleared first, so that a refresh asked for while this one lays out posts a new event.
        refreshEventComingUp = false;
        if (docPane != null) {
            docPane.revalidate();
        }
    }
}
