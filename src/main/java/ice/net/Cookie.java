/*
 * Holds one cookie parsed from a server's Set-Cookie header, plus the bookkeeping a cookie store
 * needs. parseFromString first builds defaults from the request URL: the domain is the host and
 * the path is the directory of the file. Each semicolon-separated attribute then overrides those
 * defaults. The result is discarded when no name=value pair is found or the domain does not cover
 * the host. use() stamps the last access time, and isExpired and isSessionCookie both read the
 * expires date.
 */
package ice.net;

import ice.util.ParseDate;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Represents a cookie received from a web server.
 */
public class Cookie  implements Serializable {
	String name;
	String value;
	String comment;
	String domain;
	int maxAge;
	String path;
	boolean secure;
	Date expires;
	String version;
	/**
	 * Only parseFromString sets this, to the raw header length, so cookies built through the
	 * public constructors report 0.
	 */
	private int size = 0; //Storage size of this cookie
	private long lastAccess; //since the epoc, when was this cookie last used
	private boolean isPrivate = false;

	public Cookie() { }

	Cookie(URL url) {
		this.version = null;
		this.comment = null;
		this.value = null;
		this.name = null;
		this.maxAge = 0;
		this.secure = false;
		this.expires = null;
		this.domain = url.getHost();
		this.path = url.getFile();

		// Trims a file to its directory, so "/a/b/page.html" becomes "/a/b/" while "/a/" is kept;
		// an empty file has no slash and stays "".
		if(!path.endsWith("/")) {
			int lastSlash = path.lastIndexOf('/');

			if(lastSlash >= 0) {
				this.path = path.substring(0, lastSlash + 1);
			}
		}
	}

	public Cookie(String name, String value, String comment, String domain, int maxAge, String path, boolean secure, Date expires, String version) {
		this.name = name;
		this.value = value;
		this.comment = comment;
		this.domain = domain;
		this.maxAge = maxAge;
		this.path = path;
		this.secure = secure;
		this.expires = expires;
		this.version = version;
	}

	public String toString() {
		return "Cookie: " + name + "=" + value + "; Comment=" + comment + "; Domain=" + domain + "Max-Age=" + maxAge + "; Path=" + path + "; Version=" + version + "; Secure=" + secure;
	}

	public static Cookie parseFromString(URL url, String str) {
		Cookie cookie = new Cookie(url);
		// Adjacent semicolons yield no empty tokens, and a value can never contain a semicolon.
		StringTokenizer tokenizer = new StringTokenizer(str, ";", false);
		String tok;
		String attrName;
		String attrValue;
		
		while(tokenizer.hasMoreTokens()) {
			tok = tokenizer.nextToken();

			int eqIdx = tok.indexOf('=');

			// A token starting with '=' (eqIdx 0) is taken whole as the name with an empty value.
			if(eqIdx > 0) {
				attrName = tok.substring(0, eqIdx);
				attrValue = tok.substring(eqIdx + 1);
			}
			else {
				attrName = tok;
				attrValue = "";
			}

			attrName = attrName.trim();
			attrValue = attrValue.trim();

			if(attrName.equalsIgnoreCase("comment")) {
				cookie.comment = attrValue;
			}
			else if(attrName.equalsIgnoreCase("domain")) {
				cookie.domain = attrValue;
			}
			else if(attrName.equalsIgnoreCase("path")) {
				cookie.path = attrValue;
			}
			else if(attrName.equalsIgnoreCase("version")) {
				cookie.version = attrValue;
			}
			else if(attrName.equalsIgnoreCase("expires")) {
				// Expires and Max-Age both write expires, so whichever of them appears later in
				// the header wins.
				cookie.expires = ParseDate.parseDate(attrValue);
			}
			else if(attrName.equalsIgnoreCase("secure")) {
				cookie.secure = true;
			}
			// a Max-Age that is no number is left out, as an unknown attribute is
			else if(attrName.equalsIgnoreCase("max-age") && attrValue.matches("-?[0-9]{1,9}")) {
				// The nine-digit cap keeps parseInt within int range; for example, Max-Age=3600
				// expires an hour from now, and -1 is already in the past.
				cookie.maxAge = Integer.parseInt(attrValue);
				//Max-Age is given in seconds
				long milis = System.currentTimeMillis() + cookie.maxAge * 1000L;
				cookie.expires = new Date(milis);
			}
			else if(attrName.equalsIgnoreCase("httponly")) {
				// ignore "httponly"
			}
			else if(cookie.name == null) {
				// Only the first unrecognised token becomes the name, so "a=1; b=2" stores a=1 and
				// ignores b.
				cookie.name = attrName;
				cookie.value = attrValue;
			}
		}

		// Value is set together with name and is never null once name is, so this rejects headers
		// lacking any name=value token.
		if(cookie.name == null || cookie.value == null) {
			cookie = null;
		}

		if(cookie != null && !hostMatchesDomain(url.getHost(), cookie.domain)) {
			cookie = null;
		}

		if(cookie != null) {
			// The size counts every attribute in the header, not just name and value.
			cookie.setSize(str.length());
		}

		return cookie;
	}

	private void setSize(int size) {
		this.size = size;
	}

	/**
	 * Tolerates a leading dot and requires the suffix to start at a label boundary; a domain
	 * without an inner dot matches only its exact host.
	 */
	private static boolean hostMatchesDomain(String host, String domain) {
		if(host == null || domain == null) {
			return false;
		}

		String h = host.toLowerCase(Locale.ENGLISH);
		String d = domain.toLowerCase(Locale.ENGLISH);

		if(h.equals(d)) {
			return true;
		}

		if(d.startsWith(".")) {
			d = d.substring(1);
		}

		if(d.length() == 0) {
			return false;
		}

		if(h.equals(d)) {
			return true;
		}

		if(d.indexOf('.') < 0) {
			return false;
		}

		return h.endsWith(d) && h.charAt(h.length() - d.length() - 1) == '.';
	}

	public boolean isExpired() {
		// A cookie without an expiry date is kept for the session and never counts as expired
		// here.
		if(expires == null) {
			return false;
		}

		Date now = new Date();
		return expires.before(now);
	}

	public boolean isSessionCookie() {
		//A session cookie has not Expires attribute
		return (expires == null);
	}

	public String use() {
		//Update this cookie's last access time
		lastAccess = System.currentTimeMillis();

		return name + "=" + value;
	}

	public long lastUsed() {
		return lastAccess;
	}

	public int size() {
		return size;
	}

	public Date expirationDate() {
		// The expires field is dereferenced, so check isSessionCookie first; a copy is returned so
		// the stored date cannot be changed through it.
		return new Date(expires.getTime());
	}

	public void setExpirationDate(Date date) {
		expires = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean getSecure() {
		return this.secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getMaxAge() {
		return this.maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isPrivate() {
		return isPrivate;
	}
}
