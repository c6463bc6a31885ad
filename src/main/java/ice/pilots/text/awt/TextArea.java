package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.EventQueue;
import java.awt.Font;

/**
 * An AWT text area that shows the text for reading only.
 */
public class TextArea extends java.awt.TextArea implements VisualComponent {
    public TextArea() {
        setEditable(false);
    }

    /**
     * Sets the text on the event thread: the AWT peer paints the text as it changes, which it
     * can do safely only there. Texts set from other threads come in the order they were set.
     */
    public void setTheText(final String text) {
        if (EventQueue.isDispatchThread()) {
            setText(text);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setText(text);
                }
            });
        }
    }

    public void setTheFont(Font font) {
        setFont(font);
    }

    public Font getTheFont() {
        return getFont();
    }
}
