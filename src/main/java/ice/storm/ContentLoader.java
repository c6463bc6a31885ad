package ice.storm;

import ice.util.net.CookieSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * One request for content: the location, its type when known, the referer and post data, and
 * once made, the connection with its headers and stream. The history keeps loaders too.
 */
public class ContentLoader {
    private final String location;
    private final URL url;
    private String contentType;
    private String referer;
    Object postData;
    String postType;
    boolean fromHistory;
    private Hashtable params;
    private boolean iframe;

    private URLConnection connection;
    private InputStream input;
    private boolean reply;
    private IOException exception;

    /**
     * @param location an absolute URL
     * @param contentType the type of the content, or null to take it from the connection
     */
    public ContentLoader(String location, String contentType) {
        this.location = location;
        this.contentType = contentType;
        url = location == null ? null : UrlMaster.makeURL(null, location);
    }

    /**
     * A loader for content already at hand.
     */
    public ContentLoader(String location, InputStream data, String contentType) {
        this(location, contentType);
        input = data;
        reply = true;
    }

    public String getLocation() {
        return location;
    }

    /** Returns the URL of the location, or null when it is no URL. */
    public URL getURL() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /** Returns the value of a request header this loader sends: the referer. */
    public String getRequestProperty(String key) {
        return "referer".equalsIgnoreCase(key) ? referer : null;
    }

    /**
     * Sets the body to post, a byte array or a string, and its type (null for the default);
     * with no body the request is a GET.
     */
    public void setPostData(Object data, String type) {
        postData = data;
        postType = type;
    }

    public Object getPostData() {
        return postData;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public Hashtable getParams() {
        return params;
    }

    public void setParams(Hashtable params) {
        this.params = params;
    }

    /** Marks the content as the document of an iframe. */
    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

    public boolean hasReply() {
        return reply;
    }

    public IOException getException() {
        return exception;
    }

    public void setException(IOException exception) {
        this.exception = exception;
    }

    // opens the connection and sends the request
    private URLConnection connect() throws IOException {
        if (connection == null) {
            if (url == null) {
                throw new MalformedURLException("Bad location: " + location);
            }
            URLConnection c = url.openConnection();
            if (referer != null) {
                c.setRequestProperty("Referer", referer);
            }
            if (postData != null) {
                c.setDoOutput(true);
                if (postType != null) {
                    c.setRequestProperty("Content-Type", postType);
                }
                OutputStream out = c.getOutputStream();
                out.write(postData instanceof byte[] ? (byte[]) postData : postData.toString().getBytes("ISO-8859-1"));
                out.close();
            }
            connection = c;
        }
        return connection;
    }

    /**
     * Opens the connection and reads the reply headers. The content type is then set,
     * "content/unknown" when the reply has none. A failure is kept for getException.
     */
    public void make() {
        try {
            URLConnection c = connect();
            input = c.getInputStream();
            String type = c.getContentType();
            contentType = type != null ? type : "content/unknown";
            reply = true;
        } catch (IOException e) {
            exception = e;
        } catch (RuntimeException e) {
            // such as the JDK's http handler under a security manager, given no host
            exception = new IOException(e.toString(), e);
        }
    }

    /** Returns the connection, once opened. */
    public URLConnection getURLConnection() {
        return connection;
    }

    /** Returns the content, opening the connection when make was not called. */
    public InputStream getInputStream() throws IOException {
        if (input == null) {
            input = connect().getInputStream();
        }
        return input;
    }

    /** Returns the key of reply header i, counted from 1, or null. */
    public String getHeaderFieldKey(int i) {
        return connection != null ? connection.getHeaderFieldKey(i) : null;
    }

    public String getHeaderField(int i) {
        return connection != null ? connection.getHeaderField(i) : null;
    }

    /** Returns the connection's cookies when it keeps them, else null. */
    public CookieSet getCookieSet() {
        return connection instanceof CookieSet ? (CookieSet) connection : null;
    }

    public String toString() {
        return "ContentLoader[" + location + "," + contentType + "]";
    }
}
