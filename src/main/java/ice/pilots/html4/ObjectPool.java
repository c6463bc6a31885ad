/*
 * Keeps, for one document, the painters that draw replaced elements and the images they show.
 * Layout brackets each pass with beginCreating and endCreating. beginCreating sets the current
 * painter table aside, createEmbeddedObjectPainter moves reused painters back or builds new ones
 * keyed by element, and endCreating disposes every painter the pass did not claim. Images come
 * from the shared image cache and are indexed both by URL and by image. The pool is their
 * ImageObserver, counts images still loading and reports the count to the pilot as an
 * "outstandingImages" property change.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;

import java.awt.Container;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

class ObjectPool implements ImageObserver {
	private ThePilot pilot;
	/**
	 * imagesByUrl and urlsByImage mirror each other: loadImage adds to both and dispose clears
	 * both, and imageUpdate uses the reverse table to put the URL into its event.
	 */
	private Hashtable imagesByUrl = new Hashtable();
	private Hashtable urlsByImage = new Hashtable();
	/**
	 * Painters claimed in the current layout pass, keyed by element; getNodePainter reads only
	 * this table.
	 */
	private Hashtable painters = new Hashtable();
	/**
	 * Images that loadImage started preparing with this pool as observer and for which imageUpdate
	 * has not yet seen a finishing flag.
	 */
	private int outstandingImages = 0;
	/**
	 * Painters from the last pass that wait to be reclaimed by createEmbeddedObjectPainter or
	 * disposed by endCreating.
	 */
	private Hashtable previousPainters = new Hashtable();
	
	ObjectPool(ThePilot pilot) {
		this.pilot = pilot;
	}

	void dispose() {
		for (Enumeration e = imagesByUrl.elements(); e.hasMoreElements();) {
			Image im = (Image) e.nextElement();
			pilot.sdata.imageCache.release(im);
		}
		imagesByUrl.clear();
		urlsByImage.clear();
		// A layout pass makes and reuses painters under the AWT tree lock, so they go once it is over.
		DocPaneXml pane = pilot.getCSSLayout().docPane;
		// With no pane yet, the pool locks itself so the disposal loop still runs.
		synchronized (pane != null ? pane.getPaneComponent().getTreeLock() : this) {
			for (Enumeration e = painters.elements(); e.hasMoreElements();) {
				ObjectPainter painter = (ObjectPainter) e.nextElement();
				painter.dispose();
			}
			painters.clear();
		}
		pilot.sdata.imageCache.flushImages(false);
	}

	/**
	 * Only asks the cache to stop each load; the tables keep their images so dispose can still
	 * release them.
	 */
	void stopImageLoading() {
		for (Enumeration e = imagesByUrl.elements(); e.hasMoreElements();) {
			Image im = (Image) e.nextElement();
			pilot.sdata.imageCache.stopLoading(im);
		}
	}
	
	/**
	 * The old-value slot carries the URL whose load ended (null for a general notice) and the new
	 * value the count as text, so after two of three images finish it reads "1".
	 */
	private void fireOutstandingImagesChange(String url) {
		pilot.firePropertyChange("outstandingImages",  url, outstandingImages+"");
	}
	
	void fireOutstandingImagesEvent() {
		fireOutstandingImagesChange(null);
	}

	void beginCreating() {
		previousPainters = painters;
		painters = new Hashtable();
	}

	/**
	 * Disposes the painters whose elements got no painter in this pass, since reused ones were
	 * already removed from previousPainters.
	 */
	void endCreating() {
		for (Enumeration e = previousPainters.elements(); e.hasMoreElements();) {
			ObjectPainter painter = (ObjectPainter) e.nextElement();
			painter.dispose();
		}
		previousPainters.clear();
	}
	
	ObjectPainter getNodePainter(DNode node) {
		return (ObjectPainter) painters.get(node);
	}

	/**
	 * Looks first in the last pass's table, then in this pass's table so an element asked twice in
	 * one pass gets one painter, and only then builds a painter from the tag id. A null result is
	 * never stored, so the next call tries again.
	 */
	ObjectPainter createEmbeddedObjectPainter(DElement element, CSSBox box) {
		// first try to reuse the painters
		ObjectPainter painter = (ObjectPainter) previousPainters.get(element);
		if (painter != null) {
			// A reused container painter is invalidated so AWT lays it out again for its new box.
			if (painter instanceof Container) {
				((Container) painter).invalidate();
			}
			previousPainters.remove(element);
			painters.put(element, painter);
			return painter;
		}
		
		// check whether a painter was already created in this pass
		painter = (ObjectPainter) painters.get(element);
		if (painter != null) {
			return painter;
		}
		
		// at last, create a new painter:
		
		if (element.isFormControl()) {
			// input type=image becomes an image object
			if (element.tagId == 47 && 
					"image".equalsIgnoreCase(element.getAttribute("type"))) {
				// A painter is built only if src gives a loadable image; loadImage returns null
				// when the image type is disabled or the pilot may not load images.
				String src = element.getAttribute(102);
				if (src != null) {
					Image image = loadImage(element.doc.resolveUrl(src));
					if (image != null)
						painter = new ImageObjectPainter(image);
				}				
			} else
				painter = pilot.getCSSLayout().docPane.createFormControl(element);
		} else if (element.tagId == 93) {
			painter = new MarqueeObjectPainter(element.doc);
		} else if (element.tagId == 46) {
			String src = element.getAttribute(102);
			// Without src the element still gets an empty image painter, whereas a src that fails
			// to load gives none.
			if (src == null) {
				painter = new ImageObjectPainter(null);
			} else {
				Image image = loadImage(element.doc.resolveUrl(src));
				if (image != null)
					painter = new ImageObjectPainter(image);
			}
		} else if (element.tagId == 45) {
			EmbeddedObject eo = new EmbeddedObject(pilot.getStorm(), element);
			eo.setFrameArrayMember();
			// set default size
			String widthStr = element.getAttribute(119);
			String heightStr = element.getAttribute(45);
			int width, height;
			// Default size is set only when width and height are both present and both parse to
			// non-negative lengths.
			if (widthStr != null && heightStr != null && 
					(width = CSSUtil.parseLength(widthStr)) >= 0 && 
						(height = CSSUtil.parseLength(heightStr)) >= 0) {
				eo.setDefaultSize(width, height);
			}				
			painter = eo;
			// A pilot restored from history does not load the frame content here.
			if (!pilot.isFromHistory)
				loadIFrame((DIFrameElement) element, eo);
		} else if (element.tagId == 5) {
			// Until the applet element reports it is loaded, no painter is built, and a later pass
			// tries again.
			if (!((DAppletElement) element).isLoaded()) {
				return null;
			}
			Hashtable params = getElementParams(element);
			String code = (String) params.get("code");
			String classToInstantiate, mimeType;
			if (code == null) {
				if (Debug.trace)
					Debug.trace("No applet code: elem=" + element );
				return null;
			}
			// we must replace '/' with '.'
			classToInstantiate = code.replace('/','.');
			int len = classToInstantiate.length();
			if (".class".regionMatches(true, 0, classToInstantiate, len - 6, 6)) 
				classToInstantiate = classToInstantiate.substring(0, len -6);
			else if (".java".regionMatches(true, 0, classToInstantiate, len - 5, 5)) 
				classToInstantiate = classToInstantiate.substring(0, len -5);

			mimeType = "application/java";
			if (! pilot.getStorm().isMimeTypeEnabled(mimeType))
				return null;
			painter = createEmbeddedViewport(element, mimeType, classToInstantiate, params);
		} else if (element.tagId == 60) {
			Hashtable params = getElementParams(element);
			String location = (String) params.get("data");
			String mimeType = (String) params.get("type");
			String clsId = (String) params.get("classid");
			// The "clsid:" prefix is cut off. The listed ids fix the mime type and take the
			// location from a named param, a "java:" id supplies the class itself, and any other
			// id counts as Java only when codetype says so.
			if (clsId != null) {
				if (clsId.startsWith("clsid:"))
					clsId = clsId.substring(6);
				if (clsId.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) { // shock wave
					mimeType = "application/x-shockwave-flash";
					location = (String) params.get("movie");
				} else if (clsId.equals("8AD9C840-044E-11D1-B3E9-00805F499D93")) { // java
					mimeType = "application/java";
					location = (String) params.get("code");
				} else if (clsId.startsWith("CAFEEFAC") && clsId.endsWith("ABCDEFFEDCBA")) { // java
					mimeType = "application/java";
					location = (String) params.get("code");
				} else if (clsId.startsWith("java:")) {
					location = clsId.substring(5);
					mimeType = "application/java";
				} else // known types done
				{
					String extra = (String) params.get("codetype");
					if (extra != null && extra.equals("application/java")) {
						location = clsId;
						mimeType = "application/java";
					}
				}
			} else if (mimeType!= null &&	mimeType.equals("application/x-weblet")) {
				// weblet
				location = (String) params.get("weblet_codebase");
				if (location == null) {
					location = (String) params.get("docbase");
					if (location == null) {
						if (Debug.trace)
							Debug.trace("Bad weblet tag: elem=" + element );
						return null;
					}					
				}
				putElementContext(element, params);
			}
			if (location == null && mimeType == null) {
				if (Debug.trace)
					Debug.trace("NO location and type: elem=" + element );
				return null;
			}
			// A disabled type gives no painter, except the DOM-extension type, which passes even
			// when not enabled.
			if (mimeType != null && !pilot.getStorm().isMimeTypeEnabled(mimeType) &&
			   !mimeType.equals("application/x-ice-dom-extension"))
				return null;
			// Types under image/ go through the same image path as plain images and need a
			// location.
			if (mimeType != null && mimeType.startsWith("image/")) {
				if (location == null) {
					if (Debug.trace)
						Debug.trace("NO image location: elem=" + element );
					return null;
				}
				Image image = loadImage(element.doc.resolveUrl(location));
				if (image != null)
					painter = new ImageObjectPainter(image);
			} else if (mimeType != null && mimeType.equals("application/x-ice-dom-extension")) {
					painter = createExtensionPainter(element, params);
			} else {
				painter = createEmbeddedViewport(element, mimeType, location, params);
			}
		} else if (box != null && box instanceof ScrollBox) {
			painter = pilot.getCSSLayout().docPane.createScroller();
		}
		if (painter != null)
			painters.put(element, painter);
		return painter;
	}
	
	/**
	 * Sets viewport properties from the element: both margins default to "0", while scrolling and
	 * encoding are set only when present. A non-empty src is loaded through a ContentLoader marked
	 * as an iframe, with the attributes and param children as params. Otherwise the viewport is
	 * cleared with the type attribute, or text/html if that is absent.
	 */
	void loadIFrame(DIFrameElement element, EmbeddedObject eo) {
		String location = null;
		String mimeType = null;
		String s;
		
		s = element.getAttribute(102);
		if (s != null && s.length() > 0) {
			location = element.doc.resolveUrl(s);
		}
		
		s = element.getAttribute(97);
		if (s != null)
			eo.setProperty("scrolling", s);
		
		s = element.getAttribute(58);
		if (s == null)
			s = "0";
		eo.setProperty("marginwidth", s);
		
		s = element.getAttribute(57);
		if (s == null)
			s = "0";
		eo.setProperty("marginheight", s);

		// encoding
		String encoding = pilot.getEncoding();
		if (encoding != null)
			eo.setProperty("encoding", encoding);

		element.setAsEmbeddedViewHolder(eo);
		mimeType = element.getAttribute(111);
		if (location != null) {
			Hashtable params = element.getAttributesAsHashtable();
			// add params
			DNode param = element.getFirstDChild();
			for(; param !=null; param = param.next) {
				if (param.getNameId() == 65) {
					DElement paramElement = (DElement) param;
					String name = paramElement.getAttribute(63);
					String value = paramElement.getAttribute(114);
					if (name != null && value != null)
						params.put(name.toLowerCase(), value);
				}
			}
			ContentLoader cl = new ContentLoader(location, mimeType);
			cl.setParams(params);
			cl.setIframe(true);
			pilot.getStorm().renderViewportContent(cl, eo);
		} else {
			if (mimeType == null)
				mimeType = "text/html";
			// empty viewport
			pilot.getStorm().clearVieportContent(mimeType, eo);
		}
	}

	Image loadImage(String location) {
        // The type is guessed from the extension only: a name ending in ".gif" in any case counts
        // as image/gif and everything else as image/jpeg.
        String mimeType = "image/jpeg";
        if (location.toLowerCase().endsWith(".gif"))
        	mimeType = "image/gif";
        
		if (! pilot.getStorm().isMimeTypeEnabled(mimeType) || !pilot.canLoadImages())
			return null;
		// A pooled image is prepared again with no observer, so it is not counted a second time.
		Image image = (Image) imagesByUrl.get(location);
		if (image == null) {
			// When the cache returns null, nothing is recorded and null is returned.
			if ((image = pilot.sdata.imageCache.getImage(location)) != null) {
				imagesByUrl.put(location, image);
				urlsByImage.put(image, location);
				// If the image already has a frame, all its bits, an error or an abort, it is
				// returned without being counted.
				int flags = pilot.sdata.imageCache.getAwtToolkit().checkImage(image, -1, -1, this);
				boolean done = (flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
						| ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
				if (done)
					return image;
				// Otherwise the count goes up before preparing with this pool as observer, so the
				// matching decrement in imageUpdate cannot come first.
				outstandingImages++;
				fireOutstandingImagesEvent();
				ThePilot.prepareImage(image, this);
			}
		} else {
			ThePilot.prepareImage(image, null);
		}
		return image;
	}

	/**
	 * Loading counts as done on a frame, all bits, an error or an abort, or once the pilot no
	 * longer allows images. Then the count drops, the URL is reported and false stops further
	 * updates. With only SOMEBITS and images allowed it returns true and the count stays.
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		boolean done = (flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
				| ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
		if (!done) {
			done = pilot == null || !pilot.canLoadImages();
		}
		if (done) {
			// A finished frame makes the cache run its animated-image check.
			if ((flags & (ImageObserver.FRAMEBITS)) != 0)
				pilot.sdata.imageCache.checkForAnimatedImagesBug();
			outstandingImages--;
			fireOutstandingImagesChange((String) urlsByImage.get(image));
			return false;
		}
		return true;
	}

	private ObjectPainter createEmbeddedViewport(DElement element, String mimeType, 
			String location, Hashtable params) {
		// Callers return earlier when both location and type are null, so reaching this with both
		// null is flagged as a bug.
		if (location == null && mimeType == null) Debug.bug();

		EmbeddedObject ev = new EmbeddedObject(pilot.getStorm(), element);
		
		// Scrolling, margins, name, height and width are copied into viewport properties only when
		// present in params.
		String s = (String) params.get("scrolling");
		if (s != null)
			ev.setProperty("scrolling", s);

		s = (String) params.get("marginwidth");
		if (s != null)
			ev.setProperty("marginwidth", s);

		s = (String) params.get("marginheight");
		if (s != null)
			ev.setProperty("marginheight", s);

		// encoding
		String encoding = pilot.getEncoding();
		if (encoding != null)
			ev.setProperty("encoding", encoding);

		// add name
		s = (String) params.get("name");
		if (s != null)
			ev.setProperty("name", s);

		// add height
		s = (String) params.get("height");
		if (s != null)
			ev.setProperty("height", s);
			
		// add width
		s = (String) params.get("width");
		if (s != null)
			ev.setProperty("width", s);

		// set default size
		String widthStr = (String) params.get("width");
		String heightStr = (String) params.get("height");
		int width, height;
		if (widthStr != null && heightStr != null && 
				(width = CSSUtil.parseLength(widthStr)) >= 0 && 
					(height = CSSUtil.parseLength(heightStr)) >= 0) {
			ev.setDefaultSize(width, height);
		}				
			
		element.setAsEmbeddedViewHolder(ev);
		// With no location the content URL is the document base URL; otherwise the location is
		// resolved against the document, and the referer is always the base URL.
		String baseUrl = null;
		if (location == null)
			baseUrl = element.doc.getBaseUrl();
		else
			baseUrl = element.doc.resolveUrl(location);
		ContentLoader cl = new ContentLoader(baseUrl, mimeType);
		cl.setReferer(element.doc.getBaseUrl());
		cl.setParams(params);
		// The page's onload waits for an applet until its init has run.
		if ("application/java".equals(mimeType))
			ev.onloadTag = pilot.getPilotViewport().addOnloadBlocker(ev);
		pilot.getStorm().renderViewportContent(cl, ev);	
		return ev;
	}

	private ObjectPainter createExtensionPainter(DElement element, Hashtable params) {
		return null;
	}

	/**
	 * Returns the attributes plus each param child that has both a name and a value, with the name
	 * lowercased. A later param with the same lowercased name replaces an earlier one or an
	 * attribute, and docbase is then set from the document base URL, replacing any param of that
	 * name.
	 */
	private Hashtable getElementParams(DElement element) {
		Hashtable params = element.getAttributesAsHashtable();
		if (params == null)
			params = new Hashtable();
		// add params
		DNode param = element.getFirstDChild();
		for(; param !=null; param = param.next) {
			if (param.getNameId() == 65) {
				DElement paramElement = (DElement) param;
				String name = paramElement.getAttribute(63);
				String value = paramElement.getAttribute(114);
				if (name != null && value != null)
					params.put(name.toLowerCase(), value);
			}
		}
		String baseHref = element.doc.getBaseUrl();
		if (baseHref != null)
			params.put("docbase", baseHref);
		return params;
	}

	/**
	 * Adds the owner document, the element and this pilot's viewport id to params, then nests the
	 * param children as Properties under "elementProperties", keeping their names in original
	 * case.
	 */
	private void putElementContext(DElement element, Hashtable params) {
		params.put("ownerDocument", element.getOwnerDocument());
		params.put("objectElement", element);
		params.put("creatorViewportId", pilot.getViewportId());
		// create nested properties
		Hashtable props = new Properties();

		// add params
		DNode param = element.getFirstDChild();
		for(; param !=null; param = param.next) {
			if (param.getNameId() == 65) {
				DElement paramElement = (DElement) param;
				String name = paramElement.getAttribute(63);
				String value = paramElement.getAttribute(114);
				if (name != null && value != null)
					props.put(name, value);
			}
		}
		params.put("elementProperties", props);
	}



}
