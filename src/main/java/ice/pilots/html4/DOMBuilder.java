package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.storm.StormBase;
import ice.util.alg.CharKit;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

/**
 * Listens to the callbacks from Lex and builds a DOM model.
 */
public final class DOMBuilder implements LexCallback {

    private boolean titleFired;
    
    private DDocument document;
    private ThePilot pilot;
    
    /** node the content is added under; progress is reported only when it is the document */
    private DNode rootElement;
    
    /**
     * Points to current element that contains the element last added.
     */
    private DNode currentNode = null;
    private HtmlDOMFixer fixer;
    
    /** true once a charset was given by documentCharset or a meta tag */
    private boolean charsetSet = false;
    
    
    /** true when the collapsed text so far ended in whitespace, so that
     * leading whitespace of the next text is dropped. */
    private boolean afterWhitespace = false;
    
    /**
     * Flags telling how to handle newline characters.
     */
    private boolean inPre = false;
    private boolean skipLeadingNewline = false;
    
    /**
     * True inside a textarea element, where line breaks are normalized
     * but whitespace is not collapsed.
     */
    private boolean inTextArea = false;

    /**
     * For textareas, telling to skip an initial newline.
     */
    private boolean skipNewline = false;
    
    private String embeddedXml;
    
    private String pendingScript = null;
    /** language of last script seen */
    private String scriptLanguage = null;
    
    /**
     * The following four are used in startElement and are class members
     * so they can be reused on each call.
     */
    private int[] attrIds = new int[50];
    private String[] attrNames = new String[50];
    private String[] attrValues = new String[50];
    private int attrCount = 0;
    
    /**
     * True when the pending attributes include a prefixed attribute or
     * one starting with "xml", so namespace declarations must be looked for.
     */
    private boolean hasNamespaceAttrs = false;
    
    /**
     * A namespace binding and the node that declared it.
     */
    static class NSEntry {
        /**
         * Null until the declaring element is created in startElement.
         */
        DNode node;
        int nsId;
        String prefix;
        NSEntry(DNode node, int nsId, String prefix) {
            this.node = node;
            this.nsId = nsId;
            this.prefix = prefix;
        }
    }
    
    /**
     * We store default namespace assignments separately,
     * reducing the search for prefixes.
     */
    private Stack prefixStack = new Stack();
    /**
     * nsStack holds xmlns default declarations and prefixStack holds xmlns:prefix ones.
     * currentNamespace mirrors the top of nsStack, or the document default when it is empty.
     */
    private Stack nsStack = new Stack();
    private int currentNamespace = 0;
    
    /**
     * The form element currently open; form controls seen while it is
     * open are added to it.
     */
    private DFormElement formElement;
    
    /**
     * Triples of element id, event name and handler text; they are
     * attached to their elements in endDocument.
     */
    private Vector deferredBindings = new Vector();
    /** depth of open IFRAME elements; scripts inside them are ignored */
    private int iframeDepth;
    
    /** true disables script handling */
    boolean noJS = false;
    
    /** Snag the line number when the <script> begin tag is seen. */
    private int scriptLine;
    
    /** If true, do not load external files */
    boolean loadSingleOnly = false;

    /**
     * Marks the storm so that builders do not load external files.
     */
    public static void setLoadSingleOnly(StormBase document) {
        StormData.get(document).setLoadSingleOnly(true);
    }
    
    public DOMBuilder(DDocument document, ThePilot pilot) {
        // With this form the document itself is the root node, so progress is reported.
        this(document, document, pilot);
    }
    
    public DOMBuilder(DDocument document, DNode rootElement,
        ThePilot pilot) {
        this.document = document;
        this.rootElement = rootElement;
        this.pilot = pilot;
        
        if (pilot != null) {
            // Without a pilot, external files are loaded.
            loadSingleOnly = StormData.get(pilot.getStorm()).getLoadSingleOnly();
        }
    }

    /**
     * @see LexCallback#isStopRequested
     */
    public boolean isStopRequested() {
        if (pilot == null)
            return false; // meaning no interrupt
        return pilot.isStopRequested();
    }
    
    /**
     * @see LexCallback#progress
     */
    public void progress(int pos, ProgressDetail detail) {
        // Builds into a node other than the document report no progress.
        if (rootElement != document) {
            return;
        }
        if (pilot == null) {
            return;
        }
        String location = pilot.getPilotViewport().getLocation();
        if (location == null) {
            return;
        }
        // The page's content length is looked up once per builder, with "-1" when unknown. A fired
        // value looks like "<location> 4096 -1".
        if (contentLength == null) {
            contentLength = pilot.getPageInfo("content-length");
            if (contentLength == null) {
                contentLength = "-1";
            }
        }
        pilot.firePropertyChange("contentLoadingProgress",
            detail,
            new StringBuffer().append(location)
                .append(" ").append(pos).append(" ").append(contentLength).toString());
   }

    private String contentLength = null;

    public void startDocument() {
        fixer = new HtmlDOMFixer(document);
        attrCount = 0; // just in case there was junk before <html> tag
        titleFired = false;
        // Also run by applyCharset to restart. attrCount is cleared, and the namespace is taken
        // from the document default.
        currentNode = rootElement;
        currentNamespace = document.defaultNamespace;
    }
    
