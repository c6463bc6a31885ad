/*
 * Drives one HTML view: it parses loaded or script-written markup into a DOM document, lays that
 * document out through a CSS layout for the chosen media, and turns framesets into child viewports
 * that load their own URLs. parse runs parseContent and then finalizeParsing, which handles the
 * fragment, margins, frames and refresh directives; clear resets the document, layout and object
 * pool between loads. Script access to window members such as event, Option and the body load,
 * unload, focus and blur handlers is routed through windowMemberCode and bodyHandlerIndex, and the
 * event being handled is kept on a static ThreadVar stack. Form control values and the scroll
 * position can be captured in a snapshot and applied again later.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.alg.ThreadVar;
import ice.util.io.IOKit;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

/**
 * The Pilot class controls the document display, script evaluation,
 * frameset content display and event triggering  
 */
public class ThePilot extends Pilot {
  // -- creation and startup

  private static final ThreadVar currentEvent = ThreadVar.create();
  
  // while true ignore invocations of dispose()
  private boolean disposed;
  /**
   * Storm-wide data fetched in init; it supplies the single-load flag, the font cache, the
   * fallback cookie set and the DOM factory, so init must run before any other method.
   */
  StormData sdata;
  /**
   * Copied from the loader at the start of parse; when true, processFrameset builds child
   * viewports but loads none of their URLs and fires viewport childrenReady instead.
   */
  boolean isFromHistory = false;
  /**
   * Picks renderVieportContentFully over renderViewportContent when processFrameset starts loading
   * frame children.
   */
  boolean isLoadedSynchronously = false;

  
  /**
   * Created once in init and reused across loads; resetDocument and dispose clear it rather than
   * replacing it.
   */
  private DDocument dDocument;
  private CSSLayout layout;
  /**
   * Replaced with a fresh pool on every resetDocument after the old one is disposed.
   */
  ObjectPool objectPool;
  private ComponentFactory componentFactory;
  /**
   * Non-null only after processFrameset has attached all child viewports; resetDocument and
   * dispose dispose it and set it back to null.
   */
  FramesetData framesetData;
  private boolean loadSingleOnly = false;
  /**
   * When set, frameset documents are laid out as ordinary pages and no child viewports are
   * created.
   */
  public static final boolean viewNoframes = Defs.booleanProperty("ice.pilots.html4.view_noframes");
 
  /** encoding for reading file or "null" if not set */
  private String encoding = null;
  /**
   * Encoding for the current load: resetDocument starts it from encoding or the charset in the
   * content type, and parseContent may replace it from the loader's content type or an HTTP
   * header.
   */
  private String charset = null;

  /**
   * Despite the name, this becomes true when the loader's own content type names a charset; it
   * then locks the lexer's encoding and stops HTTP headers from overriding the charset.
   */
  private boolean framesetContent = false;

  /**
   * Listener array rebuilt by DNodeListeners under the pilot's lock on each add or remove.
   */
  Object[] persistentDomListeners;
  DefaultEventHandler defaultEventHandler;
  /**
   * Non-null while a network parse or a document.write sequence is running; parseContent sets it
   * without setting parsing, so only writes can be finished by do_document_close.
   */
  private Lex2 lexer;
  private boolean parsing;
  /**
   * Cleared by stopLoading and restored by resetDocument; canLoadImages reports it.
   */
  private boolean handlersEnabled = true;
  /**
   * Count of reset and parse passes in progress; raised and lowered only under the pilot's lock so
   * nested or concurrent passes balance out.
   */
  volatile int noLayoutUpdate;
  
  /**
   * Builds the factory class name from the media, so "screen" loads
   * ice.pilots.html4.screen.TheFactory; any failure leaves componentFactory null, the layout is
   * then built for "none" and createComponent returns null.
   */
  public void init(String media) {
    super.init(media);
    sdata = StormData.get(getStorm());
    loadSingleOnly = sdata.getLoadSingleOnly();

    if(!"none".equalsIgnoreCase(media)) {
      try {
        Class clazz = Class.forName("ice.pilots.html4." + media + ".TheFactory");
        componentFactory = (ComponentFactory) clazz.newInstance();
      } catch(Exception ex) {
        if (Debug.ex) Debug.ex(ex);
      }
    }

    // The system default encoding is read here, before any viewport property can override it in
    // createComponent.
    encoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");
    // The document must exist before the layout, because createCSSLayout binds the matcher and
    // layout to it.
    dDocument = DOM.getInstance(sdata).createDDocument(this, true);
    objectPool = new ObjectPool(this);
    // The factory's media string must be one createCSSLayout accepts, otherwise init ends in
    // IllegalArgumentException.
    String usedMedia = (componentFactory == null) ? "none" : componentFactory.getMedia();
    layout = this.createCSSLayout(usedMedia, dDocument);
    
    defaultEventHandler = new DefaultActionHandler(this);
  } 

  /**
   * Reads the flag under the same lock dispose uses, so a caller never sees a half-set value.
   */
  public final boolean isDisposed() {
    synchronized(this) {
      return disposed;
    }
  }
  
  /**
   * Only the check-and-set runs under the lock, so exactly one caller passes on to the teardown,
   * which runs unlocked; a second call returns after the trace.
   */
  public void dispose() {
    synchronized(this) {
        if(disposed) {
          if(Debug.trace) Debug.traceStack("Double dispose, please report this to Acme");
          return;
        }
        disposed = true;
    }

    // Copied to a local so the disposed object is the one that was tested for null even if the
    // field changes meanwhile.
    FramesetData framesetData = this.framesetData;
    if(framesetData != null)
      framesetData.dispose();
    this.framesetData = null;
    this.persistentDomListeners = null;
    defaultEventHandler = null;
    if(componentFactory != null)
      componentFactory.dispose();
    // Layout, pool and document are cleared before the superclass teardown, which may still reach
    // this pilot.
    layout.clear();
    objectPool.dispose();
    dDocument.clear();
    super.dispose();
  }
  
  /**
   * This method creates CSSLayout object for
   * specified media type. It might be overridden 
   * in subclasses.
  */
  protected CSSLayout createCSSLayout(String media, DDocument doc) {    
    // Returns null for "print" when the document is a frameset, so createPrinter can also return
    // null; any media other than screen, none or print throws IllegalArgumentException.
    CSSMatcher matcher = new CSSMatcher(media, this.sdata, doc);  
    CSSLayout layout = null;
    if (media.equals("screen") || media.equals("none")) {
      layout = new CSSLayout(this.sdata, doc, matcher);
    } 
    else if (media.equals("print")) {
      if(!doc.isFrameset)
        layout = new ThePrinter(this.sdata, doc, matcher);
    } 
    else
      throw new IllegalArgumentException();
    
    return layout;
  }

  /**
   * Fills the caller's Dimension with the laid-out document size and returns the same object.
   */
  public Dimension getDocumentDimension(Dimension dim) {
    dim.width = layout.getWidth();
    dim.height = layout.getHeight();
    return dim;
  }

