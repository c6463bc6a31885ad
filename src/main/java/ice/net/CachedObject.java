package ice.net;

import ice.util.ParseDate;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A complete response kept by a Cache: its URL, headers, body and the times that decide
 * whether it is fresh.
 */
public class CachedObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public long lastModified, lastAccessed, recieved, expires;
    /** seconds, from Cache-Control max-age; -1 when absent */
    public long maxAge = -1;
    transient HttpSession session;
    /** header names and their values, the status line first */
    public String[] headerKeys, headers;
    public byte[] data;

    /** Takes the headers of con and the body read from it. */
    CachedObject(java.net.HttpURLConnection con, byte[] data, HttpSession session) {
        this.url = con.getURL().toExternalForm();
        this.data = data;
        this.session = session;
        Vector keys = new Vector(), values = new Vector();
        for (int i = 0; con.getHeaderFieldKey(i) != null; i++) {
            keys.addElement(con.getHeaderFieldKey(i));
            values.addElement(con.getHeaderField(i));
        }
        headerKeys = new String[keys.size()];
        headers = new String[keys.size()];
        keys.copyInto(headerKeys);
        values.copyInto(headers);
        recieved = lastAccessed = System.currentTimeMillis();
        Date d = ParseDate.parseDate(findHeader("Last-Modified"));
        lastModified = d == null ? 0 : d.getTime();
        d = ParseDate.parseDate(findHeader("Expires"));
        expires = d == null ? 0 : d.getTime();
        String cc = findHeader("Cache-Control");
        int i = cc == null ? -1 : cc.toLowerCase().indexOf("max-age=");
        if (i != -1) {
            try {
                maxAge = Long.parseLong(cc.substring(i + 8).replaceFirst("[^0-9].*$", ""));
            } catch (NumberFormatException e) {}
        }
    }

    /** The value of the named header, the name matched without regard to case. */
    public String findHeader(String name) {
        for (int i = 0; i < headerKeys.length; i++) {
            if (headerKeys[i].equalsIgnoreCase(name))
                return headers[i];
        }
        return null;
    }

    public boolean isFresh() {
        return isFresh(session, expires, recieved, lastModified, maxAge);
    }

    /**
     * Fresh while max-age, else the Expires date, else a tenth of the age the document had
     * when received, has not passed; never with ice.net.alwaysrevalidate.
     */
    static boolean isFresh(HttpSession session, long expires, long recieved, long lastModified, long maxAge) {
        long now = System.currentTimeMillis();
        if (session != null && session.alwaysRevalidate)
            return false;
        if (maxAge >= 0)
            return now < recieved + maxAge * 1000;
        if (expires > 0)
            return now < expires;
        return lastModified > 0 && now < recieved + (recieved - lastModified) / 10;
    }

    public void setRecieved(long recieved) {
        this.recieved = recieved;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