    public void endDocument() {
        // Text must be flushed while currentNode is still valid. moveIsIndexElements runs before
        // the fixer is released.
        if (bufferLength > 0) flushBuffer();
        currentNode = null;
        formElement = null;
        fixer.moveIsIndexElements();
        fixer = null;
        prefixStack.removeAllElements();
        nsStack.removeAllElements();
        
        { // attach deferred bindings
            // The bindings vector holds flat triples, so it is read in steps of three. They are
            // attached here because the target element may appear later in the source than its
            // script.
            for (int i = 0; i < deferredBindings.size(); i += 3) {
                String elementId = (String)deferredBindings.elementAt(i);
                String eventName = (String)deferredBindings.elementAt(i+1);
                String handler = (String)deferredBindings.elementAt(i+2);
                DNode element = null;
                // Handlers aimed at "document" or "window" are set on the body element.
                if (elementId.equals("document")
                || elementId.equals("window")) {
                    element = document.getDBody();
                } else {
                    element = (DNode) document.getElementById(elementId);
                }
                if (element != null) {
                    int attrId = document.names.getAttrId(3, eventName);
                    element.setDAttr(attrId, handler, false);
                }
            }
            deferredBindings.removeAllElements();
        }
        
        if (pilot != null) {
            pilot.moveToBodyTmpBodyEventHandlers();
        }
        // XSLT is applied last, after the tree and its bindings are complete.
        document.applyXSLT();
    }

    public void documentCharset(String sourceEncoding) {
        document.setDefaultCharset(sourceEncoding);
        charsetSet = true;
    }
    
    /************************ text ************************/

    /** text within a CDATA section; appended unchanged. */
    public void cdataBody(char[] cbuf, int start, int length) {
        appendChars(cbuf, start, length);
    }
 
    /** normal HTML text outside of a tag. */
    public void textCharacters(
    char[] cbuf,
    int start,
    int length) {
        
        /* Choose how to handle tab and newline characters. */
        if (inPre) {
            normalizeAppend(cbuf, start, length);
        } else if (inTextArea) {
            normalizeTextAreaAppend(cbuf, start, length);
        } else {
            appendCollapsed(cbuf, start, length);
        }
    }
    
    /************************ start tag ************************/
    
