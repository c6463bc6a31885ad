package ice.pilots.text;

import java.awt.Font;

/**
 * The component the text pilot shows its text in.
 */
public interface VisualComponent {
    void setTheText(String text);

    void setTheFont(Font font);

    Font getTheFont();
}
