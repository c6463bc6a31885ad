package ice.net;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The credentials for one realm, Basic or Digest. A listener of the AuthenticationManager
 * supplies the user name and password when a new realm is met; without them the realm is
 * given up.
 */
public class Authentication implements Serializable {
    private static final long serialVersionUID = 1L;

    private String location, realm, nonce, method = "GET", uri, user, password;
    private int type;
    private boolean isProxyAuth, digestEnabled, giveUp, confirmed;

    public Authentication(URL url) {
        try {
            // the same key that AuthenticationManager.locationOf makes
            location = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/").toExternalForm();
        } catch (MalformedURLException e) {}
        setUri(url);
    }

    /** The request a Digest response signs: the one being sent. */
    public void setUri(URL url) { uri = "".equals(url.getFile()) ? "/" : url.getFile(); }

    public String getLocation() { return location; }
    public String getRealm() { return realm; }
    public void setRealm(String realm) { this.realm = realm; }
    public void setIsProxyAuth(boolean isProxyAuth) { this.isProxyAuth = isProxyAuth; }
    public void setDigestEnabled(boolean digestEnabled) { this.digestEnabled = digestEnabled; }
    /** 0 = Basic, 1 = Digest */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public void setMethod(String method) { this.method = method; }
    public void setConfirmed(boolean confirmed) { this.confirmed = confirmed; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setGiveUp(boolean giveUp) { this.giveUp = giveUp; }

    /** True when the realm is given up: so set, or no credentials were supplied. */
    public boolean giveUp() {
        return giveUp || user == null;
    }

    /** The value of the Authorization (or Proxy-Authorization) header. */
    public String getAuthString() {
        if (type == 0)
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
            + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    }

    private static String md5(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            StringBuffer hex = new StringBuffer();
            byte[] b = d.digest(s.getBytes());
            for (int i = 0; i < b.length; i++)
                hex.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
            return hex.toString();
        } catch (Exception e) {
            // AuthenticationManager gives Digest up when MD5 is missing, so this is not reached then
            throw new IllegalStateException("MD5 missing");
        }
    }
}