  /**
   * Leaves the caller's values unchanged when the layout has no doc pane yet, for example before
   * createComponent.
   */
  public Dimension getViewDimension(Dimension dim) {
    if(layout.docPane != null) {
      dim.width = layout.docPane.getPaneWidth();
      dim.height = layout.docPane.getPaneHeight();      
    }
    return dim;
  }

  public void setEncoding(String enc) {
    this.encoding = enc;
  }

  public String getEncoding() {
    return encoding;
  }

  /**
   * HTTP headers are stored with a "_http_" prefix and a lower-cased key by parseContent, so an
   * entry such as "refresh" reads header Refresh.
   */
  public String getPageInfo(String entry) {
    return dDocument.getHttpProperty("_http_"+entry);
  }
  
  // -- view
  public Component createComponent() {

    // viewport settings could override default encoding
    {
      // A viewport-specific encoding replaces the default from init before any content is parsed.
      String encod = (String)getViewportProperty("encoding");
      if(encod != null)
        encoding = encod;
    }

    // Without a factory or doc pane there is no visible component, and the method returns null.
    if(componentFactory != null) {
      DocPaneXml docPane = componentFactory.createDocPane();
      if(docPane != null) {
        // 0 = default scrollbars, 1 = always on, 2 = off
        int scrollbarsDegree = 0;
        {
          // Only exact "yes" or "no", ignoring case, change the degree; "auto" or any other value
          // keeps the default 0.
          String scrolling = (String)getViewportProperty("scrolling");
          if(scrolling != null) {
            if(scrolling.equalsIgnoreCase("yes"))
              scrollbarsDegree = 1;
            else if(scrolling.equalsIgnoreCase("no"))
              scrollbarsDegree = 2;
          }
        }

        docPane.init(scrollbarsDegree);
        // The pane is bound to the layout here; layout.docPane is what gotoRef, getViewDimension
        // and getSnapshot later read.
        docPane.bind(this, layout);
        return docPane.getPaneComponent();
      }
    }
    return null;
  }

  /**
   * Builds a separate print layout over the same document; the cast yields null when
   * createCSSLayout refuses a frameset.
   */
  public StormPrinter createPrinter() {
    return (StormPrinter)createCSSLayout("print", dDocument);
  }

  void putBaseUrl(String baseUrl) {
    getPilotViewport().setBaseUrl(baseUrl);
  }

  public boolean refExists(String ref) {
    return layout.refExists(ref);
  }

  /**
   * A null ref scrolls to the top, a ref known to the layout scrolls to its vertical position, and
   * "top" in any case scrolls to the top only when no element answers to that name.
   */
  public void gotoRef(String ref) {
    DocPane docPane = layout.docPane;
    if(docPane == null)
      return;
    if(ref == null) {
      docPane.setScrollPosition(0, 0);
      return;
    } 
    int pos = layout.getRefPos(ref);
    if(pos >= 0) {
      docPane.setScrollPosition(0, pos);
    } else if("top".equalsIgnoreCase(ref)) {
      docPane.setScrollPosition(0, 0);
    }
    // return without scrolling for non-existent refs (no top reference too)
    return;
  }

  // -- API for Script Environment
  public final Document getDocument() {
    return getDDocument();
  }

  public DDocument getDDocument() {
    return dDocument;
  }

  final CSSLayout getCSSLayout() {
    return layout;
  }

  public TheView getView() {
    return layout.theView;
  }

  public DocPane getDocPane() {
    return layout.docPane;
  }

  
  /**
   * Relies on layout.selection always being set; the text comes from its toString.
   */
  public String getSelectedText() {
    return layout.selection.toString();
  }

  /**
   * Each call builds a new Search over the current document and layout, so search state is not
   * shared between callers.
   */
  public Search getSearch() {    
    return new Search(this.dDocument, this.layout);    
  }

  // -- execution call bridges
  Object doScriptEval(String language, String code, String path, int line) {
    if(code != null && code.length() != 0) {
      Scripter scripter = getStorm().getScripter(language);
      if(scripter != null)
        return scripter.eval(getPilotViewport(), code, path, line);
    }
    return null;
  }

  /**
   * With no scripter for the language the handler counts as returning true, so the default action
   * is not prevented.
   */
  private boolean runScriptHandler(String language, Object handler, DynamicObject event,
                                   DynamicObject thisObj)
  {
    Scripter scripter = getStorm().getScripter(language);
    if(scripter == null)
      return true;
    return scripter.evalEventHandler(getPilotViewport(), thisObj, handler, event);
  }

  // -- loading & rendering

  void do_document_write(String text) {
    boolean doParsing = false;
    if(lexer == null) {
      // Clearing runs resetDocument through the storm before the new builder attaches to
      // dDocument.
      getStorm().clearContent("text/html", getViewportId());
      DOMBuilder builder = new DOMBuilder(dDocument, this);
      lexer = new Lex2(builder);
      doParsing = true;
      parsing = true;
    }
    lexer.appendGeneratedContent(text);
    try {
      // The first argument is true only for the write that created the lexer.
      lexer.parse(doParsing, false);
    }
    catch(IOException ex) {
      if (Debug.ex) Debug.ex(ex);
    }
  }

  /**
   * Does nothing unless a write sequence is open; parseContent never sets parsing, so a close
   * during a network parse returns here.
   */
  void do_document_close() {
    if(lexer == null || !parsing)
      return;
    parsing = false;
    try {
      // Final parse pass; the lexer is dropped afterwards and the document is finalized with no
      // location, so no fragment is scrolled to.
      lexer.parse(false, true);
    }
    catch(IOException ex) {
      if (Debug.ex) Debug.ex(ex);
    }
    lexer = null;
    this.finalizeParsing(null);
  }

  /**
   * Sizes below 4, and strings that fail to parse and fall back to -1, leave the font cache
   * unchanged; image animation defaults to on when its property is absent.
   */
  private void applyFontProperties() {
    layout.doImageAnimation = Defs.sysPropertyBoolean("ice.pilots.html4.imageAnimation", true);

    try {
    String str = Defs.sysProperty("ice.pilots.html4.minFontSize");
    if(str != null) {
      int size = CSSUtil.parseInt(str, -1);
      if(size >= 4)
        sdata.fontCache.setMinFontSize(size);
    }

    str = Defs.sysProperty("ice.pilots.html4.baseFontSize");
    if(str != null) {
      int size = CSSUtil.parseInt(str, -1);
      if(size >= 4)
        sdata.fontCache.setBaseFontSize(size);
    }

    str = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
    if(str != null)
      sdata.fontCache.setBaseFontFamily(str);
      
    } catch(NumberFormatException ex) {
    }
  }

  /**
   * Reapplies the font properties and lays out the document again
   * without loading data.
   */
  public void refresh() {
    // Font settings are reapplied first so the mutated document is laid out with the current
    // sizes.
    applyFontProperties();
    dDocument.mutate();
    layout.validateLayout();
  }

