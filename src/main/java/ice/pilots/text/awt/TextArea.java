package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

/**
 * An AWT text area that shows the text for reading only.
 */
public class TextArea extends java.awt.TextArea implements VisualComponent {
    public TextArea() {
        setEditable(false);
    }

    public void setTheText(String text) {
        setText(text);
    }

    public void setTheFont(Font font) {
        setFont(font);
    }

    public Font getTheFont() {
        return getFont();
    }
}
