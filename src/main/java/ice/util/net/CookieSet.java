package ice.util.net;

/**
 * The cookies that a document can read and set, as <code>document.cookie</code> does.
 */
public interface CookieSet {
    /**
     * Stores a cookie given in the form of a Set-Cookie header, for the page at <code>url</code>.
     */
    void addCookie(String url, String cookie);

    /**
     * Returns the cookies to send to <code>url</code>, as the value of a Cookie header, or null.
     */
    String getCookieStr(String url);
}
