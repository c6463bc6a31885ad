package ice.net;

import java.util.EventListener;

/**
 * Added to an AuthenticationManager; supplies credentials through
 * Authentication.setUser and setPassword when a new realm is met.
 */
public interface AuthenticationListener extends EventListener {
    void onAuthenticationEvent(AuthenticationEvent e);
}
