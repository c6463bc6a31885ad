package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
  A Pilot for simple text.
  */
public class ThePilot extends Pilot {
    private VisualComponent textArea = null;
    private Vector lines = null;
    private int zoom = 256;
    /** The font at zoom 256, as init or setFont gave it. */
    private Font baseFont;
    private static Font defaultFont;

    /**
     * Gets the default font.
     * @return the default font.
     */
    public static Font getDefaultFont() {
        // Reads the field into a local, so a concurrent setDefaultFont(null) cannot make this
        // return null. The default is created lazily as 12-point monospaced.
        Font font = defaultFont;
        if (font == null) {
            defaultFont = font = new Font("Monospaced", Font.PLAIN, 12);
        }

        return font;
    }

    /**
     * Sets the default font.
     * @param font the default font to use.
     */
    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    public void init(String toolkitName) {
        super.init(toolkitName);

        // Picks the text area class by toolkit name, so "awt" gives
        // "ice.pilots.text.awt.TextArea". It needs a public no-arg constructor and must
        // implement VisualComponent. On failure it falls back once to the "awt" text area.
        String className = "ice.pilots.text." + toolkitName + ".TextArea";

        try {
            textArea = (VisualComponent) Class.forName(className).newInstance();
            baseFont = getDefaultFont();
            textArea.setTheFont(baseFont);
        } catch (Exception e) {
            if (ice.debug.Debug.ex) ice.debug.Debug.ex(e);
            if (!toolkitName.equals("awt")) init("awt");
        }
    }

    public Component createComponent() {
        return (Component) textArea;
    }

    public Vector getLines() {
        return lines;
    }

    public void clear(String contentType) {
        textArea.setTheText("");
    }

    public void parse(ContentLoader contentLoader) throws IOException {
        lines = new Vector();
        firePropertyChange("location", null, contentLoader.getLocation());
        firePropertyChange("title", null, contentLoader.getLocation());

	StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(contentLoader.getInputStream()));
        // lines keeps each line for printing. The buffer rejoins them with '\n', so \r\n and \r
        // endings become \n and a trailing newline is always added.
        try {
            String line = reader.readLine();

	    while (line != null) {
	        lines.addElement(line);

		buffer.append(line);

		//We get rid of \r
		buffer.append('\n');

                line = reader.readLine();
            }
        } catch(OutOfMemoryError error) {
	    // Clearing the reference lets the partial text be collected before the new error is
	    // thrown.
	    buffer = null;

	    throw new OutOfMemoryError();
	} finally {
	    reader.close();
	}
        textArea.setTheText(buffer.toString());
    }

    public StormPrinter createPrinter() {
        return new ThePrinter(this);
    }

    public void setZoom(int zoom) {
        if(zoom != this.zoom){
            this.zoom = zoom;

            Font f = baseFont;

            if (f != null) {
                // zoom is fixed-point with 256 meaning 100%. For example, 12pt at 512 gives 24,
                // and at 64 it gives 3, which is raised to the 4-point minimum.
                int size = (f.getSize() * zoom) >> 8;

                if (size < 4) {
                    size = 4;
                }
                if (size != textArea.getTheFont().getSize()) {
                    textArea.setTheFont(
                        new Font(f.getName(), f.getStyle(), size));
                }
            }
        }
    }
    
    public void setFont(Font f) {
        // Applies the same scaling to a new base font. The area is updated only when the result
        // differs.
        baseFont = f;
        int size = (f.getSize() * zoom) >> 8;

        if (size < 4) {
            size = 4;
        }

      Font copy = new Font(f.getName(), f.getStyle(), size);

      if(!copy.equals(textArea.getTheFont())){
        textArea.setTheFont(copy);
      }
    }
}
