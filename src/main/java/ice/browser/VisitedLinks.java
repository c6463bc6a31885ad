package ice.browser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

/**
 * Remembers the locations the viewports have shown.
 */
public class VisitedLinks implements PropertyChangeListener {
    private final Hashtable visited = new Hashtable();

    public void propertyChange(PropertyChangeEvent e) {
        if ("location".equals(e.getPropertyName()) && e.getNewValue() != null) {
            visited.put(e.getNewValue(), e.getNewValue());
        }
    }

    public boolean isVisited(String location) {
        return visited.containsKey(location);
    }
}
