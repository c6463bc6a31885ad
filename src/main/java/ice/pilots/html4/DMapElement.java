/*
 * Lists the elements with tag id 6 found beneath an image map as its areas.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * An image map (MAP).
 */
public class DMapElement extends DElement {
    DMapElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public HTMLCollection getAreas() {
        Vector v = new Vector();
        // Fills a fresh vector through collect on each call.
        collect(v, 6, 0, null);
        return new DNodeList(v);
    }
}