    public void startElement(LexBase lex,
    char[] cbuf,
    int tagBegin,
    int tagLen,
    int nsLen,
    boolean selfClosed) {
        
        // Flush any buffered text before addChildNode or it gets
        // put in the wrong context.
        if (bufferLength > 0) flushBuffer();
        
        if (cbuf[tagBegin] == '!') {
            // declarations such as <!DOCTYPE ...> are dropped
            attrCount = 0;
            return;
        } else if (cbuf[tagBegin] == '?') {
            
            // processing instruction; only <?xml-stylesheet ...?> is handled
            String instructionName = new String(cbuf, tagBegin + 1, tagLen - 1);
            if (instructionName.equalsIgnoreCase("xml-stylesheet")) {
                String href = null;
                String type = null;
                String media = null;
                for (int i = 0; i < attrCount; ++i) {
                    if (attrNames[i].equals("href")) {
                        href = attrValues[i];
                    } else if (attrNames[i].equals("type")) {
                        type = attrValues[i];
                    } else if (attrNames[i].equals("media")) {
                        media = attrValues[i];
                    }
                }
                if (href != null) {
                    document.linkStyleSheet(href, type, media, null/*title*/, document);
                }
            } // other instruction types ignored
            attrCount = 0; // reset for each element
            return;
        }

        /* Record the xmlns and xmlns:prefix declarations among the
         * attributes. The declaring node is filled in once the element
         * has been created.
         */
        if (hasNamespaceAttrs) {
            for (int i = 0; i < attrCount; ++i) {
                String attrName = attrNames[i];
                if (CharKit.startsWithIgnoreAsciiCase(attrName, "xmlns")) {
                    String attrValue = attrValues[i];
                    int namespace;
                    // An empty or "null" xmlns value does not go through getNamespace; it maps to
                    // 3 when the document default is 3, otherwise to 5.
                    if ("".equals(attrValue) || "null".equals(attrValue)) {
                        if (document.defaultNamespace == 3) {
                            namespace = 3;
                        } else {
                            namespace = 5;
                        }
                    } else {
                        namespace = document.names.getNamespace(attrValue);
                    }
                    int colon = attrName.indexOf(':');
                    if (colon < 0) {
                        currentNamespace = namespace;
                        NSEntry nsent = new NSEntry(null, namespace, null);
                        nsStack.push(nsent);
                    } else {
                        String prefix = attrName.substring(colon + 1);
                        NSEntry nsent = new NSEntry(null, namespace, prefix);
                        prefixStack.push(nsent);
                    }
                }
            }
        }
        
        /* Determine the namespace of the node name. */
        int namespace = currentNamespace;
        // nsLen counts the prefix plus its colon. For "svg:rect", tagLen is 8 and nsLen is 4, so
        // the prefix is "svg" and the local name starts at tagBegin + 4 with length 4.
        if (nsLen > 0) {
            namespace = namespaceIdForPrefix(new String(cbuf, tagBegin, nsLen-1));
            if (namespace < 0) {
                // prefix not in scope; the element is dropped
                dropNamespaces();
                attrCount = 0;
                return;
            }
        }
        
        /* Tags starting with "itemtb" are upper-cased and looked up
         * in namespace 5.
         */
        if (tagLen >= 8 && CharKit.startsWith(cbuf, tagBegin, tagBegin + tagLen, "itemtb")) {
            // The tag name is upper-cased in place in the lexer's buffer before lookup. At least 8
            // characters are required.
            CharKit.asciiToUpperCase(cbuf, tagBegin, tagBegin + tagLen);
            namespace = 5;
        }
        
        int nodeNameId = document.names.getTagId(namespace, cbuf, tagBegin + nsLen, tagLen - nsLen);
        if (nodeNameId < 0) {
            // unknown; throw away any attributes on this object
            dropNamespaces();
            attrCount = 0;
            return;
        }
        if (nodeNameId == 14) {
            afterWhitespace = true;
        }
        if (nodeNameId == 32 && formElement != null) {
            // nested form is discarded
            dropNamespaces();
            attrCount = 0;
            return;
        }
        DElement node = document.createElement(nodeNameId);
        if (nsLen > 0) {
            node.qname = new String(cbuf, tagBegin, tagLen);
        }
        // attrIds grows to the length of attrNames, which elementAttribute doubles, so it always
        // holds attrCount entries.
        if (attrCount > attrIds.length) {
            attrIds = new int[attrNames.length];
        }
        // Each declaration pushed above still has a null node; walking down from the top and
        // stopping at the first filled entry gives exactly this element's declarations to it.
        // popNamespacesTo later removes them when the element is left.
        if (hasNamespaceAttrs) {
            hasNamespaceAttrs = false;
            // run down to 'currentNode' looking for empty stubs
            for (int i = nsStack.size() - 1; i >= 0; --i) {
                NSEntry nsent = (NSEntry)nsStack.elementAt(i);
                if (nsent.node != null) break;
                nsent.node = node;
            }
            for (int i = prefixStack.size() - 1; i >= 0; --i) {
                NSEntry nsent = (NSEntry)prefixStack.elementAt(i);
                if (nsent.node != null) break;
                nsent.node = node;
            }
            Names names = document.names;
            for (int i = 0; i < attrCount; ++i) {
                // a "prefix:name" attribute is looked up in the prefix's namespace
                String attrName = attrNames[i];
                int colon = attrName.indexOf(':');
                if (colon < 0) {
                    attrIds[i] = names.getAttrId(namespace, attrName);
                } else {
                    // An attribute whose prefix is not bound falls back to namespace 0. The full
                    // prefixed name is passed to getAttrId.
                    int ns = 0; // default
                    int prefixNamespace = namespaceIdForPrefix(attrName.substring(0, colon));
                    if (prefixNamespace >= 0) {
                        ns = prefixNamespace;
                    }
                    attrIds[i] = names.getAttrId(ns, attrName);
                }
            }
        } else {  // common case
            for (int i = 0; i < attrCount; ++i) {
                attrIds[i] = document.names.getAttrId(namespace, attrNames[i]);
            }
        }
        
        node.setAttributes(attrIds, attrValues, attrCount);
        attrCount = 0; // reset for each element
        currentNode = fixer.addChildNode(currentNode, node);
        // A self-closed start tag: the new element is left at once, but only if the
        // fixer made an element with this id current.
        if (selfClosed && currentNode != null && currentNode.getNameId() == nodeNameId) {
            currentNode = currentNode.getParentDNode();
        }
        // When the fixer did not make the new element current (for example an empty or self-closed
        // element), it is already out of scope, so namespace entries it declared are popped at
        // once.
        if (currentNode != node) {
            popNamespacesTo(node, currentNode);
        }
        
        switch (nodeNameId) {
            
            case 8:
                String href = node.getAttribute(46);
                String target = node.getAttribute(108);
                if (href != null) {
                    document.setBaseUrl(document.resolveUrl(href));
                }
                if (target != null) {
                    document.setBaseTarget(target);
                }
                break;

            case 13:
                document.validateBodyAttrs();
                break;
            
            case 32:
                formElement = (DFormElement)node;
                break;
                
            case 34:
                document.isFrameset = true;
                break;
            
            case 45:
                // A tag name starting with 'e' or 'E' is left at once and does not raise
                // iframeDepth. Otherwise a non-empty start raises it, and findAndCloseElement
                // lowers it on the matching end tag.
                if (cbuf[tagBegin] == 'e' || cbuf[tagBegin] == 'E') {
                    if (currentNode == node) {
                        currentNode = node.getParentDNode();
                    }
                } else if (!selfClosed) {
                    iframeDepth++;
                }
                break;

            case 46:
                afterWhitespace = false;
                break;
                
            case 57:
                String encoding = node.getAttribute("charset");
                // If this attribute does not change the encoding, charsetSet is already true, so a
                // Content-Type charset on the same tag is ignored.
                if (encoding != null && !charsetSet) {
                    charsetSet = true;
                    // A successful encoding change clears the document and restarts the build, so
                    // nothing more may be done with this node.
                    if (applyCharset(encoding, (Lex2) lex)) {
                        return;
                    }
                }
                
                String httpEquiv = node.getAttribute(49);
                String content = node.getAttribute(31);
                
                if (httpEquiv != null && content != null) {
                    if (httpEquiv.equalsIgnoreCase("Content-Type")) {
                        int at = content.toLowerCase().indexOf("charset");
                        // charsetSet is set even when no '=' follows or the change fails, so only
                        // the first charset declaration is ever tried. For "text/html;
                        // charset=UTF-8", at is 11, eq is 18 and encoding is "UTF-8". A content
                        // that starts with "charset" gives at 0 and is ignored.
                        if (at > 0 && !charsetSet) {
                            charsetSet = true;
                            int eq = content.indexOf('=', at);
                            if (eq > 0) {
                                encoding = content.substring(eq + 1).trim();
                                if (applyCharset(encoding, (Lex2) lex)) {
                                    return;
                                }
                            }
                        }
                    } else if (httpEquiv.equalsIgnoreCase("Set-Cookie")) {
                        document.setCookie(content);
                    }
                }
                break;
            
            case 54:
                document.handleLinkTag(node);
                break;
            
            case 66:
                inPre = true;
                skipLeadingNewline = true;
                break;
                
            case 70:
                if (!shouldIgnoreScripts()) {
                    scriptLanguage = scriptLanguageOf(node);
                    boolean vbscript = scriptLanguage != null && scriptLanguage.equalsIgnoreCase("vbscript");
                    this.fixer.setAllowNoScript(vbscript);
                    // With selfClosed set no end tag will follow, so an external script is loaded
                    // now rather than in endElement.
                    if (selfClosed) {
                        loadExternalScript(node);
                    }
                }
                // scriptLine is taken from the start tag so that evaluation errors point at the
                // opening line.
                if (!selfClosed) {
                    // the script body is read as a single CDATA run
                    scriptLine = lex.lineNumber;
                    lex.reqScriptCdata(); // sync with end tag
                }                      
                break;
                
            case 82:
                afterWhitespace = false;
                lex.reqCdata(); // sync with end tag
                inTextArea = true;
                skipNewline = true; // skip one leading newline
                // A form with no parent is placed just before this control, provided the control
                // itself was attached somewhere. The same step is repeated for the other form
                // controls below.
                if (formElement != null) {
                    formElement.addHackElement(node);
                    if (formElement.getParentNode() == null) {
                        if (node.getParentNode() != null) {
                            node.getParentNode().insertBefore(formElement, node);
                        }
                    }
                }
                break;
                
            case 76:
                lex.reqCdata(); // sync with close tag
                break;
            
            case 15:
            case 47:
                // a control is content, as an image is: a blank after it is kept
                afterWhitespace = false;
                if (formElement != null) {
                    formElement.addHackElement(node);
                    if (formElement.getParentNode() == null) {
                        if (node.getParentNode() != null) {
                            node.getParentNode().insertBefore(formElement, node);
                        }
                    }
                }
                break;
            
            case 71:
                afterWhitespace = false;
                if (formElement != null) {
                    formElement.addHackElement(node);
                    if (formElement.getParentNode() == null) {
                        if (node.getParentNode() != null) {
                            node.getParentNode().insertBefore(formElement, node);
                        }
                    }
                }
                break;
            
            // A self-closed element loads its external source now; otherwise the lexer collects
            // the embedded XML up to the end tag.
            case 94:
                if (selfClosed) {
                    loadExternalXml((DXmlElement) node);
                    break;
                }
                lex.reqEmbeddedXml();
                break;
            
            default:
                break;
        }
    }

