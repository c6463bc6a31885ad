package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Makes the documents of a storm; there is one for each storm, and its documents
 * share one table of names.
 */
public class DOM implements DOMImplementation {
    final Names names = new Names();
    private StormData sdata;

    protected DOM() {
    }

    public static DOM getInstance(StormData sdata) {
        synchronized (sdata) {
            if (sdata.dom == null) {
                sdata.dom = new DOM();
                sdata.dom.sdata = sdata;
            }
            return sdata.dom;
        }
    }

    public StormData getStormData() {
        return sdata;
    }

    /**
     * Makes a document for the pilot, an HTML one or an XML one.
     */
    public DDocument createDDocument(ThePilot pilot, boolean html) {
        DDocument doc = new DDocument(pilot, this);
        doc.setHtmlMode(html);
        return doc;
    }

    public DStyleSheet createDStyleSheet(int namespace, DElement owner, DStyleSheet parent,
                                         DCSSRule rule) {
        return new DStyleSheet(namespace, owner, parent, rule);
    }

    /** Parses an XML island into a document of its own; null when it cannot be read. */
    public DDocument parseEmbeddedDocumentFromReader(Reader in) {
        try {
            return parseEmbeddedDocumentFromString(IOKit.readAllStr(in, 4096));
        } catch (IOException ex) {
            if (Debug.ex) Debug.ex(ex);
            return null;
        }
    }

    public DDocument parseEmbeddedDocumentFromString(String xml) {
        DDocument doc = createDDocument(null, false);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.appendGeneratedContent(xml);
        try {
            lex.parse(true, true);
        } catch (IOException ex) {
            if (Debug.ex) Debug.ex(ex);
            return null;
        }
        return doc;
    }

    // ---- org.w3c.dom.DOMImplementation

    public boolean hasFeature(String feature, String version) {
        return "HTML".equalsIgnoreCase(feature) || "Events".equalsIgnoreCase(feature);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        throw DNode.unsupported();
    }

    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        throw DNode.unsupported();
    }

    public Object getFeature(String feature, String version) {
        return null;
    }
}
