/*
 * Serves built-in XHTML pages from memory for its URL, with no network access. connect does
 * nothing, and the content type is always text/html. getInputStream builds the page text on every
 * call. It returns a blank document when the URL's file part is "blank", ignoring case, and
 * otherwise an about page with a version heading.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class AboutConnection extends URLConnection {
    private static boolean initialized = false;

    protected AboutConnection(URL url) {
        super(url);
        this.url = url;
    }

    /**
     * Nothing needs opening, because the content is generated in getInputStream.
     */
    public void connect() throws IOException {
    }

    public String getContentType() {
        return "text/html";
    }

    /**
     * Each call returns a new stream, so every reader starts from the first byte.
     */
    public synchronized InputStream getInputStream() throws IOException {
	String result="";
	String blank_doc="<?xml version='1.0' encoding='UTF-8'?>\n"+
	    "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
	    "    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
	    "<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
	    "<head>\n"+
	    "<title>Blank document</title>\n"+
	    "</head>\n"+
	    "<body>\n"+
	    "</body>\n"+
	    "</html>\n";
	String about_doc=
    "<?xml version='1.0' encoding='UTF-8'?>\n"+
    "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
    "    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
    "<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
    "<head>\n"+
    "<title>About:</title>\n"+
    "</head>\n<body>\n"+
    "<h2 style='text-align: center'>\n"+
    "ICEbrowser v5_4_3<br>\n"+
    "</h2>\n"+
    "<h4 style='text-align: center'>(c) "+
    "<a href='http://www.vendor.example/'>Example Software, Inc.</a>\n"+
    "</h4>\n</body>\n</html>\n";
	String trial_doc=
    "<?xml version='1.0' encoding='UTF-8'?>\n"+
    "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"+
    "    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"+
    "<html xmlns='http://www.w3.org/1999/xhtml'>\n"+
    "<head>\n"+
    "<title>About:</title>\n"+
    "</head>\n<body>\n"+
    "<h2 style='text-align: center'>\n"+
    "ICEbrowser v5_4_3  Trial<br>\n"+
    "</h2>\n"+
    "<h4 style='text-align: center'>(c) "+
    "<a href='http://www.vendor.example/'>Example Software, Inc.</a><br>\n"+
    "expires: EXPIRY_DATE_TEXT \n"+
    "</h4>\n</body>\n</html>\n";
        // The file part is compared ignoring case, so "BLANK" also gives the blank document.
        if ("blank".equalsIgnoreCase(url.getFile())) {
            result=blank_doc;
	}else {
	    if ("EXPIRY_DATE_TEXT".equalsIgnoreCase("EXPIRY_DATE_TEXT")){
	        result=about_doc;
	    } else{
                result=trial_doc;
            }
	}
        // The chosen text is turned into bytes and wrapped in an in-memory stream.
        return new ByteArrayInputStream (result.getBytes());
    }
}
