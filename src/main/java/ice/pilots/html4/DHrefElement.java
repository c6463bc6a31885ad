package ice.pilots.html4;

/**
 * A link (A); the Enter key follows it as a click does.
 */
public class DHrefElement extends DElement {
    DHrefElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }
}
