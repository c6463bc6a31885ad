/*
 * Declares how callers read and close a connection, get a response stream for a request, and
 * supply a socket while one is still awaited.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public interface Connection {
    public int read(byte [] b, int off, int len) throws IOException;
    public void close() throws IOException;
    public void disconnect() throws IOException;
    public InputStream getInputStream(HttpURLConnection httpCon) throws IOException;
    public boolean awaitingSocketCreation();
    public void setSocket(Socket socket)throws IOException;
}