  protected void setZoom(int zoom) {
    layout.setLayoutZoom(zoom);
  }

  /**
   * Only the layout is cleared; the document stays in memory and resume lays it out again through
   * refresh.
   */
  public void suspend() {
    if(layout != null)
      layout.clear();
  }

  public void resume() {
    refresh();
  }
  
  /**
   * The counter brackets the reset even if it throws, so layout updates are held off only while
   * the reset runs.
   */
  public void clear(String contentType) {
    synchronized(this) {
      ++noLayoutUpdate;
    }
    try {
      resetDocument(contentType);
    } finally {
      synchronized(this) {
        --noLayoutUpdate;
      }
    }
  }

  /**
   * Expects a non-null content type; the unload event goes out before layout, pool and document
   * are cleared, so handlers still see the old page.
   */
  private void resetDocument(String contentType) {
    handlersEnabled = true;
    
    FramesetData framesetData = this.framesetData;
    if(framesetData != null)
      framesetData.dispose();
    this.framesetData = null;
      
    // unload event
    dDocument.processEvent(14, dDocument.getDBody());
    
    layout.clear();
    objectPool.dispose();
    
    objectPool = new ObjectPool(this);

    dDocument.clear();
    dDocument.clearHttpProperties();

    if(CSSLayout.forceGC)
      System.gc();

    // Examples: "text/html" holds "html" at index 5 and enables HTML mode; "application/x-unknown"
    // matches "unknown"; a type starting with "html" at index 0 does not count.
    String tmp = contentType.toLowerCase();
    if (Debug.trace) {
      Debug.trace("contentType ==" + contentType + " tmp == " + tmp);
    }
    if (tmp.indexOf("html") > 0 ||
        tmp.indexOf("unknown") >= 0) {
      // an "unknown" mimetype is processed as text/html
      dDocument.setHtmlMode(true);
    } 
    else
      dDocument.setHtmlMode(false);

    // Example: "text/html; charset=UTF-8" finds '=' after "charset" and sets UTF-8; with no
    // charset the default encoding stays.
    charset = encoding;
    int charsetIndex = tmp.indexOf("charset");
    if (charsetIndex > 0) {
      int cIndex = contentType.indexOf('=', charsetIndex);
      if (cIndex > 0)
        charset = contentType.substring(cIndex + 1).trim();
    }

    // Each load starts with the encoding unlocked until parseContent sees a charset in the
    // loader's content type.
    this.framesetContent = false;

    applyFontProperties();

    firePropertyChange("title", null, ""); /* try to clear title */
    
  }

  public void stopImageAnimation() {
    layout.doImageAnimation = false;
  }

  /**
   * Images stop loading and canLoadImages turns false until the next reset turns it back on.
   */
  public void stopLoading() {
    handlersEnabled = false;
    objectPool.stopImageLoading();
  }

  public void onLowMemory() {
    stopLoading();
  }

  /**
   * Listeners are kept on the pilot, not on the document, and the array is replaced under the
   * pilot's lock.
   */
  public void addPersistentDOMEventListener(String type, EventListener listener, 
                                            boolean useCapture) {
    synchronized(this) {
      persistentDomListeners = DNodeListeners.
        addEventListener(persistentDomListeners, type, useCapture, listener);
    }
  }
  
  public void removePersistentDOMEventListener(String type, EventListener listener, 
                                            boolean useCapture) {
    synchronized(this) {
      persistentDomListeners = DNodeListeners.
          removeEventListener(persistentDomListeners, type, useCapture, listener);
    }
  }


  public DefaultEventHandler getDefaultEventHandler() {
    return defaultEventHandler;
  }

  /**
   * A null handler is refused with IllegalArgumentException, so getDefaultEventHandler stays
   * non-null until dispose.
   */
  public void setDefaultEventHandler(DefaultEventHandler handler) {
    if(handler == null)
      throw new IllegalArgumentException();
    defaultEventHandler = handler;
  }

  
  /**
   * The counter is lowered before finalizeParsing, so frames, margins and refresh are applied with
   * layout updates allowed; they are skipped entirely when a stop was requested.
   */
  public void parse(ContentLoader loader) throws IOException {

    this.isFromHistory = loader.isFromHistory();
    
    synchronized(this) {
      ++noLayoutUpdate;
    }
    try {
      this.parseContent(loader);
    } finally {
      synchronized(this) {
        --noLayoutUpdate;
      }
    }
    if (!getPilotViewport().isStopRequested()) {
      this.finalizeParsing(loader.getLocation());
    }
  }
  
  /**
   * Headers are read before the input stream is opened, so cookies, the HTTP properties and the
   * charset are settled before the first byte is parsed.
   */
  private void parseContent(ContentLoader loader)
      throws IOException {

    DOMBuilder builder = new DOMBuilder(dDocument, this);
    Lex2 lex = new Lex2(builder);
    lexer = lex;

    // Falls back to the storm's shared cookie set when the loader has none.
    dDocument.cookieSet = loader.getCookieSet();
    if(dDocument.cookieSet == null)
      dDocument.cookieSet = sdata.getCookieSet();
    try {
      {
        // A charset in the loader's content type wins over every HTTP header and locks the
        // encoding.
        String typeCharset = extractCharset(loader.getContentType());
        if(typeCharset != null) {
          charset = typeCharset;
          framesetContent = true;
        }
      }

      // Header indexes start at 1 and the loop ends at the first index lacking a key or a value.
      for(int i = 1;; ++i) {
        String key = loader.getHeaderFieldKey(i);
        String value = loader.getHeaderField(i);
        if(key == null || value == null)
          break;
        // Set-Cookie headers go to the cookie set and are not stored among the HTTP properties.
        if(key.equalsIgnoreCase("set-cookie"))
          dDocument.setCookie(value);
        else {
          // with -Dhttp.useCharset=true the content-type header may supply the charset
          String propCharset = System.getProperty("http.useCharset");
          if( propCharset != null
              && propCharset.equalsIgnoreCase("true") 
              && !framesetContent
              ) {
            if(key.equalsIgnoreCase("content-type")) {
              String httpCharset = extractCharset(value);
              if(httpCharset != null)
                charset = httpCharset;
            }
          }
          
          dDocument.setHttpProperty("_http_" + key.toLowerCase(), value);
        }
      }
      // A failure to read the request's referer is swallowed, so it can never abort the load.
      try {
        String referrer = loader.getRequestProperty("referer");
        if(referrer != null)
          dDocument.setHttpProperty("_http_referer", referrer);
      } catch(Throwable ex) {}

      InputStream in = loader.getInputStream();

      // A loader without a stream ends the parse with an IOException naming the location.
      if (in == null) {
        throw new IOException("Could not connect to: " + loader.getLocation());
      }

      String loc = loader.getLocation();
      if (loc != null) {
        firePropertyChange("location", null, loc);
      }

      // The charset is given both to the document and to the lexer; after parsing, the document
      // takes the encoding the lexer actually used.
      dDocument.setDefaultCharset(this.charset);
      lex.setInputStream(in, this.charset);
      lex.setLockedEncoding(this.framesetContent);
      try {
        lex.parse();

        if (Debug.trace && dDocument == null) {
          Debug.trace("do_parse: Document is null");
        }

        if (dDocument != null) {
          dDocument.setDefaultCharset(lex.getEncoding());
        }
      } 
      catch (OutOfMemoryError oom) {
        throw new ICEException(1, 3, 2);
      } 
      catch (RuntimeException ex) {
        if (Debug.ex) Debug.ex(ex);
        if(Debug.trace) Debug.trace("Do not be scared - this exception is caught!");
        throw new IOException("Parsing problem");
      }
      catch(IOException ex) {
        throw ex;
      }
      finally {
        // The stream is closed on every path, including the rethrown failures.
        in.close();
      }
    }
    finally {
      // Clearing the lexer marks the end of the network parse; onLayoutEnd waits for this before
      // updating scrollbars.
      lexer = null;
    }
  }

