/*
 * Opens sockets on a helper thread so a connect cannot block the caller longer than a fixed wait.
 * The caller sleeps for the timeout, then under the shared store's lock decides whether the helper
 * finished. An unfinished attempt is marked abandoned, and the helper closes any socket it later
 * obtains. A socket that arrived in time gets the session's read timeout and Nagle setting.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NonBlockingConnectionManager
	extends ConnectionManager {
	/**
	 * Static, so each constructor call resets the wait for every instance; it is passed to sleep,
	 * so it is in milliseconds.
	 */
	private static int connectTimeout = -1;
	/////////////////////////////////////////////////////////////////////////////
	public NonBlockingConnectionManager(int timeout, HttpSession session) {
		super(session);
		connectTimeout = timeout;
	}
	/////////////////////////////////////////////////////////////////////////////
	protected Socket createSocket(InetAddress address, int port) throws IOException {
		SocketStore store = new SocketStore();
		CreateSocketThread newThread = new CreateSocketThread();
		newThread.setValues(store, address, port);
		newThread.start();
		try{
			// Waits the whole timeout even when the connect finishes sooner; an interrupt ends the
			// wait early and the check below runs at once.
			Thread.currentThread().sleep(connectTimeout);
		} catch (InterruptedException ie) {}
		
		// A socket made after this is closed by its thread; the lock also shows this thread the
		// values that thread set.
		synchronized (store) {
			store.abandoned = !store.done;
		}
		// Abandoned means the helper had not finished at the check, so its later socket or
		// exception is discarded.
		if (store.abandoned) {
			throw new IOException("Socket creation timed out!"
				+ address + port);
		} else if (store.exception != null) {
			throw store.exception;
		}
		// Session settings are applied here on the caller's thread, only to sockets returned to
		// the caller.
		store.theSocket.setSoTimeout(session.so_Timeout);
		store.theSocket.setTcpNoDelay(!session.enableNagle);
		
		return store.theSocket;
	}
	
	/**
	 * Shared by the caller and the helper thread; done and abandoned are read and written only
	 * while holding its lock.
	 */
	private class SocketStore {
		public Socket theSocket;
		public boolean done = false;
		public boolean abandoned = false;
		public IOException exception = null;
	}
	
	private class CreateSocketThread extends Thread {
		private SocketStore store = null;
		private InetAddress address = null;
		private int port = -1;
		
		public void setValues(SocketStore store, InetAddress address, int port) {
			this.store = store;
			this.address = address;
			this.port = port;
		}
		
		public void run() {
			// The socket or the exception is set before done, so once the caller sees done it also
			// sees the result.
			try {
				store.theSocket = new Socket(address, port);
			} catch (IOException e) {
				store.exception = e;
			}
			synchronized (store) {
				store.done = true;
				// If the caller already gave up, the newly opened socket is closed here because no
				// one else holds it.
				if (store.abandoned && store.theSocket != null) {
					try { store.theSocket.close(); } catch (IOException e) {}
				}
			}
		}
	}
}
