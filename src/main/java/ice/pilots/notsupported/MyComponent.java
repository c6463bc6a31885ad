/*
 * Shows the pilot's rendering in an AWT component and can add a drawn "Save content" button on top
 * of it. Each paint first matches the pilot's size to the component's size and then lets the pilot
 * draw. The button is only a rectangle with a label, and mouseClicked tests clicks against the
 * same bounds. A click inside it calls the pilot's doSave, and any IOException is reported to the
 * pilot as a "statusLine" property change.
 */
package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

class MyComponent extends Component implements MouseListener { 
    private     boolean showSave = false;
    // The pilot we are going to render
    private ThePilot pilot;

    /** Create a new AWT Component for viewing non supported content */
    MyComponent(ThePilot pilot) {
        this.pilot=pilot;
        this.addMouseListener(this);
    }

    public void setShowSave(boolean show){
        showSave=show;
    }
    /* Draws the Component */
    public void paint(Graphics g) {

        Dimension curr=this.getSize();
        // The pilot's size is updated only when it differs, so the pilot always paints at the
        // component's current width and height.
        if (curr.width!=pilot.getWidth() || curr.height != pilot.getHeight()){
            pilot.setSize(curr.width,curr.height);
        }
        pilot.paint(g);
        if (!showSave){
            return;
        }
        // The box spans x 10 to 90 and y 60 to 75, the same area that mouseClicked tests.
        g.drawRect(10,60,80,15);

        g.setFont(new Font("sans serif",Font.PLAIN,12));
        g.drawString("Save content ",15,72);

    }
    public void mouseEntered(MouseEvent evt){
    }
    public void mouseExited(MouseEvent evt){
    }
    public void mouseClicked(MouseEvent evt){
        // Ignore clicks unless the save button is shown
        if (!showSave){
            return;
        }
        // The bounds are strict, so a click exactly on the border, such as x=10, does not save.
        if (evt.getX()>10 && evt.getX()<90 &&
            evt.getY()>60 && evt.getY()<75){
            try{
                pilot.doSave();
            }catch(IOException ex){
                // MouseListener methods cannot throw checked exceptions, so the failure is
                // reported as status text instead.
                pilot.firePropertyChange("statusLine",null,"Save content failed: "+ex);
            }
        }
    }
    /** ignored */
    public void mousePressed(MouseEvent evt){
    }
    /** ignored */
    public void mouseReleased(MouseEvent evt){
    }
}