  /**
   * Example: "text/html; charset=UTF-8" returns "UTF-8"; a type with no "charset", no '=' after
   * it, or '=' as the last character returns null; the search is case-insensitive but the value
   * keeps its case.
   */
  static String extractCharset(String ctypeVal) {
    String ctype = ctypeVal.toLowerCase();
    int index = 0;
    if ((index = ctype.indexOf("charset")) == -1) {
      return null;
    }
    if ((index = ctypeVal.indexOf('=', index)) == -1) {
      return null;
    }
    if (index == ctypeVal.length() - 1) {
      return null;
    }
    return ctypeVal.substring(index + 1).trim();
  }
  
  /**
   * Frameset pages have no layout of their own to refresh, so they report rendering end and zero
   * outstanding images at once.
   */
  public void parsingDone() {
    if (dDocument != null && framesetData != null) {
      firePropertyChange("contentRendering", null, "end");
      firePropertyChange("outstandingImages", null, "0");
    } else if(dDocument != null) {
      layout.refresh(true);
    }
  }

  
  /**
   * Frameset pages are split into child viewports; other pages get the fragment, margins and
   * refresh handling.
   */
  private void finalizeParsing(String loc) {
    if (Debug.trace && dDocument == null) {
      Debug.trace("finalize_parsing: Document is null");
    }

    if (dDocument == null) {
      return;
    }

    if (dDocument.isFrameset && !viewNoframes && !this.loadSingleOnly) {
      this.processFrameset();
    } else {
      // Check for ref
      if (loc != null) {
        // Example: "page.html#sec" has '#' at 9, so refIndex 10 and ref "sec"; a location without
        // '#' gives 0 and a trailing '#' gives the full length, and both are skipped.
        int refIndex = 1 + loc.indexOf('#');
        if (refIndex > 0 && refIndex < loc.length()) {
          String ref = loc.substring(refIndex);
          layout.setWaitForRef(ref);
        }
      }

      {
        String marginwidth = (String)getViewportProperty("marginwidth");
        String marginheight = (String)getViewportProperty("marginheight");
        // Viewport margins, typically set by a parent frame, are copied onto the body as
        // attributes and the document is mutated so the next layout uses them.
        if(marginwidth != null || marginheight != null) {
          DElement bodyNode = dDocument.getDBody();
          if(bodyNode != null) {
            // 58 = marginwidth, 57 = marginheight attribute ids
            if(marginwidth != null)
              bodyNode.setAttribute(58, marginwidth);
            if(marginheight != null)
              bodyNode.setAttribute(57, marginheight);
            dDocument.mutate();
          }
        }
      }
    }

    // An HTTP Refresh header schedules a refresh as a meta refresh does.
    String refreshHeader = dDocument.getHttpProperty("_http_refresh");
    if(refreshHeader != null)
      setupRefresh(refreshHeader);

    DNode head = dDocument.getHead();
    if(head != null) {
      for(DNode node = head.getFirstDChild(); node != null; node = node.next) {
        // <meta http-equiv="refresh" content="...">
        if(node.getNameId() == 57) {
          // Only meta elements whose attribute 49 equals "refresh" in any case and that carry
          // attribute 31 are used.
          DElement meta = (DElement)node;
          String equiv = meta.getAttribute(49);
          if(equiv == null || !equiv.equalsIgnoreCase("refresh"))
            continue;
            String content = meta.getAttribute(31);
            if(content == null)
              continue;
            setupRefresh(content);
        }
      }

      return;
    }

  }

  /**
   * Scrollbars are updated only after the network parse has finished and a body and doc pane
   * exist, using the document's text direction.
   */
  void onLayoutEnd() {
    this.firePropertyChange("contentRendering", null, "end");
    if(lexer == null && dDocument.getDBody() != null && layout.docPane != null)
      layout.docPane.updateScrollbars(dDocument.isRTL());
  }

  /**
   * Pages with a body get a load event on it; frameset pages, which have none, forward onload to
   * the frameset data.
   */
  public void onLoadingDone() {
    firePropertyChange("contentRendering", null, "finished");
    objectPool.fireOutstandingImagesEvent();
    DElement bodyNode = dDocument.getDBody();
    if(bodyNode != null) {
      // load event
      dDocument.processEvent(dDocument.createDOMEvent(13, bodyNode));
    } else {
      FramesetData framesetData = this.framesetData;
      if(framesetData != null)
        framesetData.sendFramesetOnload();
    }
  }

  boolean canLoadImages() {
    return handlersEnabled;
  }
  
  /**
   * Recomputes the grid of a frameset already built by processFrameset; it does nothing before
   * then or for a null element.
   */
  void updateFrameset(DElement frameset) {
    if(frameset == null)
      return;

    FramesetData framesetData = this.framesetData;
    if(framesetData == null)
      return;

    int[] divsX, divsY;
    int[] symbX, symbY;

    // 28 = cols, 92 = rows attribute ids
    String coordsX = frameset.getAttribute(28);
    String coordsY = frameset.getAttribute(92);

    // Example: without a cols value the frameset is one column holding 100 percent; with one,
    // CoordsList supplies parallel arrays of values and their types.
    if(coordsX != null) {
      CoordsList coordsList = new CoordsList(coordsX);
      divsX = coordsList.getListOfValues();
      symbX = coordsList.getListOfTypes();
    } else {
      // default
      divsX = new int[1];
      divsX[0] = 100;
      symbX = new int[1];
      symbX[0] = CoordsList.PERCENT;
    }

    if(coordsY != null) {
      CoordsList coordsList = new CoordsList(coordsY);
      divsY = coordsList.getListOfValues();
      symbY = coordsList.getListOfTypes();
    } else {
      // default
      divsY = new int[1];
      divsY[0] = 100;
      symbY = new int[1];
      symbY[0] = CoordsList.PERCENT;
    }

    framesetData.updateFramesetInfo(frameset, divsX, symbX, divsY, symbY);
  }

