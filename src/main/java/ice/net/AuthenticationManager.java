package ice.net;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>AuthenticationManager</code> class records authentications by realm
 * and maps locations to the realms they belong to.
 */

public class AuthenticationManager {
	private Hashtable realmsByLocation = new Hashtable();
	private Hashtable authenticationsByRealm = new Hashtable();
	private Vector listeners = new Vector ();
	private static boolean digestSupported = false;
	static {
		try {
			MessageDigest.getInstance("MD5");
			digestSupported = true;
		}
		catch (Throwable e) {}
	}		
	public AuthenticationManager () {
		super ();
	}
	/**
	 * removes all authentications info from this manager. 
	 **/

	public void removeAllAuthentications(){
		realmsByLocation.clear();
		authenticationsByRealm.clear();
	}

	/** 
	 * @return an enumeration of authentications known to this manager.
	 **/
	public Enumeration elements(){
		return authenticationsByRealm.elements();
	}

	/**
	 * 
	 * @return an array of Authentication instances
	 */
	public Authentication[] getAllAuthentications(){
		Authentication[] auth = new Authentication[authenticationsByRealm.size()];
		int index = 0;
		for(Enumeration e = authenticationsByRealm.elements(); e.hasMoreElements(); index++){
			auth[index] = (Authentication)e.nextElement();
		}

		return auth;

	}

	/** makes the passed-authentication to occur on resources under the pertenant
	 * realm. 
	 * @param newAuthentication Authentication object to apply
	 **/
	public void setAuthentication(Authentication newAuthentication){
		if (newAuthentication == null) return;
		if (newAuthentication.getLocation() == null) return;
		if (newAuthentication.getRealm() == null) return;
		realmsByLocation.put(newAuthentication.getLocation(), newAuthentication.getRealm());
		this.authenticationsByRealm.put(newAuthentication.getRealm(), newAuthentication);
	}

	/** removes the passed-auth from the list of known authentications.
	 * @param authToRemove Authentication object to remove
	 **/
	public synchronized void removeAuthentication(Authentication authToRemove){
		if (authToRemove == null) return;

		authenticationsByRealm.remove (authToRemove.getRealm());
		realmsByLocation.remove (authToRemove.getLocation());
	}

	/**
	 * removes the authentication associated with the specified realm.
	 * @param realm Name of the realm to remove
	 **/
	public void removeAuthentication(String realm) {
		authenticationsByRealm.remove (realm);
		realmsByLocation.values().removeAll(java.util.Collections.singleton(realm));
	}

	/**
	 * Returns the authentication associated with the specified realm.
	 * @param realm Name of the realm to retrieve
	 **/
	public Authentication getAuthentication(String realm) {
		return (Authentication) authenticationsByRealm.get(realm);
	}

	/** finds relavent authentication information to the passed url.
	 * @param url URL to search for authentication info.
	 * @param con connection associated with an authentication activity.
	 * @return Authentication object with appropriate authentication info
	 **/
	public synchronized Authentication applyAuthentication (URL url, URLConnection con) {
		Authentication result = null;
		String realm  = (String)this.realmsByLocation.get (locationOf (url));
		if (realm != null) {
			result = (Authentication)authenticationsByRealm.get(realm);
		}
		if (result != null) {
			result.setUri(url);
			if (con instanceof java.net.HttpURLConnection)
				result.setMethod(((java.net.HttpURLConnection)con).getRequestMethod());
		}

		return result;

	}

	/** finds and return an old authentication object, or creates a new one and
	 * notifies the registered listeners about the new realm.
	 * @return Authentication object for the realm
	 * @param url URL to authenticate
	 * @param con <code>URLConnection</code> associated with this authentication call

	 **/
	public synchronized Authentication extractAuthentication (URL url, URLConnection con) {
		return extractAuthentication(url, con, null);
	}