    /** Restarts the build when the lexer switches to the given encoding. */
    private boolean applyCharset(String encoding, Lex2 lex) {
        // Only when the lexer accepts the new encoding is the document cleared and startDocument
        // run again. Otherwise the build goes on unchanged.
        if (lex.applyEncodingChange(encoding)) {
            document.clear();
            document.setUnresolvedCharset(encoding);
            document.setDefaultCharset(encoding);
            startDocument(); // restart header and start from scratch
            return true;
        }
        return false;
    }
    
    public void elementAttribute(char[] cbuf,
                                 int    nameBegin,
                                 int    nameLen,
                                 int    nsLen,  // if > 0, ends with colon ':'
                                 int    valueBegin,
                                 int    valueLen) {
        
        if (nsLen > 0) {
            hasNamespaceAttrs = true;
        } else if (CharKit.startsWithIgnoreAsciiCase(cbuf, nameBegin, nameBegin + nameLen, "xml")) {
            hasNamespaceAttrs = true;
        }
        String name = new String(cbuf, nameBegin, nameLen);
        String value;
        // A value-less attribute arrives with valueBegin equal to nameBegin.
        if (nameBegin != valueBegin) {
            value = new String(cbuf, valueBegin, valueLen);
        } else if (currentNamespace == 3 && nsLen == 0) {
            // attribute without value: its name is the value, except "value"
            if (name.equalsIgnoreCase("value")) {
                return; // drop...
            }
            value = name;
        } else {
            value = "";
        }
        int max = attrNames.length;
        // The name and value arrays double together, 50 to 100 and so on, and stay the same
        // length.
        if (attrCount == max) {
            max = max * 2;
            String[] larger = new String[max];
            System.arraycopy(attrNames, 0, larger, 0, attrNames.length);
            attrNames = larger;
            larger = new String[max];
            System.arraycopy(attrValues, 0, larger, 0, attrValues.length);
            attrValues = larger;
        }
        attrNames[attrCount] = name;
        attrValues[attrCount] = value;
        ++attrCount;
    }
    
