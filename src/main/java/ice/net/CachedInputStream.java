package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response: the bytes the connection buffered with the headers, then what it
 * reads. A complete, cacheable body goes to the CacheManager.
 */
public class CachedInputStream extends InputStream {
    private java.net.HttpURLConnection con;
    private CacheManager mgr;
    private Connection conn;
    private byte[] data;
    private int pos, count;
    private boolean done;
    private ByteArrayOutputStream body;

    public CachedInputStream(java.net.HttpURLConnection con, CacheManager mgr, Connection conn,
            byte[] data, int offset, int length) {
        this.con = con;
        this.mgr = mgr;
        this.conn = conn;
        // copied: a pooled connection reuses its buffer for the next response
        count = data == null ? 0 : Math.max(length, 0);
        this.data = new byte[count];
        if (count > 0)
            System.arraycopy(data, offset, this.data, 0, count);
        if (mgr != null)
            body = new ByteArrayOutputStream();
    }

    /** The body is complete: the connection has been released and is not read again. */
    public void markDone() {
        done = true;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0);
        return n < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = -1;
        if (pos < count) {
            n = Math.min(len, count - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
        } else if (!done) {
            n = conn.read(b, off, len);
        }
        if (n < 0) {
            finish();
            return -1;
        }
        if (body != null)
            body.write(b, off, n);
        return n;
    }

    public int available() {
        return count - pos;
    }

    public void close() throws IOException {
        body = null;
        pos = count;
        if (!done) {
            done = true;
            conn.close();
        }
    }

    private void finish() throws IOException {
        if (!done) {
            // a body that ends without markDone frees its connection here
            done = true;
            conn.close();
        }
        if (body != null && isCacheable())
            mgr.submit(new CachedObject(con, body.toByteArray(), mgr.getSession()));
        body = null;
    }

    /** A 200 to a request that posted nothing, without Cache-Control no-cache or no-store. */
    private boolean isCacheable() throws IOException {
        if (con.getResponseCode() != 200 || (con instanceof CacheCallback && ((CacheCallback) con).wasPosted()))
            return false;
        String key;
        for (int i = 0; (key = con.getHeaderFieldKey(i)) != null; i++) {
            String v = con.getHeaderField(i).toLowerCase();
            if ((key.equalsIgnoreCase("cache-control") || key.equalsIgnoreCase("pragma"))
                    && (v.indexOf("no-cache") != -1 || v.indexOf("no-store") != -1))
                return false;
        }
        return true;
    }
}
