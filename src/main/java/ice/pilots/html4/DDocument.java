/*
 * Holds the node tree of one page and serves it to layout, scripts and the DOM interfaces. The
 * pilot, which may be null, supplies the view, URL resolution, cookies' location, document.write
 * and the default event handler; without it those calls fall back or do nothing. Loading runs
 * through clear, then parsing, then optionally linkStyleSheet and applyXSLT, which re-parses the
 * transformed output into the same emptied tree. Every event passes through processEvent, which
 * builds the path from target to root once and walks it down for capturing and up for the target
 * and bubbling phases. The mutation counter, bumped on each style sheet added, lets the layout
 * tell whether the tree changed.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.util.net.CookieSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document of a pilot: the root of the tree, the factory of its nodes and
 * events, and the place where events are dispatched. An event goes down the path to
 * its target calling capturing listeners, then at the target and back up calling the
 * others and the script handler attributes (<code>onclick</code> ...), and last,
 * unless a listener prevented it, to the pilot's default event handler.
 */
public class DDocument extends DNode implements HTMLDocument, DocumentView, DocumentStyle {
    /**
     * Shared with the DOM, so tag and attribute ids mean the same in every document it makes.
     */
    protected Names names;
    /** the namespace of names without a prefix: 3 for HTML, 0 for XML */
    int defaultNamespace = 3;
    /**
     * May be null; most methods test it and then skip their work or fall back.
     */
    ThePilot pilot;
    boolean isFrameset;
    /**
     * When null, getCookie gives "" and setCookie drops the cookie.
     */
    CookieSet cookieSet;
    /** 1 for a Hebrew and 2 for an Arabic charset, else 0; Bidi.createBidi takes it */
    int charsetId;
    /** a BODY tag met when the document had a body already */
    DElement extraBody;

    private final DOM dom;
    /**
     * Only grows; readers compare two values of getMutation to see whether anything changed
     * between them.
     */
    private int mutation;
    /**
     * Also stands in for the page location when there is no pilot, see getURL.
     */
    private String baseUrl;
    private String baseTarget;
    private String charset;
    private String unresolvedCharset;
    /**
     * Set by linkStyleSheet for an XSL or XML type; a later such link replaces an earlier one.
     */
    private String xslHref;
    /**
     * Kept across clear; only clearHttpProperties empties it, so it is reset apart from the tree.
     */
    private final Hashtable httpProperties = new Hashtable();
    private final DStyleSheetList styleSheets = new DStyleSheetList();
    private final DRange selection = new DRange();

    /** the attribute of the script handler for each event id */
    private static final int[] HANDLERS = {
        0, 71, 72, 78, 82, 81, 79, 80, 75, 74, 76, 123, 0, 77, 86, 0, 0, 84, 70, 85, 83, 73, 69
    };

    DDocument(ThePilot pilot, DOM dom) {
        // No document exists yet to pass, so the node points at itself right after.
        super(null, 0);
        this.doc = this;
        this.pilot = pilot;
        this.dom = dom;
        this.names = dom.names;
    }

    public DOM getDom() {
        return dom;
    }

    public ThePilot getPilot() {
        return pilot;
    }

    TheView getDomView() {
        return pilot.getView();
    }

    /**
     * Empties the document for a new page.
     */
    void clear() {
        // Relies on unlink moving first to the next child, else this would not end.
        while (first != null) {
            unlink(first);
        }
        // Charset, headers and the namespace mode outlive this reset; applyXSLT sets the mode
        // again itself.
        styleSheets.clear();
        baseUrl = null;
        baseTarget = null;
        xslHref = null;
        extraBody = null;
        isFrameset = false;
        selection.empty();
    }

    void setHtmlMode(boolean html) {
        defaultNamespace = html ? 3 : 0;
    }

    /** Counts a change of the tree that the layout must follow. */
    public void mutate() {
        mutation++;
    }

    public int getMutation() {
        return mutation;
    }

    void notifyLayoutBegin() {
    }

    void notifyLayoutBuilt() {
    }

