package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An AWT component that has the image pilot paint the image at its top left corner.
 */
public class TheContainer extends Container implements ImageComponent {
    private ThePilot pilot;

    public void init(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void updateYourself() {
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(pilot.getWidth(), pilot.getHeight());
    }

    public void paint(Graphics g) {
        pilot.paint(g);
    }
}
