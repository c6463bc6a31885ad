package ice.pilots.html4;

import java.applet.Applet;

/**
 * An APPLET. Its applet is made once the end tag was read, when all its PARAM
 * elements are known.
 */
public class DAppletElement extends DElement {
    private boolean loaded;
    Applet applet;

    protected DAppletElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** Tells whether the element is complete, its end tag read. */
    public boolean isLoaded() {
        return loaded;
    }

    void setLoaded() {
        loaded = true;
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }
}