    /**
     * The only layout hook with an effect; begin and built do nothing here.
     */
    void notifyLayoutEnd() {
        if (pilot != null) {
            pilot.onLayoutEnd();
        }
    }

    public DRange getSelection() {
        return selection;
    }

    int tagId(String name) {
        // The same name can give another id in HTML and in XML mode, since the namespace is part
        // of the lookup.
        return names.getTagId(defaultNamespace, name.toCharArray(), 0, name.length());
    }

    // ---- nodes

    protected DElement createElement(int id) {
        // Ids without a case get a plain DElement; the kinds here carry the extra state forms,
        // maps, applets and frames need.
        switch (id) {
            case 1:
                return new DHrefElement(this, id);
            case 5:
                return new DAppletElement(this, id);
            case 6:
                return new DAreaElement(this, id);
            case 15:
            case 47:
                return new DInputElement(this, id);
            case 32:
                return new DFormElement(this, id);
            case 45:
                return new DIFrameElement(this, id);
            case 46:
                return new DImageElement(this, id);
            case 49:
                return new DIsIndexElement(this, id);
            case 55:
                return new DMapElement(this, id);
            case 63:
                return new DOptionElement(this, id);
            case 71:
                return new DSelectElement(this, id);
            case 82:
                return new DTextAreaElement(this, id);
            case 94:
                return new DXmlElement(this, id);
        }
        return new DElement(this, id);
    }

    /** Makes a text node of a copy of <code>buf[off..off+len)</code>. */
    DTextNode createDTextNode(char[] buf, int off, int len, boolean keepNewlines) {
        // Copies the range, so the caller may reuse its buffer, as a lexer does.
        char[] text = new char[len];
        System.arraycopy(buf, off, text, 0, len);
        return new DTextNode(this, text, keepNewlines);
    }

    private DElement childElement(DNode parent, int id) {
        // Looks at direct children only, and a null parent gives null, so getDBody and getHead
        // return null when the outer element is missing.
        for (DNode n = parent != null ? parent.first : null; n != null; n = n.next) {
            if (n.tagId == id && n instanceof DElement) {
                return (DElement) n;
            }
        }
        return null;
    }

    public DElement getDBody() {
        // The body is an element of id 13 directly under the document's child of id 43; one nested
        // any deeper is not found.
        return childElement(childElement(this, 43), 13);
    }

    public DElement getHead() {
        return childElement(childElement(this, 43), 41);
    }

    private DNodeList collection(int id, int attr, String value) {
        Vector v = new Vector();
        collect(v, id, attr, value);
        return new DNodeList(v);
    }

    public HTMLCollection getIFrames() {
        return collection(45, 0, null);
    }

    public HTMLCollection getMaps() {
        return collection(55, 0, null);
    }

    public boolean isRTL() {
        DElement body = getDBody();
        DElement root = (DElement) getDocumentElement();
        // && binds tighter than ||, so either a right-to-left body or a right-to-left root element
        // is enough.
        return body != null && "rtl".equalsIgnoreCase(body.getDir())
            || root != null && "rtl".equalsIgnoreCase(root.getDir());
    }

    /** Adds to the body the attributes of a later BODY tag that the body has not. */
    void validateBodyAttrs() {
        DElement body = getDBody();
        if (extraBody != null && body != null) {
            // Only attributes the body lacks are taken; extraBody is dropped after either way.
            body.addMissingAttributes(extraBody);
        }
        extraBody = null;
    }

    // ---- events

    public DOMEvent createDOMEvent(int id) {
        // For example id 22 gives a DOMUIEvent, 27 a DMutationEvent and 15 a plain DOMEvent.
        if (id <= 10 || id >= 21 && id <= 24) {
            return new DOMUIEvent(id);
        }
        if (id >= 25 && id <= 29) {
            return new DMutationEvent(id);
        }
        return new DOMEvent(id);
    }

    public DOMEvent createDOMEvent(int id, DNode target) {
        DOMEvent e = createDOMEvent(id);
        e.target = target;
        return e;
    }

    public void processEvent(int id, DNode target) {
        processEvent(createDOMEvent(id, target));
    }