    /************************ end tag ************************/
    
    /**
     * Handles an end tag: applies the per-tag actions, closes the matching
     * open element and runs a completed inline script.
     */
    public void endElement(LexBase lex,
    char[] cbuf,
    int tagBegin,
    int tagLen,
    int nsLen) {
        
        // Flush any buffered text before moving upwards.
        if (bufferLength > 0) flushBuffer();
        
        int namespace = currentNamespace;
        if (nsLen > 0) {
            namespace = namespaceIdForPrefix(new String(cbuf, tagBegin,
                nsLen - 1));
            if (namespace < 0) {
                return;
            }
        }
        
        int nodeNameId = document.names.getTagId(namespace, cbuf, tagBegin + nsLen, tagLen - nsLen);
        
        // a pending misplaced title node swallows this end tag
        if (nodeNameId == 86 && fixer.parentOfIllegalTitleNode != null) {
            fixer.parentOfIllegalTitleNode = null;
            return;
        }
        
        if (nodeNameId < 0) {
            // entirely unknown name; discard
            return;
        }
        
        String scriptText = null;
        DElement scriptNode = null;
        switch (nodeNameId) {
            case 5:
                if (currentNode != null
                    && currentNode instanceof DAppletElement) {
                    ((DAppletElement)currentNode).setLoaded();
                    document.mutate();
                }
                break;

            case 32:
                formElement = null;
                break;

            case 43:
                // With document default namespace 3 this end tag is ignored completely and closes
                // nothing.
                if (document.defaultNamespace == 3) {
                    return;
                }
                break;

            case 66:
                inPre = false;
                break;
            
            case 70:
                // pendingScript is captured before findAndCloseElement moves currentNode away from
                // the script element. It is cleared in every case so it cannot leak into the next
                // script.
                if (!shouldIgnoreScripts() && currentNode != null && currentNode.tagId == 70) {
                    scriptNode = (DElement)currentNode;
                    scriptText = pendingScript;
                }
                pendingScript = null;
                break;
                
            case 82:
                inTextArea = false;
                break;
                
            case 79:
                // The table closing state is kept by the fixer, which also chooses the new current
                // node.
                if (fixer.hasHackTable()) {
                    currentNode = fixer.closeHackTable(false);
                }
                break;
            
            case 81:
                fixer.closeLastBreakNode();
                break;
                
            case 86:
                if (pilot != null && !titleFired) {
                    pilot.firePropertyChange("title", null, document.getTitle());
                    titleFired = true;
                }
                break;
                
            case 87:
                if (currentNode.getNameId() == 87) {
                    fixer.onClosingTR(currentNode);
                }
                break;
            
            case 94:
                if (currentNode != null && currentNode.tagId == 94) {
                    DXmlElement xnode = (DXmlElement)currentNode;
                    if (!loadExternalXml(xnode) && embeddedXml != null) {
                        DDocument ddoc = document.getDom().parseEmbeddedDocumentFromString(embeddedXml);
                        if (ddoc != null) {
                            xnode.setGeneratedDocument(ddoc);
                        }
                    }
                }
                embeddedXml = null;
                break;

            default:
                break;
        }
        
        // first try to close a non-synthetic match, then any match
        if (findAndCloseElement(true, nodeNameId) == null) {
            findAndCloseElement(false, nodeNameId);
        }
        
        // the script text is complete once its element is closed
        if (scriptNode != null && pilot != null) {
            if (!loadExternalScript(scriptNode) && scriptText != null) {
                scriptText = stripHtmlComment(scriptText);
                if (!deferScriptBinding(scriptNode, scriptText)) {
                    String pageUrl = document.getBaseUrl();
                    pilot.doScriptEval(scriptLanguage, scriptText, pageUrl, scriptLine);
                }
            }
        }
    }// end-tag