	/**
	 * Extract an <code>Authentication</code> object based on information within
	 * the provided <code>URLConnection</code> or an given header line.  
	 *
	 * @param url URL to authenticate
	 * @param con <code>URLConnection</code> associated with this authentication call
	 * @param authFieldValue header line value specifying authentication
	 * @return Authentication object for the realm, or null when there is no challenge
	 */
	public synchronized Authentication extractAuthentication (URL url, URLConnection con, String authFieldValue) {
		boolean isProxyAuth = false;
		int authType = 0;
		Authentication result = null;
		String realm = "";
		if (!this.realmsByLocation.containsKey (locationOf (url))) {
			result = null;
			if (con != null && authFieldValue == null) {
				authFieldValue = con.getHeaderField("WWW-Authenticate");
			}
			if (authFieldValue != null && con != null ) {
				String lowerValue = authFieldValue.toLowerCase();
				if (lowerValue.indexOf("realm", 0) == -1) {
					int nHeaderFields = 0;
					String keyTest = "";
					while (keyTest != null) {
						keyTest = con.getHeaderField(nHeaderFields);
						if (keyTest != null) nHeaderFields++;
					}

					for (int i = 0; i < nHeaderFields; i++) {
						lowerValue = con.getHeaderField(i).toLowerCase();
						if (lowerValue.indexOf("realm", 0) != -1) {
							authFieldValue = con.getHeaderField(i);
							i = nHeaderFields;
						}
					}
				}
			}
			if (authFieldValue == null && con != null) {
				authFieldValue = con.getHeaderField("proxy-authenticate");
				if (authFieldValue != null && "NTLM".equalsIgnoreCase(authFieldValue)) {//got proxy-authenticate: NTLM
					String keyTest = "";
					int nHeaderFields = 0;
					while (keyTest != null) {
						keyTest = con.getHeaderField(nHeaderFields);
						if (keyTest != null) nHeaderFields++;
					}
					for (int i = 0; i< nHeaderFields; i++){						
						if (con.getHeaderFieldKey(i).equalsIgnoreCase("proxy-authenticate")){							
							if (!"NTLM".equalsIgnoreCase(con.getHeaderField(i))){
								authFieldValue = con.getHeaderField(i);
								break;
							}
							
						}
					}
				}
				if (authFieldValue != null) {
					isProxyAuth =true;
				}
			}
			if (authFieldValue == null) return null;
			String nonce = null;
			
			String lowerValue = authFieldValue.toLowerCase();
			int basicPos = lowerValue.indexOf("basic");
			if (basicPos == -1) {//digest
				authType = 1;
				int iNoncePos = authFieldValue.indexOf("nonce");
				if (iNoncePos>0) {
					int iQuoteEnd, iQuoteStart;
					iQuoteStart = authFieldValue.indexOf("\"", iNoncePos);
					iQuoteEnd = authFieldValue.indexOf("\"", iQuoteStart+1);
					try {
						nonce = authFieldValue.substring(iQuoteStart+1, iQuoteEnd);
					}
					catch (Throwable e) {}
				}
			}
			else {//basic
				authType = 0;
				
			}
			int startRealm = lowerValue.indexOf("realm", 0);
			if (startRealm != -1) {
				startRealm += "realm".length();
			}
			int realmQuote = authFieldValue.indexOf("\"", startRealm);
			int realmEnd = authFieldValue.indexOf("\"", realmQuote + 1);
			realm = startRealm == -1 || realmQuote == -1 || realmEnd == -1 ? "" : authFieldValue.substring(realmQuote + 1, realmEnd);

			Authentication existingAuth = (Authentication)authenticationsByRealm.get(realm);
			if (existingAuth != null) {//found it

				return existingAuth;

			}

			//none found, lets create ...
			result = new Authentication (url);
			result.setIsProxyAuth(isProxyAuth);
			result.setDigestEnabled(digestSupported);
			result.setRealm (realm);
			result.setType (authType);
			if (authType != 1 || digestSupported) {
				AuthenticationEvent ev = new AuthenticationEvent(1, result, this);
				int nListeners = listeners.size();
				for (int i=0; i<nListeners; i++) {
					((AuthenticationListener)listeners.elementAt(i)).onAuthenticationEvent(ev);
				}
			}
			if (authType == 1 && !digestSupported) {
				result.setGiveUp(true);
			}

			if(authType == 1){
				result.setNonce(nonce);
				if (con != null) {
					result.setMethod(((java.net.HttpURLConnection)con).getRequestMethod());
				}
			}
			this.realmsByLocation.put (result.getLocation(), result.getRealm());
			this.authenticationsByRealm.put (result.getRealm(), result);

		}
		else {
			realm = (String)this.realmsByLocation.get(locationOf(url));
			result = (Authentication)authenticationsByRealm.get(realm);
		}
		if (result != null) {
			return result;
		}

		return null;
	}
    
