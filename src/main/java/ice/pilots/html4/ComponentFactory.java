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
     * Reads a mouse button setting as a number: 0 the left button, 1 the right one, a negative
     * number none. Null or a value that is no number gives <code>def</code>.
     */
    public static int parseButton(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Releases what the factory holds; this one holds nothing.
     */
    public void dispose() {
    }
}
