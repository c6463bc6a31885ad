package ice.browser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Hears the messages of all viewports for the locations they show. Nothing asks which
 * locations were visited, so none are kept.
 */
public class VisitedLinks implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
    }
}