  /**
   * Walks the frameset subtree depth-first from the first frameset, calling beginFrameset on
   * entering and endFrameset on leaving each frameset, and creates a viewport for every frame the
   * frameset data accepts.
   */
  protected void processFrameset() {
    // get all framesets:
    NodeList l = dDocument.getElementsByTagName("frameset");

    if(l.getLength() == 0)
      return;
    
    // Any older frameset data is disposed, but the new one is stored in the field only after all
    // child viewports are attached.
    FramesetData framesetData = this.framesetData;
    if(framesetData != null)
      framesetData.dispose();
    
    framesetData = new FramesetData(this);

    StormBase storm = getStorm();
    int[] divsX, divsY;
    int[] symbX, symbY;

    Vector<String> urls = new Vector<String>(); // string of urls
    Vector<Viewport> viewports = new Vector<Viewport>(); // created viewports

    DNode firstFrameset = (DNode)l.item(0);
    boolean firstLoop = true;

    // The walk stops when it climbs back to the first frameset; a first frameset with no children
    // ends it on the first pass.
    for (DNode node = firstFrameset; true;) {
      DElement elem = (DElement)node;
      // 34 = <frameset>
      if(elem.tagId == 34) {
        // onresize attribute
        if(elem.getAttribute(123) != null) {
          getViewportContainer().addComponentListener
            (new OnresizeListener(elem, dDocument));
        }

        // calculate divisors X and Y from cols (28) and rows (92):
        String coordsX = elem.getAttribute(28);
        String coordsY = elem.getAttribute(92);

        if(coordsX != null) {
          CoordsList coordsList = new CoordsList(coordsX);
          divsX = coordsList.getListOfValues();
          symbX = coordsList.getListOfTypes();
        } else {
          // default
          divsX = new int[1];
          divsX[0] = 100;
          symbX = new int[1];
          symbX[0] = CoordsList.PERCENT;
        }

        if(coordsY != null) {
          CoordsList coordsList = new CoordsList(coordsY);
          divsY = coordsList.getListOfValues();
          symbY = coordsList.getListOfTypes();
        } else {
          // default
          divsY = new int[1];
          divsY[0] = 100;
          symbY = new int[1];
          symbY[0] = CoordsList.PERCENT;
        }

        // create frames divider for this frame set:
        FramesDivider dividerCompHandler;
        // The outermost frameset gets no divider; nested ones get a divider that takes frameborder
        // and border from their parent element.
        if(firstLoop) {
          // the first frameset has no divider
          dividerCompHandler = null;
          firstLoop = false;
        } else {
          Component dividerComp = layout.docPane.createFramesDividerComponent();
          dividerCompHandler = new FramesDivider(dividerComp);

          // noresize attribute
          String noresize = elem.getAttribute(65);
          if(dividerComp != null) {
            // The divider reacts to the mouse only when noresize is absent or literally "false",
            // so any other value, even empty, makes it fixed.
            if((noresize == null) || (noresize.equalsIgnoreCase("false"))) {
              // can be resized
              dividerComp.addMouseListener(dividerCompHandler);
              dividerComp.addMouseMotionListener(dividerCompHandler);
            }
          }

          // get frameborder (43) and border (13) from parent:
          DElement parentElem = (DElement)elem.getDParent();
          String frameBorder = parentElem.getAttribute(43);
          if(frameBorder != null)
            dividerCompHandler.setProperty("frameborder", frameBorder);
          String border = parentElem.getAttribute(13);
          if(border != null)
            dividerCompHandler.setProperty("border", border);
        }


        framesetData.beginFrameset(elem, divsX, symbX, divsY, symbY,
                                   dividerCompHandler);
        
      // 33 = <frame>
      } else if(elem.tagId == 33) {
        // src (102) and name (63) attributes
        String src = elem.getAttribute(102);
        String name = elem.getAttribute(63);

        // A missing src becomes an empty string, which later leaves that frame unloaded; a
        // non-empty src is resolved against the document.
        if(src == null)
          src = "";

        if(src.length() > 0) {
          src = dDocument.resolveUrl(src);          
        }
        
        // An empty name is treated like no name when the child viewport is created.
        if(name != null && name.length() == 0)
          name = null;
        Viewport childViewport = new Viewport(getStorm(), name);
        childViewport.setFrameArrayMember();
        
        Component dividerComp = layout.docPane.createFramesDividerComponent();
        FramesDivider dividerHandler = new FramesDivider(dividerComp);

        // Frames the frameset data refuses are left out of both lists, so urls and viewports stay
        // index-aligned.
        if(framesetData.addFramesetChild(childViewport, dividerHandler)) {
          // successfully added to frameset, add to lists of frames
          viewports.addElement(childViewport);
          urls.addElement(src);

          // set the properties scrolling (97), marginwidth (58), marginheight (57):
          String value = elem.getAttribute(97);
          if(value != null)
            childViewport.setProperty("scrolling", value);
          
          value = elem.getAttribute(58);
          if(value != null)
            childViewport.setProperty("marginwidth", value);
          value = elem.getAttribute(57);
          if(value != null)
            childViewport.setProperty("marginheight", value);
          
          // get properties from parent:
          DElement parentElem = (DElement)elem.getDParent();
          String frameBorder = parentElem.getAttribute(43);
          if(frameBorder != null)
            dividerHandler.setProperty("frameborder", frameBorder);
          String border = parentElem.getAttribute(13);
          if(border != null)
            dividerHandler.setProperty("border", border);
          
        // noresize
          String noresize = elem.getAttribute(65);
          if(dividerComp != null) {            
            if((noresize == null) || (noresize.equalsIgnoreCase("false"))) {
              // can be resized
              dividerComp.addMouseListener(dividerHandler);
              dividerComp.addMouseMotionListener(dividerHandler);
            }
          }
        }
      }

      // A frameset with children is entered; otherwise the walk climbs parents, closing each
      // frameset it leaves, until a following sibling exists or the first frameset is reached.
      if(elem.tagId == 34 && node.getFirstDChild() != null) {
        // step into it
        node = node.getFirstDChild();
      }
      else {
        // an empty frameset ends where it begins
        if(elem.tagId == 34)
          framesetData.endFrameset();
        // step out of it and step to next if possible
        while(node != firstFrameset && node.next == null) {
          // step out if needed
          node = node.parent;
          if(node.getNameId() == 34) {
            framesetData.endFrameset();
          }
        }
        // we have nodes for next loop...
        if(node != firstFrameset)
          node = node.next;
      }

      if(node == firstFrameset)
        break;
    }
    
    // remove this component from its container:
    Viewport pilotViewport = getPilotViewport();
    // The pilot's own component is removed so the children can be placed in the same container.
    pilotViewport.removePilotComponent();
    
    // add frames:
    for(int i=0, s=viewports.size() ; i != s; ++i) {
      // set container
      Viewport childViewport = viewports.elementAt(i);
      childViewport.setContainer(pilotViewport.getContainer());
      pilotViewport.addChild(childViewport);
    }

    // Publishing here lets updateFrameset and onLoadingDone see the new data before any child
    // starts loading.
    this.framesetData = framesetData;

    // create the pilots after everything is set
    for(int i=0, s=viewports.size() ; i != s; ++i) {
      Viewport viewport = viewports.elementAt(i);
      String spec = urls.elementAt(i);
      // Every child is cleared even if it will not load, so it starts from an empty HTML document.
      storm.clearVieportContent("text/html", viewport);
      if(spec.length() == 0 || this.isFromHistory)
        continue;
      // Each child request sends the parent document's base URL as its referer.
      ContentLoader childLoader = getUrlMaster().createLoader(spec);
      childLoader.setReferer(this.dDocument.getBaseUrl());
      
      if(isLoadedSynchronously)
        storm.renderVieportContentFully(childLoader, viewport);
      else {
        // Notice: let Storm handle the content Loading
        storm.renderViewportContent(childLoader, viewport);
      }
    }
    
    
    if(isFromHistory) {
      firePropertyChange("viewport", null, "childrenReady");
    }
  }

