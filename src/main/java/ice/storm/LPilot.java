package ice.storm;

import java.awt.Graphics;

/**
 * A lightweight pilot: its host sizes it and has it paint, in place of a component.
 */
public abstract class LPilot extends Pilot {
    public abstract void paint(Graphics g);

    public abstract void setSize(int width, int height);

    public abstract int getWidth();

    public abstract int getHeight();
}
