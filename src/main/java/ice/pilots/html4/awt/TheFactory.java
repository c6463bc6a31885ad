package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * Makes the AWT panes of the html4 pilot, for the toolkit "awt".
 */
public class TheFactory extends ComponentFactory {
    public String getMedia() {
        return "screen";
    }

    public DocPaneXml createDocPane() {
        return new DocView();
    }
}
