package ice.pilots.html4;

/**
 * An image (IMG).
 */
public class DImageElement extends DElement {
    DImageElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** Tells whether a click on the image sends its position to the server (ismap). */
    public boolean getIsMap() {
        return getAttribute(51) != null;
    }
}
