package ice.net;

import ice.debug.Debug;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  A CookieManager handles cookies received from an HTTPSession.
 *
 *  Each CookieManager object belongs to a single HTTPSession object.
 *
 *  A CookieManager stores the cookies received from servers and
 *  returns them automatically as appropriate.
 *
 *  Unique cookies are determined by the there name, domain, and path.
 *
 *  A server may choose to delete a Cookie by sending a cookie with an
 *  expire date in the past.
 */
public class CookieManager extends VetoableChangeSupport {
	private HttpSession session = null;
	private Vector cookies = new Vector();
	boolean enabled = true;
	private int maxCookieSize = 1024;
	private int maxNumberOfCookies = 1024;
	private int totalSize = -1;
	private int maxTotalCookieSize = 100000;
	private boolean ieExpiresForgive = true;

	public CookieManager() {
		super("Dummy");
		session = HttpSession.getDefaultSession();
		ieExpiresForgive = session.ieCookieExpiresForgive;
	}

	public CookieManager(HttpSession session) {
		super("Dummy");
		this.session = session;
		ieExpiresForgive = this.session.ieCookieExpiresForgive;
	}

	/**
	 *  Indicates the maximum total size of all cookies stored by this
	 *  CookieManager.
	 */
	public int getMaxTotalCookieSize() {
		return maxTotalCookieSize;
	}

	public void setMaxTotalCookieSize(int maxTotalCookieSize) {
		this.maxTotalCookieSize = maxTotalCookieSize;
	}

	/**
	 *  Set the maximum size of any Cookie,
	 *  if the new cookies size exceeds this size then an addCookie() call
	 *  will indicate a veto.
	 *
	 *  @param theMaxSize the new max cookie size
	 */
	public void setMaxCookieSize(int theMaxSize) {
		maxCookieSize = theMaxSize;
	}

	/**
	 *  Indicates the max size of any cookie.
	 */
	public int getMaxCookieSize() {
		return maxCookieSize;
	}

	/**
	 *  Set the maximum number of cookies,
	 *  if the maximum number of Cookies are already stored by this CookieManager
	 *  and a new cookie is received, the oldest cookie is replaced.
	 */
	public void setMaxNumberOfCookies(int theMax) {
		maxNumberOfCookies = theMax;
	}

