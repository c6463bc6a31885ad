package ice.net;

import java.io.FileNotFoundException;

/** The server has no such document (404). */
public class URLNotFoundException extends FileNotFoundException {
    public URLNotFoundException(String msg) {
        super(msg);
    }
}