    /** Dispatches the event to its target, see the class comment; nothing without one. */
    public void processEvent(DOMEvent e) {
        if (e.target == null) {
            return;
        }
        DOMUIEvent ui = e instanceof DOMUIEvent ? (DOMUIEvent) e : null;
        Vector path = new Vector();
        // For target, parent, grandparent and document the path is those four in that order and
        // top is 3.
        for (DNode n = e.target; n != null; n = getEventChainParent(n, ui)) {
            path.addElement(n);
        }
        int top = path.size() - 1;
        // Persistent listeners of the pilot only hear events whose path reaches this document.
        Object[] persistent = path.elementAt(top) == this && pilot != null
            ? pilot.persistentDomListeners : null;
        e.phase = Event.CAPTURING_PHASE;
        e.currentTarget = this;
        // They are fired before the stopped test, so they run first even for an event that ends up
        // stopped.
        DNodeListeners.fire(persistent, e, true);
        // Runs from the document end down to the node above the target; index 0 is left for the
        // target phase.
        for (int i = top; i > 0 && !e.stopped; i--) {
            DNode n = (DNode) path.elementAt(i);
            e.currentTarget = n;
            DNodeListeners.fire(n.getListeners(), e, true);
        }
        // Past the target only bubbling events go on; the target itself is always reached unless a
        // capturing listener stopped it.
        for (int i = 0; i <= top && !e.stopped && (i == 0 || e.getBubbles()); i++) {
            DNode n = (DNode) path.elementAt(i);
            e.phase = i == 0 ? Event.AT_TARGET : Event.BUBBLING_PHASE;
            e.currentTarget = n;
            if (i == 0) {
                // At the target the capturing listeners fire too, before the others.
                DNodeListeners.fire(n.getListeners(), e, true);
            }
            DNodeListeners.fire(n.getListeners(), e, false);
            // Event ids beyond the HANDLERS table look up no handler attribute.
            Object code = n instanceof DElement && e.typeId < HANDLERS.length
                ? ((DElement) n).getDAttr(HANDLERS[e.typeId]) : null;
            if (code != null) {
                evalScriptHandlerListeners(n, e, code);
            }
        }
        if (!e.stopped && e.getBubbles()) {
            DNodeListeners.fire(persistent, e, false);
        }
        // Stopping propagation does not skip this; only a cancelled default does.
        if (!e.isDefaultCancelled() && pilot != null && pilot.defaultEventHandler != null) {
            pilot.defaultEventHandler.handleEvent(e);
        }
    }

    /** Dispatches the event on the event thread after <code>delay</code> ms. */
    public void processEventLater(final DOMEvent e, long delay) {
        // Dereferences pilot, so it needs a document that has one; the viewport's current document
        // id goes along with the action.
        new DocAction(this, pilot.getPilotViewport().getDocumentId()) {
            protected void doit(DDocument doc) {
                doc.processEvent(e);
            }
        }.postToEventThread(delay);
    }

    protected void evalScriptHandlerListeners(DNode node, DOMEvent e, Object code) {
        if (pilot != null) {
            pilot.evalScriptHandlerListeners(node, e, code);
        }
    }

    /**
     * Returns the next node on an event's way up: for an image map AREA the node of
     * the object that showed it, else the parent.
     */
    public static DNode getEventChainParent(DNode node, DOMUIEvent e) {
        // Only an element of id 6, which createElement makes a DAreaElement, takes this turn, and
        // only for UI events carrying nodeAfterMap.
        if (node.tagId == 6 && e != null && e.nodeAfterMap != null) {
            return e.nodeAfterMap;
        }
        return node.parent;
    }

    // ---- URLs, loading and charsets

    public String getBaseUrl() {
        // Without a BASE, the page location is the base.
        return baseUrl != null ? baseUrl : getURL();
    }

    void setBaseUrl(String url) {
        baseUrl = url;
        if (pilot != null) {
            pilot.putBaseUrl(url);
        }
    }

    public String getBaseTarget() {
        return baseTarget;
    }

    void setBaseTarget(String target) {
        baseTarget = target;
    }

