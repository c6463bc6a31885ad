package ice.pilots.html4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The names and values a form sends, encoded as
 * <code>application/x-www-form-urlencoded</code> or <code>multipart/form-data</code>.
 * The value of a file control is the path of the file; multipart sends its content.
 */
public class FormSubmitData {
    private final String charset;
    private final Vector names = new Vector();
    /** Strings, and Files for file controls */
    private final Vector values = new Vector();

    public FormSubmitData(String charset) {
        this.charset = charset;
    }

    /** Adds a pair; a control without a name sends nothing. */
    public void appendData(String name, String value) {
        if (name != null) {
            names.addElement(name);
            values.addElement(value != null ? value : "");
        }
    }

    public void appendFileData(String name, String path) {
        if (name != null) {
            names.addElement(name);
            values.addElement(new File(path != null ? path : ""));
        }
    }

    /** Returns the pairs as <code>name=value&amp;...</code>; for a file, its name. */
    public String getURLEncoded() throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            Object v = values.elementAt(i);
            if (i != 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(crlf((String) names.elementAt(i)), charset)).append('=');
            sb.append(URLEncoder.encode(v instanceof File ? ((File) v).getName() : crlf((String) v),
                                        charset));
        }
        return sb.toString();
    }

    /** Makes line breaks CR LF pairs, as both encodings send them. */
    private static String crlf(String s) {
        return s.replaceAll("\r\n|\r|\n", "\r\n");
    }

    /** Returns the multipart body, the parts separated by <code>boundary</code>. */
    public byte[] getMultipart(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            Object v = values.elementAt(i);
            StringBuffer head = new StringBuffer("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(names.elementAt(i))
                .append('"');
            if (v instanceof File) {
                head.append("; filename=\"").append(((File) v).getName())
                    .append("\"\r\nContent-Type: application/octet-stream");
            }
            out.write(head.append("\r\n\r\n").toString().getBytes(charset));
            if (v instanceof File) {
                File f = (File) v;
                if (f.isFile()) {
                    InputStream in = new FileInputStream(f);
                    try {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            } else {
                out.write(crlf((String) v).getBytes(charset));
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(charset));
        return out.toByteArray();
    }
}
