package ice.net;

import java.util.EventObject;

/**
 * Tells an AuthenticationListener about an Authentication of its AuthenticationManager.
 */
public class AuthenticationEvent extends EventObject {
    /** A realm not met before; the listener may supply its credentials. */
    public static final int NEW_REALM = 1;

    private int id;
    private Authentication auth;

    public AuthenticationEvent(int id, Authentication auth, AuthenticationManager source) {
        super(source);
        this.id = id;
        this.auth = auth;
    }

    public int getID() { return id; }

    public Authentication getAuthentication() { return auth; }
}