    /** Resolves a URL against the base URL; null when it cannot be. */
    public String resolveUrl(String url) {
        if (pilot != null) {
            // With a pilot its UrlMaster decides; the java.net path below is for documents without
            // one.
            return pilot.getUrlMaster().resolve(getBaseUrl(), url);
        }
        try {
            String base = getBaseUrl();
            return (base != null ? new URL(new URL(base), url) : new URL(url)).toString();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /** Opens the URL for reading in the charset it names, else that of the document. */
    public Reader openUrlReader(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        String type = c.getContentType();
        String cs = type != null ? ThePilot.extractCharset(type) : null;
        // The charset from the content type wins, then the document's, then ISO-8859-1.
        return new InputStreamReader(c.getInputStream(),
                                     cs != null ? cs : charset != null ? charset : "ISO-8859-1");
    }

    public String getHttpProperty(String key) {
        return (String) httpProperties.get(key);
    }

    public void setHttpProperty(String key, String value) {
        httpProperties.put(key, value);
    }

    /** Forgets the headers of the page before, for the next page. */
    void clearHttpProperties() {
        httpProperties.clear();
    }

    public void setDefaultCharset(String cs) {
        charset = cs;
        String c = cs == null ? "" : cs.toLowerCase();
        // Matched on the lowercased name: "windows-1255" gives 1, "ISO-8859-6" gives 2, and null
        // or anything else 0.
        charsetId = c.indexOf("8859-8") >= 0 || c.indexOf("1255") >= 0 ? 1
            : c.indexOf("8859-6") >= 0 || c.indexOf("1256") >= 0 ? 2 : 0;
    }

    /** Records the charset as a META tag names it. */
    void setUnresolvedCharset(String cs) {
        unresolvedCharset = cs;
    }

    // ---- style sheets

    public void addStyleSheet(DStyleSheet sheet) {
        styleSheets.addStyleSheet(sheet);
        // A new sheet changes the style of the tree, so it counts as a change for the layout.
        mutate();
    }

    public StyleSheetList getStyleSheets() {
        return styleSheets;
    }

    /** Loads the style sheet of a LINK with rel="stylesheet". */
    void handleLinkTag(DElement link) {
        String rel = link.getAttribute(90);
        String href = link.getAttribute(46);
        // Case does not matter; "alternate stylesheet" is skipped, since it holds "alternate".
        if (rel != null && href != null && rel.toLowerCase().indexOf("stylesheet") >= 0
            && rel.toLowerCase().indexOf("alternate") < 0) {
            // The attributes go in the order linkStyleSheet takes them: type, media, then title.
            linkStyleSheet(href, link.getAttribute(111), link.getAttribute(60),
                           link.getAttribute(110), link);
        }
    }

    /**
     * Loads and adds a CSS style sheet; an XSL one is kept for {@link #applyXSLT}.
     */
    void linkStyleSheet(String href, String type, String media, String title, DNode owner) {
        // A missing type counts as CSS; any other type is dropped unless it contains "xsl" or
        // "xml".
        if (type != null && !type.equalsIgnoreCase("text/css")) {
            if (type.indexOf("xsl") >= 0 || type.indexOf("xml") >= 0) {
                xslHref = resolveUrl(href);
            }
            return;
        }
        String url = resolveUrl(href);
        // Nothing is loaded when the URL does not resolve or the pilot's settings ask for a single
        // load only.
        if (url == null || pilot != null && pilot.sdata.getLoadSingleOnly()) {
            return;
        }
        DStyleSheet sheet = new DStyleSheet(title, defaultNamespace, owner, null, null);
        sheet.setHref(url);
        if (media != null) {
            // The media is set before building so the sheet has it from the start.
            sheet.getMedia().setMediaText(media);
        }
        try {
            Reader in = openUrlReader(url);
            try {
                new CSSBuilder(this).build(sheet, in, url);
            } finally {
                // Closed even when building throws.
                in.close();
            }
            // Only a sheet read without an IOException is added; a failed one is logged and
            // dropped.
            addStyleSheet(sheet);
        } catch (IOException ex) {
            if (Debug.ex) Debug.ex(ex);
        }
    }

    /**
     * Replaces an XML document that links an XSL style sheet with the HTML that the
     * style sheet makes of it.
     */
    void applyXSLT() {
        String xsl = xslHref;
        // Cleared before trying, so a failed transform is not tried again.
        xslHref = null;
        if (xsl == null) {
            return;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
            StringWriter out = new StringWriter();
            // Transforms the current tree, so it must run before clear empties it.
            t.transform(new DOMSource(this), new StreamResult(out));
            clear();
            setHtmlMode(true);
            Lex2 lex = new Lex2(new DOMBuilder(this, pilot));
            lex.appendGeneratedContent(out.toString());
            lex.parse(true, true);
        } catch (Exception ex) {
            // A failure after clear leaves the tree as far as it got, possibly empty.
            if (Debug.ex) Debug.ex(ex);
        }
    }

    // ---- org.w3c.dom.Node

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public String getTextContent() {
        return null;
    }

    // ---- org.w3c.dom.Document

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return dom;
    }

    public Element getDocumentElement() {
        // Text and other non-element children before it are skipped.
        for (DNode n = first; n != null; n = n.next) {
            if (n instanceof DElement) {
                return (Element) n;
            }
        }
        return null;
    }

    public Element createElement(String tagName) {
        int id = tagId(tagName);
        // A name the Names table has no id for is rejected here.
        if (id < 0) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, tagName);
        }
        return createElement(id);
    }

    public DocumentFragment createDocumentFragment() {
        throw unsupported();
    }

    public Text createTextNode(String data) {
        char[] c = data.toCharArray();
        return createDTextNode(c, 0, c.length, false);
    }

    public Comment createComment(String data) {
        throw unsupported();
    }

    public CDATASection createCDATASection(String data) {
        throw unsupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        throw unsupported();
    }

    public Attr createAttribute(String name) {
        throw unsupported();
    }

    public EntityReference createEntityReference(String name) {
        throw unsupported();
    }

    public NodeList getElementsByTagName(String name) {
        // "*" becomes -1, which collect takes as any element.
        return collection(name.equals("*") ? -1 : tagId(name), 0, null);
    }

    public Node importNode(Node node, boolean deep) {
        throw unsupported();
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return createElement(qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        throw unsupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return getElementsByTagName(localName);
    }

    public Element getElementById(String id) {
        // Attribute 50 is the one DAttr.isId reports as the id; the first match in collect's order
        // wins.
        return (Element) collection(-1, 50, id).item(0);
    }

    public String getInputEncoding() {
        // A charset named by META wins over the default one.
        return unresolvedCharset != null ? unresolvedCharset : charset;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean standalone) {
    }

    public String getXmlVersion() {
        return null;
    }

    public void setXmlVersion(String version) {
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean check) {
    }

    public String getDocumentURI() {
        return getURL();
    }

    public void setDocumentURI(String uri) {
    }

    public Node adoptNode(Node source) {
        throw unsupported();
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        throw unsupported();
    }

    // ---- org.w3c.dom.html.HTMLDocument

    public String getTitle() {
        // The first element of id 86 anywhere in the tree is the title; none gives "".
        DElement title = (DElement) collection(86, 0, null).item(0);
        return title != null ? title.getTextContent().trim() : "";
    }

    /** Sets the text of the TITLE, made in HEAD (made too) when there is none, and tells the pilot. */
    public void setTitle(String title) {
        DElement t = (DElement) collection(86, 0, null).item(0);
        DElement html = childElement(this, 43);
        // Without a child of id 43 no title is made, yet the pilot is still told below.
        if (t == null && html != null) {
            DElement head = getHead();
            if (head == null) {
                head = createElement(41);
                // A new HEAD goes in front of the other children of the root.
                html.insertBefore(head, html.first);
            }
            t = createElement(86);
            head.appendChild(t);
        }
        if (t != null) {
            t.setTextContent(title);
        }
        if (pilot != null) {
            // The old value is given as null, and the new one is read back from the tree.
            pilot.firePropertyChange("title", null, getTitle());
        }
    }

    public String getReferrer() {
        // Set by whoever stores that key with setHttpProperty.
        return getHttpProperty("_http_referer");
    }

    public String getDomain() {
        try {
            // A null location makes the URL constructor throw, giving null.
            return new URL(getURL()).getHost();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /** Returns the location of the page. */
    public String getURL() {
        // Without a pilot this is the base URL, which may be null.
        return pilot != null ? pilot.getPilotViewport().getLocation() : baseUrl;
    }

    public HTMLElement getBody() {
        return getDBody();
    }

    public void setBody(HTMLElement body) {
        throw unsupported();
    }

    public HTMLCollection getImages() {
        return collection(46, 0, null);
    }

    public HTMLCollection getApplets() {
        DNodeList list = collection(5, 0, null);
        // Appended after the elements of id 5, so the list is grouped by kind, not in document
        // order.
        collect(list.nodes, 60, 0, null);
        return list;
    }

    public HTMLCollection getLinks() {
        DNodeList list = collection(1, 46, null);
        // Elements of id 1 come first, then areas are appended, both filtered on attribute 46.
        collect(list.nodes, 6, 46, null);
        return list;
    }

    public HTMLCollection getForms() {
        return collection(32, 0, null);
    }

    public HTMLCollection getAnchors() {
        return collection(1, 63, null);
    }

    public String getCookie() {
        String c = cookieSet != null ? cookieSet.getCookieStr(getURL()) : null;
        // Gives "" when there is no cookie set or no cookie for the page.
        return c != null ? c : "";
    }

    /** Stores a cookie given in the form of a Set-Cookie header. */
    public void setCookie(String cookie) {
        if (cookieSet != null) {
            cookieSet.addCookie(getURL(), cookie);
        }
    }

    /** A write after the page was loaded starts a new document by itself. */
    public void open() {
    }

    public void close() {
        if (pilot != null) {
            pilot.do_document_close();
        }
    }

    public void write(String text) {
        if (pilot != null) {
            pilot.do_document_write(text);
        }
    }

    public void writeln(String text) {
        // Appends a newline to the text before writing it.
        write(text + "\n");
    }

    public NodeList getElementsByName(String name) {
        return collection(-1, 63, name);
    }

    // ---- scripts

    public Object getDynamicValue(String name, DynEnv env) {
        switch (name) {
            case "title":
                return getTitle();
            case "cookie":
                return getCookie();
            case "body":
                return getDBody();
            case "forms":
                return getForms();
            case "images":
                return getImages();
            case "links":
                return getLinks();
            case "styleSheets":
                return styleSheets;
            case "getElementById":
            case "getElementsByTagName":
            case "createElement":
            case "createTextNode":
            case "write":
            case "writeln":
            case "close":
                // Every name here is also a case of execDynamicMethod, which carries out the call.
                return env.wrapMethod(this, name);
        }
        Object value = super.getDynamicValue(name, env);
        // a form by its name
        return value != null ? value : collection(32, 0, null).namedItem(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        if (name.equals("title")) {
            setTitle(env.toStr(value));
            // 1 tells the caller the name was handled here.
            return 1;
        }
        if (name.equals("cookie")) {
            setCookie(env.toStr(value));
            return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (name) {
            case "getElementById":
                return getElementById(env.toStr(args, 0));
            case "getElementsByTagName":
                return getElementsByTagName(env.toStr(args, 0));
            case "createElement":
                return createElement(env.toStr(args, 0));
            case "createTextNode":
                return createTextNode(env.toStr(args, 0));
            case "write":
            case "writeln":
                StringBuffer text = new StringBuffer();
                // Each argument is turned to text with env.toStr and joined with no separator, so
                // write("a", 1) writes "a1" when toStr gives "1".
                for (int i = 0; i < args.length; i++) {
                    text.append(env.toStr(args, i));
                }
                if (name.equals("writeln")) {
                    writeln(text.toString());
                } else {
                    write(text.toString());
                }
                return env.wrapVoid();
            case "close":
                close();
                return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }

    // ---- org.w3c.dom.views.DocumentView

    public AbstractView getDefaultView() {
        return pilot != null ? pilot.getView() : null;
    }
}
