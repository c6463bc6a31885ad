package ice.pilots.html4;

/**
 * An ISINDEX prompt; the parser moves one found in the head to the start of the body.
 */
public class DIsIndexElement extends DElement {
    protected DIsIndexElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }
}