  // -- DOM utility
  protected boolean allowedToRunHandler(DOMEvent e, DNode target) {
    // Event 19 on a form element runs its handler only when the form is the event's own target,
    // not when the event arrives from a descendant.
    switch(e.getTypeId()) {
      // allow onsubmit to run only if it was on the real target
    case 19:
      if(target instanceof DFormElement && e.getTarget() != target)
        return false;
    }
    return true;
  }

  /**
   * Returning null lets the scripter run body or frameset load and unload handlers with the window
   * as this.
   */
  protected DynamicObject getScriptHandlerThis(DNode current, DOMEvent e) {
    DNode thisDynamic = current;
    // <body> (13) or <frameset> (34) with load (13) or unload (14) event
    if((current.tagId == 13 || current.tagId == 34) && 
       (e.typeId == 13 || e.typeId == 14))
    {
      // onLoad/onUnload on BODY is called on Window 
      thisDynamic = null;
    }
    return thisDynamic;
  }

  protected void evalScriptHandlerListeners(DNode current,
                                            DOMEvent e,
                                            Object code)
  {
    if(code == null || !allowedToRunHandler(e, current)) {
      return;
    }
    DynamicObject thisObj = getScriptHandlerThis(current, e);
    // The event is pushed so window.event reads it during the handler and is restored in finally,
    // so nested handlers unwind properly even when the script throws.
    DOMEvent saveEvent = (DOMEvent)currentEvent.push(e);
    boolean result = true;
    try {
      final String language = "ECMAScript";
      result = runScriptHandler(language, code, e, thisObj);
    } finally {
      currentEvent.restore(saveEvent);
    }
    // for event types 5 and 7 the handler result is inverted
    if(e.typeId == 5 || e.typeId == 7)
      result = !result;
    if(!result) {
      e.preventDefault();
    }
  }

  // --
    public static void addColorDefinition(String id, Color color) {
      CSSUtil.addColorDefinition(id, color);
    }  
  
  public static DStyleSheet getUserStyleSheet(StormBase sdata) {
    return CSSManager.getUserStyle(StormData.get(sdata));
  }

  // -- scripting
  protected Object script_createOption(Object[] args) {
    // 63 = <option>
    DOptionElement option = (DOptionElement)dDocument.createElement(63);
    if (args.length >= 1) {
      Object textVal = args[0];
      option.setText(textVal == null ? "" : textVal.toString());
      if(args.length >= 2) {
        Object value = args[1];
        option.setValue(value == null ? "" : value.toString());
      }
    }
    return option;
  }

  protected Object script_createActiveXObject(String classId) {
    // Only this one class id is recognised; it yields a new document from the same DOM, with false
    // where init passes true; other ids give null.
    if("Msxml2.DOMDocument".equals(classId)) {
      if(Debug.trace) Debug.trace("WindowObj.script_ActiveXObject " + 2);
      return dDocument.getDom().createDDocument(this, false);
    }
    return null;
  }

  protected Object script_getDOMImplementation() {
    return dDocument.getDom();
  }

  public final DynamicObject getDocumentObject() {
    return getDDocument();
  }

  // -- dynamic
  // returns the body attribute id minus one, or -1 if the name is not a body handler
  private int bodyHandlerIndex(String memberName) {
    String handlerName = null;
    int id = 0;
    int len = memberName.length();
    if(len == 6) {
      char ch = memberName.charAt(2);
      if(ch == 'b') {
        handlerName = "onblur";
        id = 70;
      } else if(ch == 'l') {
        handlerName = "onload";
        id = 78;
      }
    } else if(len == 7) {
      handlerName = "onfocus";
      id = 74;
    } else if(len == 8) {
      handlerName = "onunload";
      id = 87;
    }
    // The identity test is a shortcut for interned names; equals decides for every other string.
    if(handlerName != null && handlerName != memberName && !handlerName.equals(memberName)) {
      id = 0;
    }
    return id - 1;
  }

  /**
   * Handlers set before the body exists are kept by attribute index until
   * moveToBodyTmpBodyEventHandlers copies them.
   */
  private void putTmpBodyHandler(int id, Object value) {
    if(tmpBodyEventHandlers == null)
      tmpBodyEventHandlers = new HashArray();
    tmpBodyEventHandlers.put(id, value);
  }

  private Object getTmpBodyHandler(int id) {
    return tmpBodyEventHandlers != null ? tmpBodyEventHandlers.get(id) : null;
  }

  HashArray tmpBodyEventHandlers;

  /**
   * The field is cleared first, so the handlers are moved only once; when no body exists yet they
   * are dropped.
   */
  void moveToBodyTmpBodyEventHandlers() {
    HashArray handlers = tmpBodyEventHandlers;
    tmpBodyEventHandlers = null;
    if(handlers == null)
      return;
    DNode body = dDocument.getDBody();
    if(body == null)
      return;
      // just copy handlers with no notifications
      HashArray.Iterator i = handlers.newIterator();
      i.start();
      while(!i.done()) {
        HashArray.Entry e = i.entry();
        body.setDAttr(e.index(), e.value, false);
        i.next();
      }
    }
  
  public Object getDynamicValueOnWindow(DynamicObject wrap, String name, DynEnv dynEnv) {
    // Negative codes return a method wrapper that execDynamicMethodOnWindow later calls; positive
    // codes are plain values; 0 falls through to body handlers and then to the superclass.
    int code = windowMemberCode(name);
    if(code < 0)
      return dynEnv.wrapMethod(wrap, name);
    if(code > 0)
      return windowValue(code, dynEnv);
    
    // check if the member may be taken from <body>
    int bodyHandler = bodyHandlerIndex(name);
    if(bodyHandler >= 0) {
      // return handler from <body> or the temp value in case
      // <body> is not available yet
      DNode body = dDocument.getDBody();
      Object value;
      if(body != null) {
        // With a body the handler is read live from its slot, so a value stored earlier through
        // the temp map is visible once it has been moved.
        value = body.getSlot(name, dynEnv);
      } else {
        value = getTmpBodyHandler(bodyHandler);
      }
      return value; 
    }
    return super.getDynamicValueOnWindow(wrap, name, dynEnv);    
  }
  