	public int getMaxNumberOfCookies() {
		return maxNumberOfCookies;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Enumeration elements() {
		return cookies.elements();
	}

	public Cookie[] getAllCookies() {
		int sz = cookies.size();

		if(sz == 0) {
			return null;
		}

		Cookie[] all = new Cookie[sz];

		for(int i = 0; i < sz; i++) {
			all[i] = (Cookie)cookies.elementAt(i);
		}

		return all;
	}

	/**
	 *  Extract every Cookie from the indicated HTTPConnection
	 *  @param aURL the url of the connection
	 *  @param connection the HTTPConnection to process
	 *  @return boolean indicating if any cookies were received
	 */
	protected boolean extractAllCookies(URL aURL, URLConnection connection) {
		if(!enabled) {
			return false;
		}

		boolean foundAny = false;
		String key = "";
		String value;
		int counter = 1;

		while(key != null) {
			key = connection.getHeaderFieldKey(counter);
			value = connection.getHeaderField(counter);

			if(key != null && value != null) {
				if("set-cookie".equalsIgnoreCase(key)) {
					if(value.length() > maxCookieSize) {
						//Cookie is too big.  Reject the cookie.
						counter++;
						continue;
					}

					Cookie cookie;
					boolean isPrivate = isPrivateResponse(value, connection);
					Cookie oldCookie;

					//First check to see if this new cookie can
					//be added without first deleting the oldest one
					//
					if(cookies.size() >= maxNumberOfCookies) {
						//remove the oldest cookie
						//
						oldCookie = (Cookie)cookies.elementAt(0);
						totalSize -= oldCookie.size();
						cookies.removeElementAt(0);
					}

					cookie = Cookie.parseFromString(aURL, value);

					if(cookie != null) {
						cookie.setPrivate(isPrivate);
						addCookie(cookie);
						foundAny = true;
					}
				}
			}

			counter++;
		}

		return foundAny;
	}

	public synchronized void removeAllCookies() {
		cookies.removeAllElements();
		totalSize = 0;
	}

	public synchronized void removeAllSessionCookies() {
		int sz = cookies.size();
		Cookie aCookie;

		for(int i = 0; i != sz; i += 1) {
			aCookie = (Cookie)cookies.elementAt(i);

			if(aCookie.isSessionCookie()) {
				totalSize -= aCookie.size();
				cookies.removeElementAt(i);
				i -= 1;
				sz -= 1;
			}
		}
	}

	public synchronized void removeAllExpiredCookies() {
		int sz = cookies.size();
		Cookie aCookie;

		for(int i = 0; i != sz; i += 1) {
			aCookie = (Cookie)cookies.elementAt(i);

			if(aCookie.isExpired()) {
				totalSize -= aCookie.size();
				cookies.removeElementAt(i);
				i -= 1;
				sz -= 1;
			}
		}
	}

	/** Store a cookie received from a server.
	 *
	 *  First check if the cookie should be vetoed before
	 *  any fields have been set.
	 */
	public synchronized void addCookie(Cookie cookie) {
		int sz = cookies.size();
		Cookie aCookie;

		for(int i = 0; i < sz; i += 1) {

			aCookie = (Cookie)cookies.elementAt(i);

			boolean sameDomain = false;
			boolean samePath = false;
			if(aCookie.getDomain().equals(cookie.getDomain())) {
				sameDomain = true;
			}

			if(cookie.path == null) {
				samePath = true;
			}
			else {
				if(cookie.path.equals(aCookie.path)) {
					samePath = true;
				}
				else if(aCookie.path.indexOf(cookie.path) != -1) {
					samePath = true;
				}
			}
                        
			if(sameDomain && samePath && cookie.name.equals(aCookie.name)) {
				if(confirmChange(aCookie, cookie)) {
					if(aCookie.isPrivate()) {
						cookie.setPrivate(true);
					}

					totalSize -= aCookie.size();
					totalSize += cookie.size();
					cookies.setElementAt(cookie, i);
				}

				return;
			}
		}

		if(confirmChange(null, cookie)) {
			Cookie oldCookie;
			boolean makeRoom = false;
			boolean doNotAdd = false;

			if(cookies.size() > maxNumberOfCookies) {
				makeRoom = true;
			}

			if(cookie.size() > maxCookieSize) {
				doNotAdd = true;
			}

			if((totalSize + cookie.size()) > maxTotalCookieSize) {
				makeRoom = true;
			}

			if(doNotAdd) {
				//Veto the cookie by not entering it in the cooky jar
				return;
			}

			if(makeRoom) {
				if(totalSize < 0) {
					//ok, cookies probably disabled
					return;
				}

				if(cookies.size() == 0) {
					//nothing to replace, fall through and add
					//
				}
				else {
					//just replace the oldest cookie
					//
					oldCookie = (Cookie)cookies.elementAt(0);
					totalSize -= oldCookie.size();
					totalSize += cookie.size();
					cookies.setElementAt(cookie, 0);
					return;
				}
			}

			if(totalSize < 0) {
				totalSize = 0;
			}

			totalSize += cookie.size();
			cookies.addElement(cookie);
		}
	}

	private boolean confirmChange(Cookie old, Cookie newC) {
		try {
			fireVetoableChange("Cookie", old, newC);
			return true;
		}
		catch(PropertyVetoException ex) {
			return false;
		}
	}

	protected void applyAllCookies(URL aURL, URLConnection connection) {
		String cookieStr = getCookieStr(aURL);

		if(cookieStr != null && cookieStr.length() != 0) {
			if(((HttpURLConnection)connection).isConnected()) {
				((HttpURLConnection)connection).disconnect();
			}

			connection.setRequestProperty("Cookie", cookieStr);
		}
	}



	/** Build a single string representing all the cookies that have a valid
	 *	path and domain name in the current HTTPConnection (url).
	 *	<p>
	 *	Each token in the cookie string is separated by a "; ".
	 *	
	 *	@param aURL the url of the http request we are cooking a cookie for
	 *	@return String containing all cookies
	 */
	String getCookieStr(URL aURL) {
		//Returning null prevents the sending of any cookies
		//
		if(!enabled) {
			return null;
		}

		if(aURL.getHost() == null) {
			return null;
		}

		String theProtocol = aURL.getProtocol();

		if(!theProtocol.equals("http") && !theProtocol.equals("https")) {
			return null;
		}

		int sz = cookies.size();

		if(sz == 0) {
			return null;
		}

		StringBuffer cookieStr = new StringBuffer();

		boolean addSeparator = false;

		Cookie aCookie;
		Date now = new Date();

		for(int i = 0; i != sz; i++) {
			boolean isValid = false;
			aCookie = (Cookie)cookies.elementAt(i);

			//First check if this cookie is valid.
			//

			//1. Is this a temporary cookie?
			//
			if(aCookie.expires == null) {
				isValid = true;
			}
			else {
				//2. Has this cookie expired?
				//
				if(!aCookie.expires.before(now)) {
					//this cookie is still valid
					isValid = true;
				}
			}

			if(ieExpiresForgive && !isValid) {
				//3. Get the time 2 hours ago
				Date twoHoursAgo = new Date((now.getTime() - (3600000 * 2)));

				//4. Check if the cookie expiry time is within 2 hours of now.
				if(aCookie.expires == null || !aCookie.expires.before(twoHoursAgo)) {
					//this cookie is still accepted, it expired within the last 2 hours
					isValid = true;
				}
			}

			//Now check if this cookie is appropriate for the supplied URL
			//
			if(isValid
			   && matchesDomain(aURL.getHost(), aCookie.domain)
			   && matchesPath(aURL, aCookie)
			   && (!aCookie.secure || theProtocol.equals("https"))) {

				//Update the lastAccess time
				aCookie.use();

				//append this matching cookie to the string
				//
				if(addSeparator) {
					cookieStr.append("; ");
				}
				else if(!addSeparator) {
					addSeparator = true;
				}

				cookieStr.append(aCookie.name);
				cookieStr.append('=');
				cookieStr.append(aCookie.value);
			}
		}

		return cookieStr.toString();
	}

	/**
	 *  Test if the URL's hostname matches a cookie's domain
	 *	@param hostname
	 *	@param cookieDomain
	 */
	private boolean matchesDomain(String hostname, String cookieDomain) {
		boolean matches = false;
		int domLen = cookieDomain.length();

		if(domLen != 0) {
			if('.' == cookieDomain.charAt(0)) {
				if(domLen < 2) {
					//ex: cookie domain "." would not match anything
				}
				else {
					matches = hostname.endsWith(cookieDomain);

					if(!matches) {
						//the hostname may equal the cookie domain
						//without its leading dot, as in
						//"foo.com" and ".foo.com"
						if(hostname.length() == domLen - 1) {
							//must be an ends with.
							matches = cookieDomain.endsWith(hostname);
						}
					}
				}
			}
			else if(hostname.endsWith(cookieDomain)) {
				int hdLen = hostname.length();

				/**
				 *  There is a subtle difference between ends with and matches.
				 *
				 *  cookieDomain = "foo" .. this matches hostnames ending with foo
				 *  "mike-foo" does not match foo in this case, only "sub.foo" would
				 */
				if(hdLen == domLen) {
					matches = true;
				}
				else if('.' == hostname.charAt(hdLen - domLen - 1)) {
					matches = true;
				}
			}
		}

		return matches;
	}

	/**
	 *  Test if the URL's path matches a cookie's path
	 */
	private boolean matchesPath(URL aURL, Cookie cookie) {
		String thePath = cookie.getPath();
		String theURLPath = aURL.getFile();

		if(thePath == null) {
			return true;
		}

		if(thePath.equals("/") || thePath.length() == 0) {
			return true;
		}

		if(thePath.charAt(0) != '/') {
			thePath = "/" + thePath;
		}

		for(int i = 0; i < thePath.length(); i += 1) {
			if(i == theURLPath.length()) {
				//thePath must end with a "/" for match
				if(thePath.charAt(i) == '/'
				   && thePath.length() == (theURLPath.length() + 1)) {
					return true;
				}

				return false;
			}

			if(thePath.charAt(i) != theURLPath.charAt(i)) {
				return false;
			}
		}

		if(thePath.endsWith("/")) {
			return true;
		}

		if(thePath.length() != theURLPath.length() &&
		    theURLPath.charAt(thePath.length()) == '/') {
			return true;
		}

		if(thePath.length() == theURLPath.length()) {
			return true;
		}

		return false;
	}

	/**
	 *  Write all non-private cookies that have not expired.
	 */
	public synchronized void writeCookies(ObjectOutput out) throws IOException {
		if(!enabled) {
			return;
		}

		try {
			Vector toSave = new Vector(); //only save temporary cookies, or non expired

			for(int i = 0; i < cookies.size(); i++) {
				Cookie c = (Cookie)cookies.elementAt(i);

				if(c.isPrivate()) {
					continue;
				}

				if(c.expires == null) {
					toSave.addElement(c);
				}

				if(c.expires == null) {
					continue;
				}

				//see if cookie has expired
				if(c.expires.after(new Date())) {
					toSave.addElement(c); //ok, save it if not expired
				}
			}

			out.writeObject(toSave);
		}
		catch(Exception e) {
			if(Debug.ex) {
				Debug.ex(e);
			}

			throw e;
		}
	}

	public synchronized void readCookies(ObjectInput in) {
		if(!enabled) {
			return;
		}

		try {
			Vector toLoad = (Vector)in.readObject();

			for(int i = 0; i < toLoad.size(); i++) {
				Cookie c = (Cookie)toLoad.elementAt(i);

				addCookie(c);
			}
		}
		catch(Exception e) {
			if(Debug.ex) {
				Debug.ex(e);
			}

			if(Debug.trace) {
				Debug.trace("Error loading cookies: " + e);
			}
		}
	}

	public void addVetoableChangeListener(VetoableChangeListener l) {
		super.addVetoableChangeListener(l);
	}

	/**
	 * Checks whether the response has a Cache-Control header
	 * of "private" or "no-cache".
	 */
	private boolean isPrivateResponse(String value, URLConnection connection) {
		String key = "";
		String headerValue = "";
		int counter = 1;

		while(key != null) {
			key = connection.getHeaderFieldKey(counter);
			headerValue = connection.getHeaderField(counter);

			if((key != null) && ("cache-control".equalsIgnoreCase(key))) {
				if("private".equalsIgnoreCase(headerValue)
				   || "no-cache".equalsIgnoreCase(headerValue)) {
					return true;
				}
			}

			counter++;
		}

		return false;
	}
}
