package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Does the default action of a DOM event once it has been dispatched.
 */
public interface DefaultEventHandler extends EventListener {
}