    /**
     * The first source attribute checked is 102; attribute 90 is used only when it is missing.
     */
    private boolean loadExternalXml(DXmlElement node) {
        String src = null;
        src = node.getAttribute(102);
        DDocument doc = null;
        if (src == null) {
            src = node.getAttribute(90);
        }
        // As with scripts, a src or the second source attribute makes this return true even when
        // nothing was loaded, so embedded content is not parsed.
        if (src != null) {
            String url = document.resolveUrl(src);
            if (url != null) {
                if (loadSingleOnly) {
                    return true;
                }

                if (Debug.trace)
                    Debug.trace("External XML: url="+url);
                try {
                    Reader in = document.openUrlReader(url);
                    try {
                        doc = document.getDom().parseEmbeddedDocumentFromReader(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException except) {
                    if (Debug.ex)
                        Debug.ex(except);
                }
                if (doc != null) {
                    node.setGeneratedDocument(doc);
                }
            }
            // not actually successful yet, but don't re-eval the content.
            return true;
        }
        return false;
    }
    
    private boolean loadExternalScript(DElement node) {
        String src = null;
        src = node.getAttribute(102);
        String url;
        // Returns true whenever a src attribute exists, even if the URL does not resolve, the read
        // fails or loadSingleOnly blocks loading, so the inline body is never evaluated as well.
        if (src != null) {
            if (loadSingleOnly) {
                return true;
            }

            url = document.resolveUrl(src);
            if (url != null) {
                if (Debug.trace) {
                    Debug.trace("External script: url="+url);
                }
                String code = readUrlText(url);
                
                if (code != null) {
                    if (pilot != null) {
                        if (!deferScriptBinding(node, code)) {
                            // External code has no line offset, so 0 is passed and the resolved
                            // URL serves as its source name.
                            pilot.doScriptEval(scriptLanguage, code, url.toString(), 0);
                        }
                    }
                }
            }
            // not actually successful yet, but don't re-eval the content.
            return true;
        }
        return false;
    }
    
    /** @return stated language, else default */
    static String scriptLanguageOf(DElement script) {
        String language = script.getAttribute(54);
        if (language == null || language.length() == 0
            || language.equals("language")
            || language.equals("liveScript")) {

            language = "ECMAScript";
        }
        return language;
    }
    
    /** Strips a trailing HTML comment close mark "-->" from script text;
     * the text is trimmed only when the mark is found.
     */
    static String stripHtmlComment(String script) {
        // The text is trimmed only when it ends in the mark. For "  f();\n-->  " the result is
        // "f();\n". Without the mark the original text, whitespace included, is returned.
        String trimmed = script.trim();
        if (trimmed.endsWith("-->")) {
            script = trimmed.substring(0, trimmed.length() - 3);
        }
        return script;
    }

    /**
     * Saves a script that names an element id and an event, to be
     * attached to that element at the end of the document.
     */
    private boolean deferScriptBinding(DElement node, String handler) {
        // Only a script with both an event attribute and an element id attribute is deferred.
        // Otherwise the caller evaluates it at once.
        String eventName = node.getAttribute(120);
        String elementId = node.getAttribute(41);
        if (elementId != null && eventName != null) {
            deferredBindings.addElement(elementId);
            deferredBindings.addElement(eventName);
            deferredBindings.addElement(handler);
            return true;
        }
        return false;
    }
    
    /************************ private ************************/

    /**
     * Follow node parents looking for an element closed by the given tag.
     *
     * @param skipSynthetic if true, synthetic elements are skipped
     * @param endNameId the tag id of the end tag
     *
     * @return the closed element, or null if none was closed
     */
    DNode findAndCloseElement(boolean skipSynthetic, int endNameId) {
        DNode node = currentNode;
        for (; node != null; node = node.getParentDNode()) {
            // Non-element nodes are passed over without asking the fixer whether the end tag may
            // cross them.
            if (node instanceof DElement == false) {
                continue;
            }
            DElement element = (DElement)node;
                    
            if (skipSynthetic && element.getSynthetic()) {
                continue;
            }
            if (element.tagId == endNameId
                    || fixer.tagsAreSynonymous(element, endNameId)) {
                
                DNode oldNode = currentNode;
                currentNode = element.getParentDNode();
                popNamespacesTo(oldNode, currentNode);
                
                if (endNameId == 45 && iframeDepth != 0) {
                    --iframeDepth;
                }
                return node;
            }
            // The walk stops at the first element the fixer says this end tag must not close past,
            // so a stray end tag cannot close outer elements.
            if (!fixer.canCloseNodeWith(node, endNameId)) {
                break;
            }
        }
        return null;
    }

    // ===================================== Buffering text
     
    /**
     * Text buffer for normalizing whitespace and accumulating single values.
     */
    private char[] buffer = new char[INITIAL_BUFFER];
    
    /** Current amount of characters in buffer.
     */
    private int bufferLength = 0;
    
    /**
     * @return current string, clearing buffer.
     */
    String removeBufferedChars() {
        // Resets the buffer; the array itself is kept for reuse.
        String result = new String(buffer, 0, bufferLength);
        bufferLength = 0; // free
        return result;
    }
    
    /**
     * Adds the buffered characters as a text node and hands the text
     * to the style, script or embedded XML element that receives it.
     */
    private final void flushBuffer() {
        // The text node keeps line breaks unchanged inside pre and textarea text, where the last
        // flag is true.
        DTextNode dnode = document.createDTextNode(buffer, 0, bufferLength, inPre || inTextArea);
        currentNode = fixer.addChildNode(currentNode, dnode);
        if (inTextArea && (currentNode instanceof DTextAreaElement)) {
            ((DTextAreaElement)currentNode).getValue();
        }
        bufferLength = 0; // free
        if (currentNode instanceof DElement) {
            // deal with special builders right here
            DElement eNode = (DElement)currentNode;
            // Style and script bodies arrive as one CDATA run, so this one flush sees their whole
            // text. The text node is added under the element, which stays current.
            if (eNode.tagId == 76) {
                try {
                    DStyleSheet ss = document.getDom().createDStyleSheet(document.defaultNamespace, eNode, null, null);
                    new CSSBuilder(document).build(ss, new CharArrayReader(dnode.text), document.getBaseUrl());
                    document.addStyleSheet(ss);
                } catch(IOException except) {
                    if (Debug.ex) Debug.ex(except);
                }
             } else if (eNode.tagId == 70) {
                if (!shouldIgnoreScripts()) {
                    // evaluated when the end tag is seen
                    pendingScript = dnode.getNodeValue();
                }
            } else if (eNode.tagId == 94) {
                embeddedXml = dnode.getNodeValue();
            }
        }
    }
    static final int INITIAL_BUFFER = 1024 * 2;
    
    private void ensureCapacity(int count) {
        int needSize = bufferLength + count;
        int capacity = buffer.length;
        // Grows to double the size, or to the exact need if doubling is not enough. With 2048
        // slots and 2000 used, adding 100 gives 4096 and adding 5000 gives 7000.
        if (needSize > capacity) {
            capacity *= 2;
            if (needSize > capacity) {
                capacity = needSize;
            }
            char[] newChars = new char[capacity];
            
            if (bufferLength != 0) {
                System.arraycopy(buffer, 0, newChars, 0, bufferLength);
            }
            buffer = newChars;
        }
    }
    
    /** Appends characters unchanged. */
    private void appendChars(
    char[] cbuf,
    int start,
    int length) {
        // length is a character count, not an end index.
        ensureCapacity(length);
        System.arraycopy(cbuf, start, buffer, bufferLength, length);
        bufferLength += length;
    }
    

    /** Turns form feed and CR or CR/LF pairs into newline and tab into space;
     *  used for PRE to preserve line breaks. A leading newline is skipped
     *  while skipLeadingNewline is set.
     */
    private void normalizeAppend(
    char[] cbuf,
    int start,
    int length) {
        ensureCapacity(length);
        
        char[] dest = buffer;
        int i = start;
        int iBuf = bufferLength;
        
        for (; i < start + length; ++i) {
            char c = cbuf[i]; // get char

            if (c == '\f') {
                c = '\n';
            } else if (c == '\n') {
                // LF CR pair counts as one newline
                if (i < start + length - 1 && cbuf[i + 1] == '\r') {
                    ++i;
                }
            } else if (c == '\r') {
                // CR LF pair counts as one newline
                if (i < start + length - 1 && cbuf[i + 1] == '\n') {
                    ++i;
                }
                c = '\n';
            } else if (c == '\t') {
                c = ' ';
            }
            // Only the very first character after the flag is set can be dropped: iBuf still
            // equals bufferLength, and the flag is cleared after one character whatever it was. A
            // CR LF or LF CR pair is only joined when both characters fall in the same call's
            // range.
            if (!skipLeadingNewline || iBuf != bufferLength || c != '\n') {
                dest[iBuf++] = c;
            }
            skipLeadingNewline = false; // off after whatever
        }
        bufferLength = iBuf;
    }
    
    /**
     * Same normalization as <tt>normalizeAppend</tt>, used inside a textarea;
     * a leading newline is skipped while skipNewline is set.
     */
    private void normalizeTextAreaAppend(
    char[] cbuf,
    int start,
    int length) {
        ensureCapacity(length);
        
        char[] dest = buffer;
        int i = start;
        int iBuf = bufferLength;
        
        for (; i < start + length; ++i) {
            char c = cbuf[i]; // get char

            if (c == '\f') {
                c = '\n';
            } else if (c == '\n') {
                // LF CR pair counts as one newline
                if (i < start + length - 1 && cbuf[i + 1] == '\r') {
                    ++i;
                }
            } else if (c == '\r') {
                // CR LF pair counts as one newline
                if (i < start + length - 1 && cbuf[i + 1] == '\n') {
                    ++i;
                }
                c = '\n';
            } else if (c == '\t') {
                c = ' ';
            }
            if (!skipNewline || iBuf != bufferLength || c != '\n') {
                dest[iBuf++] = c;
            }
            skipNewline = false; // off after whatever
        }
        bufferLength = iBuf;
    }
    
    /**
     * Runs of whitespace are collapsed to a single space.
     */
    private void appendCollapsed(
    char[] cbuf,
    int start,
    int length) {
        ensureCapacity(length);
        
        char[] dest = buffer;
        int iBuf = bufferLength;
        
        /* Skip leading whitespace; it becomes one space if allowed
         * and the previous text did not end in whitespace.
         */
        char lastChar = 0;
        int i = start;
        for (; i != start + length
        && isWhitespace((lastChar=cbuf[i])); ++i);
        // Leading whitespace becomes one space only if the previous text did not end in whitespace
        // and the fixer allows it here. All-whitespace text leaves afterWhitespace true, so the next
        // text's leading run is dropped as well.
        if (i != start // has leading whitespace
        && !afterWhitespace) {
            if (fixer.isFirstWhitespaceAllowed(currentNode)) {
                dest[iBuf++] = ' ';
            }
            afterWhitespace = true;
        }
        // For "  a \t b  " after non-blank text, the output is " a b " and afterWhitespace ends true.
        // The trailing space is kept in the buffer.
        if (i != start + length) {
            dest[iBuf++] = lastChar; // the above loop found this one
            ++i;
            
            boolean priorNotBlank = true;
            for (; i != start + length; ++i) {
                char c = cbuf[i];
                if (priorNotBlank) {
                    if (isWhitespace(c)) {
                        priorNotBlank = false;
                        c = ' ';
                    }
                    dest[iBuf++] = c;
                } else if (!isWhitespace(c)) {
                    priorNotBlank = true;
                    dest[iBuf++] = c;
                }
            }
            // Records whether this text ended in whitespace for the next call.
            afterWhitespace = !priorNotBlank;
        }
        bufferLength = iBuf;
    }
    
    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\n'
            || c == '\r' || c == '\f' || c == '\0';
    }

    /** Reads the whole text at the URL; null on an I/O error. */
    private String readUrlText(String url) {
        String text = null;
        try {
            Reader urlReader;
            urlReader = this.document.openUrlReader(url);
            try {
                char[] buffer = new char[INITIAL_BUFFER];
                int count = 0;

                int read;
                for (; (read = urlReader.read(buffer, count, buffer.length - count)) >= 0; ) {
                    count += read;
                    // The buffer doubles as soon as it is full, so every read has room and end of
                    // stream (-1) ends the loop. Reading 2048 characters grows the buffer to 4096
                    // before the next read.
                    if (count == buffer.length) {
                        char[] newBuf = new char[2 * count];
                        System.arraycopy(buffer, 0, newBuf, 0, count);
                        buffer = newBuf;
                    }
                }
                text = new String(buffer, 0, count);
            } finally {
                urlReader.close();
            }
        } catch (IOException except) {
            if (Debug.ex) Debug.ex(except);
        }
        return text;
    }

    /** Clean up the dead NS entries above the current node */
    private final void popNamespacesTo(DNode oldNode, DNode currentNode) {

        // Walks from oldNode up to, but not including, currentNode, popping entries whose
        // declaring node is each node passed. Only entries on top of a stack can match, because
        // inner elements push after outer ones.
        for (; oldNode != null && oldNode != currentNode; oldNode = oldNode.getParentDNode()) {
            while (prefixStack.empty() == false
            && ((NSEntry)prefixStack.peek()).node == oldNode) {
                prefixStack.pop();
            }
            while (nsStack.empty() == false
            && ((NSEntry)nsStack.peek()).node == oldNode) {
                nsStack.pop();
            }
        }

        // With no default declaration in scope, the document's default namespace applies again.
        if (nsStack.empty()) {
            currentNamespace = document.defaultNamespace;
        } else {
            currentNamespace = ((NSEntry)nsStack.peek()).nsId;
        }
    }

    /** Undoes the declarations pushed for a start tag that is dropped before it gets a node. */
    private final void dropNamespaces() {
        hasNamespaceAttrs = false;
        while (prefixStack.empty() == false && ((NSEntry)prefixStack.peek()).node == null) {
            prefixStack.pop();
        }
        while (nsStack.empty() == false && ((NSEntry)nsStack.peek()).node == null) {
            nsStack.pop();
        }
        currentNamespace = nsStack.empty() ? document.defaultNamespace : ((NSEntry)nsStack.peek()).nsId;
    }

    /** @return the namespace id, or negative if the prefix is not bound */
    private final int namespaceIdForPrefix(String prefix) {
        if ("xmlns".equals(prefix)) {
            // The "xmlns" prefix is always bound to namespace 2 without a stack search.
            return 2;
        }
        int count = prefixStack.size();
        // Searches from the top so the innermost binding of a prefix wins. Returns -1 when nothing
        // binds it, and callers then drop the tag.
        for (int i = count - 1; i >= 0; --i) {
            NSEntry nsentry = (NSEntry)prefixStack.elementAt(i);
            if (nsentry.prefix.equals(prefix)) {
                return nsentry.nsId;
            }
        }
        return -1;
    }

    boolean shouldIgnoreScripts() {
        if (noJS) {
            return true;
        }
        // Scripts are ignored inside elements with ids 58 or 59 and while any counted element is
        // open. iframeDepth is checked only when there is a current node.
        if (currentNode != null) {
            switch (currentNode.tagId) {
                case 58:
                case 59:
                    return true;
            }
            if (iframeDepth != 0) {
                return true;
            }
        }
        return false;
    }
}
