package ice.browser;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The window of a top level viewport: the viewport's panel above a status line. The title and
 * the status line show what the pilot sends; closing the window closes the viewport.
 */
public class BrowserFrame extends Frame {
    private final Panel panel;

    public BrowserFrame(StormBase base, Viewport vp) {
        panel = open(this, base, vp);
    }

    public Container getPanel() {
        return panel;
    }

    /**
     * Fills a frame or dialog for the viewport and returns the panel for its content. The size
     * is the one asked with -w and -h.
     */
    static Panel open(final Window w, final StormBase base, final Viewport vp) {
        Panel panel = new Panel();
        final Label status = new Label();
        w.add(panel, BorderLayout.CENTER);
        w.add(status, BorderLayout.SOUTH);
        w.setSize(Main.reqWidth, Main.reqHeight);
        w.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                base.closeViewport(vp.getId());
            }
        });
        vp.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String name = e.getPropertyName();
                Object value = e.getNewValue();
                String text = value == null ? "" : value.toString();
                if (name.equals("title")) {
                    // the title of a frame's or an embedded page is not the window's
                    if (e.getSource() != vp) return;
                    if (w instanceof Frame) {
                        ((Frame) w).setTitle(text);
                    } else {
                        ((Dialog) w).setTitle(text);
                    }
                } else if (name.equals("statusLine")) {
                    status.setText(text);
                } else if (name.equals("hint")) {
                    status.setText(((Hint) value).getDescription());
                } else if (name.equals("contentLoading") && text.equals("error")) {
                    status.setText("Failed to load: " + ((ContentLoader) e.getOldValue()).getException());
                }
            }
        });
        return panel;
    }
}