  public int setDynamicValueOnWindow(DynamicObject wrap, String name, Object value, DynEnv dynEnv) {
    int code = windowMemberCode(name);
    // Assigning to a window method name such as Option is answered with 2 and nothing is stored.
    if(code < 0)
      return 2;
    if(code > 0)
      return setWindowValue(code, value, dynEnv);
    
    // check if the member may be saved in <body>
    int bodyHandler = bodyHandlerIndex(name);
    if(bodyHandler >= 0) {
      // save handler in <body> or temp storage if <body> is not available yet
      DNode body = dDocument.getDBody();
      if(body != null) {
        // The value is stored without change notifications, as moveToBodyTmpBodyEventHandlers also
        // does for values kept before the body existed.
        body.setDAttr(bodyHandler, value, false);
      } else {
        putTmpBodyHandler(bodyHandler, value);
      }
      return 1;
    }
    return super.setDynamicValueOnWindow(wrap, name, value, dynEnv);
  }
  
  public Object execDynamicMethodOnWindow(DynamicObject wrap, String name, Object[] args, DynEnv dynEnv) {
    int code = windowMemberCode(name);
    if(code < 0) {
      return execWindowMethod(code, args, dynEnv);
    }
    return super.execDynamicMethodOnWindow(wrap, name, args, dynEnv);    
  }

  /**
   * Code 2 returns the event on top of the currentEvent stack, which is set only while
   * evalScriptHandlerListeners runs a handler.
   */
  private Object windowValue(int code, DynEnv dynEnv) {
    switch(code) {
    case 1:
      return script_getDOMImplementation();
    case 2:
      // event
      return currentEvent.get();
    }
    return null;
  }
  
  private int setWindowValue(int code, Object value, DynEnv dynEnv) {
    return 1;
  }
  
  /**
   * Code -2 builds an option element, -1 takes the first argument as a class id; any other code
   * returns the scripting void value.
   */
  private Object execWindowMethod(int code, Object[] args, DynEnv dynEnv) {
    if(code == -2) {
      return script_createOption(args);
    }
    if(code == -1) {
      String classId = dynEnv.toStr(args, 0);
      return script_createActiveXObject(classId);
    }
    return dynEnv.wrapVoid();
  }
  
  // negative codes are methods, positive codes are values, 0 is not a window member
  private static int windowMemberCode(String name) {
    int id = 0;
    String knownName = null;
    switch(name.length()) {
    case 17:
      knownName = "DOMImplementation";
      id = 1;
      break;
    case 6:
      knownName = "Option";
      id = -2;
      break;
    case 13:
      knownName = "ActiveXObject";
      id = -1;
      break;
    case 5:
      knownName = "event";
      id = 2;
      break;
    case 11:
      // For length 11, the fifth character separates pageXOffset from pageYOffset; any other
      // letter leaves the name unmatched.
      char ch = name.charAt(4);
      if(ch == 'X') {
        id = 3;
        knownName = "pageXOffset";
      } else if(ch == 'Y') {
        id = 4;
        knownName = "pageYOffset";
      }
      }        
    if(knownName != null && knownName != name && !knownName.equals(name)) {
      id = 0;
    }
    return id;
  }
  
  /* store values of HTML controls in a snapshot
  */    
  private static class Snapshot {
    HashArray inputNames;
    int scrollX;                      // latest scroll position
    int scrollY;                      // latest scroll position
  };
  
  /* Capture the values of HTML controls
     so they may be restored later.
  */
  public Object getSnapshot() {
    DDocument document = getDDocument();
    if (document == null) {
      return null;
    }
    String controlName;
    HashArray inputNames    = 
      new HashArray(Defs.NO_SYNCHRONIZATION);     
    Snapshot snapshot;
    
    NodeList inputs = document.getElementsByTagName("input");
    if (inputs != null) {
      /* Remember the values of all INPUT controls
       */
      for (int i = 0; i < inputs.getLength(); i++) {
        DInputElement input  = (DInputElement)inputs.item(i);
        controlName = input.getName();
        String type = input.getType();
        // Inputs without a name or type cannot be keyed and are skipped, and so are radio buttons
        // without a value attribute.
        if (controlName == null || type == null) {
          continue;
        }
        if (type.equals("text") || type.equals("hidden")) {
          String inputValue  = input.getValue();
          inputNames.put(controlName,inputValue);
        }
        else if (type.equals("checkbox")) {
          inputNames.put(controlName,
                         new Boolean(input.getChecked()));
        }
        else if (type.equals("radio")) {
         if (input.getAttribute("value") == null)
           continue;
         else { 
          String inputName = controlName;
          inputName += "_" + input.getAttribute("value");
          inputNames.put(inputName,
                         new Boolean(input.getChecked()));
         } 
        }
      }
    }

    NodeList textareas = document.getElementsByTagName("textarea");
    if (textareas != null) {
      /* Remember the values of all TEXTAREA controls
       */
      for (int i = 0; i < textareas.getLength(); i++) {
        DTextAreaElement textarea = (DTextAreaElement)textareas.item(i);
        controlName = textarea.getName();
        if (controlName == null)
          continue;
        String inputValue = textarea.getValue();
        if (inputValue != null)
          inputNames.put(controlName,inputValue);
      }
    }
    
    NodeList selects = document.getElementsByTagName("select");
    if (selects != null) {
      /* Remember the selection state of all SELECT options
       */
      for (int i = 0; i < selects.getLength(); i++) {
        DSelectElement select = (DSelectElement)selects.item(i);
        controlName = select.getName();
        if (controlName == null)
          continue;
        for (int j = 0; j < select.getLength(); j++) {
          DOptionElement option = (DOptionElement)select.item(j);
          String inputName = controlName;
          inputName += "_" + j;
          inputNames.put(inputName,new Boolean(option.getSelected()));
        }
      }
    }    

    // The map is sealed before it is stored, so the snapshot holds finished data.
    inputNames.sealObject();
    snapshot  = new Snapshot();
    snapshot.inputNames  = inputNames;
    //Remember the latest scroll position; a page parsed without a view has none
    if (getDocPane() != null) {
      snapshot.scrollX = getDocPane().getScrollX();
      snapshot.scrollY = getDocPane().getScrollY();
    }
    return snapshot;
  }
  
