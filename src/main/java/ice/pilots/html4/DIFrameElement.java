package ice.pilots.html4;

/**
 * An IFRAME or EMBED, shown by an embedded viewport.
 */
public class DIFrameElement extends DElement {
    DIFrameElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }
}
