package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps where each viewport has been. It hears the viewport messages as a root listener.
 * The targets are viewport names or ids.
 */
public interface HistoryManager extends PropertyChangeListener {
    /** Called as the content is shown in the viewport with the given id. */
    void goingSomewhere(ContentLoader content, String viewportId);

    void reload(String target);

    void goBack(String target);

    boolean canGoBack(String target);

    void goForward(String target);

    boolean canGoForward(String target);
}