	public void acknowledgeAuthentication (Authentication newAuthentication) {
		if (newAuthentication == null) return;
		//just make the location to map to the realm 
		realmsByLocation.put (newAuthentication.getLocation(), newAuthentication.getRealm());

		this.authenticationsByRealm.put(newAuthentication.getRealm(), newAuthentication);

	}

	/** purges passed authentication if exists
	 * @param authToRemove an authentication object
	 **/
	public void removeBadAuthentication (Authentication authToRemove) {
		if (authToRemove == null) return;
		if (authToRemove.giveUp()) return; 

		if (authenticationsByRealm.containsKey(authToRemove.getRealm())) {
			authenticationsByRealm.remove(authToRemove.getRealm());
		}

		if (realmsByLocation.containsKey (authToRemove.getLocation())) {
			realmsByLocation.remove (authToRemove.getLocation());
		}
	}


	/** 
	 * writes all authentication info to the passed output stream
	 * @param output ObjectOutput stream to write to.
	 **/
	public synchronized void writeAuthentications(ObjectOutput output) throws IOException {
		output.writeObject(realmsByLocation);
		output.writeObject(authenticationsByRealm);
	}


	/**
	 * reads in all authentication info from the passed input stream and <b>replaces</b>
	 * the current authentication contents of this class with it.
	 * @param input Object input stream to read from
	 **/
	public synchronized void readAuthentications(ObjectInput input){
		try{
			Hashtable realmsByLocation = (Hashtable)input.readObject();
			Hashtable authenticationsByRealm = (Hashtable)input.readObject();

			this.realmsByLocation = realmsByLocation;
			this.authenticationsByRealm = authenticationsByRealm;

		}catch(Exception e){}
	}
	/** @param url URL to trim from file portion and keep port and host
	 * @return a string representation of the passed url taking out everything 
	 * but protocol, host, and port.                        
	 **/

	private static String locationOf(URL url) {
		URL result = null;
		try {
			String file = url.getFile();
			if (file == null) file = "/";
			if ("".equals(file)) file = "/";
			if (file.length() > 1) {
				int pos = file.lastIndexOf("/");
				if (pos != (file.length() - 1)) {
					file = file.substring(0, pos + 1);
				}
			}
			result = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/");
		} catch (Exception e) {}

		return result.toExternalForm();
	}

	/**
	 * Calling this method adds <code>AuthenticationListener</code> for this instance of
	 * <code>AuthenticationManager</code>. Currently, <code>AuthenticationListener</code>
	 * is notified only when a new realm is encountered.
	 *
	 *@param listener <code>AuthenticationListener</code> to be added.
	 *
	 *@see #removeAuthenticationListener(AuthenticationListener)
	 *@see #removeAllAuthenticationListeners()
	 */
	public void addAuthenticationListener(AuthenticationListener listener) {
		if (listener != null) listeners.addElement(listener);
	}

	
	/**
	 * Calling this method removes an <code>AuthenticationListener</code> for this instance of
	 * <code>AuthenticationManager</code>.
	 *
	 *@param listener <code>AuthenticationListener</code> to be removed.
	 *
	 *@see #addAuthenticationListener(AuthenticationListener)
	 *@see #removeAllAuthenticationListeners()
	 */	
	public void removeAuthenticationListener(AuthenticationListener listener) {
		if (listener != null) listeners.removeElement(listener);
	}

	
	/**
	 * Calling this method removes all <code>AuthenticationListener</code> from registered listeners list for this instance of
	 * <code>AuthenticationManager</code>.
	 *
	 *@see #addAuthenticationListener(AuthenticationListener)
	 *@see #removeAuthenticationListener(AuthenticationListener)
	 */	
	public void removeAllAuthenticationListeners() {
		listeners.removeAllElements();
	}

}
