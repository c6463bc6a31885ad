package ice.net;

import java.util.EventObject;

/**
 * Tells an AuthenticationListener about an Authentication of its AuthenticationManager.
 */
public class AuthenticationEvent extends EventObject {
    private Authentication auth;

    /**
     * @param id the kind of event; the manager sends only 1, a realm not met before
     */
    public AuthenticationEvent(int id, Authentication auth, AuthenticationManager source) {
        super(source);
        this.auth = auth;
    }

    public Authentication getAuthentication() { return auth; }
}
