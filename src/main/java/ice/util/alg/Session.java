package ice.util.alg;

import java.util.Hashtable;

/**
 * A set of objects that belong together, such as the browser windows of one user,
 * and the resources they share, each kept under a key.
 */
public class Session {
    private Hashtable resources = new Hashtable();

    public Object getResource(Object key) {
        return resources.get(key);
    }

    public void putResource(Object key, Object resource) {
        resources.put(key, resource);
    }

    /**
     * Drops all resources of this session.
     */
    public void disposeResources() {
        resources.clear();
    }
}