  /* Restore the values from the snapshot.
  */
  public void applySnapshot(Object obj) {
    // Expects a Snapshot made by getSnapshot; a snapshot or document without data changes nothing,
    // not even the scroll position.
    DDocument document = (DDocument) getDocument();
    Snapshot snapshot = (Snapshot)obj;  
    HashArray inputNames = snapshot.inputNames;
    
    if (document == null || inputNames == null) {
      return;
    }
    String controlName;

    NodeList inputs = document.getElementsByTagName("input");
    /* Restore the values of all INPUT controls
    */
    for (int i = 0; i < inputs.getLength(); i++) {
      DInputElement input  = (DInputElement)inputs.item(i);
      controlName = input.getName();
      String type = input.getType();
      if (controlName == null || type == null) {
        continue;
      }
      // Lookups rebuild the same keys as getSnapshot, and values absent from the snapshot leave
      // the control as parsed.
      if (type.equals("text") || type.equals("hidden")) {
        String inputValue = (String)inputNames.get(controlName);
        if (inputValue != null)
          input.setValue(inputValue);
      }
      else if (type.equals("checkbox")) {
        Boolean checkValue = 
          (Boolean)inputNames.get(controlName);
        if (checkValue != null) {
          input.setChecked(checkValue);
        }  
      }
      else if (type.equals("radio")) {
       if (input.getAttribute("value") == null)
         continue;
       else { 
        String inputName = controlName;
        inputName += "_" + input.getAttribute("value");
        Boolean checkValue = 
          (Boolean)inputNames.get(inputName);
        if (checkValue != null) {
          input.setChecked(checkValue);
        }  
       }
      }
    }

    NodeList textareas = document.getElementsByTagName("textarea");
    /* Restore the values of all TEXTAREA controls
     */
    for (int i = 0; i < textareas.getLength(); i++) {
      DTextAreaElement textarea = (DTextAreaElement)textareas.item(i);
      controlName = textarea.getName();
      if (controlName != null) {
        String inputValue = (String)inputNames.get(controlName); 
        if (inputValue != null)
          textarea.setValue(inputValue);
      }  
    }
    
    NodeList selects = document.getElementsByTagName("select");
    /* Restore the selection state of all SELECT options
     */
    for (int i = 0; i < selects.getLength(); i++) {
      DSelectElement select = (DSelectElement)selects.item(i);
      controlName = select.getName();
      if (controlName == null)
        continue;
      for (int j = 0; j < select.getLength(); j++) {
        DOptionElement option = (DOptionElement)select.item(j);
        String inputName = controlName;
        inputName += "_" + j;
        Boolean selected = (Boolean)inputNames.get(inputName);
        if (selected != null)
          option.setSelected(selected);
      }
    }

    // The scroll position is handed to the layout as a preset, not scrolled to here.
    layout.setPresetScrollPosition(snapshot.scrollX, snapshot.scrollY);
  }


  // ----
  static boolean prepareImage(final Image image, final ImageObserver observer) {
    final Toolkit toolkit = Toolkit.getDefaultToolkit();
    return (Boolean.TRUE == SecurityKit.doPrivileged(new BoxedCode() {

      public Object run() {
        return toolkit.prepareImage(image, -1, -1, observer) ? Boolean.TRUE : Boolean.FALSE;
      }
    }));
  }
  
  /**
   * Example: "5; url=next.html" parses 5 before ';', skips "url=" and refreshes next.html after
   * 5000 ms; "10" alone parses as the time and reloads the base URL after 10000 ms.
   */
  void setupRefresh(String content) {
    int start = 0;
    int end = content.length();
    start = CharKit.trimStart(content, start, end);
    end = CharKit.trimEnd(content, start, end);
    
    int delim = content.indexOf(';', start);
    // A comma is accepted in place of a semicolon only when the content has no semicolon at all.
    if(delim < 0)
      delim = content.indexOf(',', start);
    // meta refresh is parsed as follows:
    // 	semicolon is optional
    // 	comma is allowed instead of semicolon
    // 	url keyword is optional
    
    int time = -1; // invalid time -> no refresh
    if(delim >= 0) {
      time = CSSUtil.parseInt(content, start, delim, -1);
      start = CharKit.trimStart(content, delim + 1, end);
    }
    if(content.regionMatches(true, start, "url=", 0, 4)) {
      start = CharKit.trimStart(content, start + 4, end);
    }
    if(start != end) {
      char ch = content.charAt(start); 
      // A quoted URL drops its opening quote and ends at the matching closing quote; without a
      // closing quote it runs to the end.
      if(ch == '\'' || ch == '"') {
        start++;
        int close = content.indexOf(ch, start);
        if(close >= 0)
          end = close;
      }
    }

    // When nothing before a delimiter gave a time, the remaining text is tried as a number; if
    // that parses, it was the time and no URL is left.
    if(time < 0) {
      // if time was not parsed try to use the whole string
      time = CSSUtil.parseInt(content, start, end, -1);
      if(time >= 0)
        start = end;
    }
    
    final String url;
    // With no URL text the page refreshes to its base URL, and a null URL schedules nothing.
    if(start == end) 
      url = dDocument.getBaseUrl();
    else
      url = dDocument.resolveUrl(content.substring(start, end));

    RefreshItem ac;
    if(url == null)
      return;
    int TO_MILLISECONDS = 1000;
    int timeout;
    // A time that never parsed still refreshes, with a timeout of 0 ms.
    if(time >= 0)
      timeout = time * TO_MILLISECONDS;
    else
      timeout = 0;
    ac = new RefreshItem(this.dDocument, url, timeout);
    ac.postToEventThread(timeout);    
  }

  /**
   * The document id is captured before the thread starts, so do_download can drop a result that
   * belongs to a page no longer shown.
   */
  void startDownload(final String url, final Object callback, final Scripter scripter) {
    final int docid = getPilotViewport().getDocumentId();
    final Thread downloadThread = new Thread() {
      public void run() {
        do_download(url, callback, scripter, docid);
      }
    };    
    // daemon thread, does not keep the VM alive
    downloadThread.setDaemon(true);
    downloadThread.start();
  }

  /**
   * The id is checked before opening, after opening and after reading, so a navigation at any
   * stage cancels the callback; read failures are logged and also cancel it.
   */
  void do_download(final String url, final Object callback, final Scripter scripter,
                   final int docid)
  {
    if(docid != getPilotViewport().getDocumentId())
      return;
    final String text;
    String resolved_url = dDocument.resolveUrl(url);
    try {
      Reader reader = dDocument.openUrlReader(resolved_url);
      try {
        if(docid != getPilotViewport().getDocumentId())
          return;
        // The whole reader is consumed into one string, with 4*1024 passed as the size argument,
        // before the reader is closed.
        text = IOKit.readAllStr(reader, 4*1024);
      } finally {
        reader.close();
      }
    } catch(IOException ex) {
      if (Debug.ex) Debug.ex(ex);
      return;
    }    
    if(docid != getPilotViewport().getDocumentId())
      return;
    // The callback runs on the event thread with the downloaded text as its only argument.
    DocAction ac = new DocAction(dDocument, docid) {
      protected void doit(DDocument doc) {
        Object[] args = {text};
        scripter.evalCallback(getPilotViewport(), callback, args);
      }
    };
    ac.postToEventThread(0);
  }

}
