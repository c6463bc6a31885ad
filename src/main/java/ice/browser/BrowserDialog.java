package ice.browser;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;

/**
 * The window of a dialog viewport; it is the same as a BrowserFrame, and shows itself.
 */
public class BrowserDialog extends Dialog {
    private final Panel panel;

    public BrowserDialog(StormBase base, Viewport vp) {
        super((Frame) null);
        panel = BrowserFrame.open(this, base, vp);
        setVisible(true);
    }

    public Container getPanel() {
        return panel;
    }
}
