package ice.pilots.html4;

/**
 * Makes the pane that shows a document with one toolkit. ThePilot loads the factory of the
 * toolkit by name, as ice.pilots.html4.awt.TheFactory.
 */
public abstract class ComponentFactory {
    /**
     * The CSS medium of the panes: "screen".
     */
    public abstract String getMedia();

    public abstract DocPaneXml createDocPane();

    /**
     * Releases what the factory holds; this one holds nothing.
     */
    public void dispose() {
    }
}
