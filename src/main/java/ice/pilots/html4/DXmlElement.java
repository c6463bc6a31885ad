package ice.pilots.html4;

/**
 * An XML data island (XML); it holds the document parsed from its content or source.
 */
public class DXmlElement extends DElement {
    DDocument generatedDocument;

    DXmlElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    void setGeneratedDocument(DDocument document) {
        generatedDocument = document;
    }
}
