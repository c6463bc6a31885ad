package ice.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class IOKit {
    /**
     * Reads a reader to its end.
     * @param bufSize the size of the chunks read
     */
    public static String readAllStr(Reader reader, int bufSize) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[bufSize];
        int n;
        while ((n = reader.read(buf)) >= 0) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
