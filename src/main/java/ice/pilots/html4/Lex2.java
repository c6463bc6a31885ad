package ice.pilots.html4;

import ice.dombase.LexBase;
import ice.util.alg.CharKit;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The HTML lexer. It decodes the input in the charset it is given (ISO-8859-1 by
 * default), splits it into text, tags, attributes, comments and declarations, and
 * calls the builder for each. Entities are decoded in text and attribute values.
 * After a start tag the builder may ask for the content to be read as plain text up
 * to the end tag (STYLE, TEXTAREA, SCRIPT, XML islands).
 * <p>
 * The bytes read are kept, so that a META tag that names another charset can have the
 * document read again from the start. Text that a script writes is put in place
 * after the script and parsed at once as far as it is complete.
 */
public class Lex2 extends LexBase {
    /** entity names for the characters 160 to 255 */
    private static final String LATIN1 =
        "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
        + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 "
        + "frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc "
        + "Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times "
        + "Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml "
        + "aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde "
        + "ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn "
        + "yuml";
    /** the other entity names, each followed by its character code */
    private static final String OTHERS =
        "quot 34 amp 38 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof "
        + "402 circ 710 tilde 732 Alpha 913 Beta 914 Gamma 915 Delta 916 Epsilon 917 Zeta 918 "
        + "Eta 919 Theta 920 Iota 921 Kappa 922 Lambda 923 Mu 924 Nu 925 Xi 926 Omicron 927 Pi "
        + "928 Rho 929 Sigma 931 Tau 932 Upsilon 933 Phi 934 Chi 935 Psi 936 Omega 937 alpha "
        + "945 beta 946 gamma 947 delta 948 epsilon 949 zeta 950 eta 951 theta 952 iota 953 "
        + "kappa 954 lambda 955 mu 956 nu 957 xi 958 omicron 959 pi 960 rho 961 sigmaf 962 "
        + "sigma 963 tau 964 upsilon 965 phi 966 chi 967 psi 968 omega 969 thetasym 977 upsih "
        + "978 piv 982 ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 "
        + "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo "
        + "8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 prime 8242 Prime 8243 "
        + "lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 weierp 8472 real "
        + "8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr "
        + "8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist "
        + "8707 empty 8709 nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus "
        + "8722 lowast 8727 radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 "
        + "cup 8746 int 8747 there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le "
        + "8804 ge 8805 sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 "
        + "perp 8869 sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang "
        + "9002 loz 9674 spades 9824 clubs 9827 hearts 9829 diams 9830";
    private static final Hashtable entities = new Hashtable();

    static {
        StringTokenizer st = new StringTokenizer(LATIN1);
        for (int c = 160; st.hasMoreTokens(); c++) {
            entities.put(st.nextToken(), new Integer(c));
        }
        st = new StringTokenizer(OTHERS);
        while (st.hasMoreTokens()) {
            entities.put(st.nextToken(), Integer.valueOf(st.nextToken()));
        }
    }

    private final LexCallback callback;
    private Reader reader;
    private InputStream source;
    private String encoding = "ISO-8859-1";
    private boolean lockedEncoding;
    private boolean restart;
    /** the bytes read so far */
    private byte[] bytes = new byte[8192];
    private int byteCount;
    private int charCount;

    private char[] buf = new char[8192];
    private int pos;
    private int end;
    /** the end of the text a script wrote that is not parsed yet */
    private int generatedEnd;
    private boolean eof;
    /** names, values and decoded text are handed over in this buffer */
    private char[] out = new char[256];
    /** the lower case name of the element whose content is read as plain text */
    private String rawEnd;

    public Lex2(LexCallback callback) {
        this.callback = callback;
    }

    public void setInputStream(InputStream in, String charset) {
        source = new FilterInputStream(in) {
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    if (byteCount + n > bytes.length) {
                        byte[] a = new byte[Math.max(2 * bytes.length, byteCount + n)];
                        System.arraycopy(bytes, 0, a, 0, byteCount);
                        bytes = a;
                    }
                    System.arraycopy(b, off, bytes, byteCount, n);
                    byteCount += n;
                }
                return n;
            }
        };
        if (charset != null && isSupported(charset)) {
            encoding = charset;
        }
        reader = newReader(source);
    }

    private Reader newReader(InputStream in) {
        return new InputStreamReader(in, Charset.forName(encoding));
    }

    private static boolean isSupported(String charset) {
        try {
            return Charset.isSupported(charset);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** With true, META tags cannot change the charset. */
    public void setLockedEncoding(boolean locked) {
        lockedEncoding = locked;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Switches to another charset and reads the document again from the start.
     * @return false when the charset is locked, unknown or already used
     */
    public boolean applyEncodingChange(String charset) {
        if (lockedEncoding || source == null || !isSupported(charset)
            || Charset.forName(charset).equals(Charset.forName(encoding))) {
            return false;
        }
        encoding = charset;
        restart = true;
        return true;
    }

    private void restartInput() {
        restart = false;
        byte[] read = new byte[byteCount];
        System.arraycopy(bytes, 0, read, 0, byteCount);
        reader = newReader(new SequenceInputStream(new ByteArrayInputStream(read), source));
        pos = end = generatedEnd = charCount = 0;
        eof = false;
        rawMode = 0;
        lineNumber = 1;
    }

    /** Puts text that a script wrote after what it wrote before, or else at the point reached. */
    public void appendGeneratedContent(String text) {
        int at = Math.max(pos, generatedEnd);
        int n = text.length();
        if (end + n > buf.length) {
            char[] a = new char[Math.max(2 * buf.length, end + n)];
            System.arraycopy(buf, 0, a, 0, end);
            buf = a;
        }
        System.arraycopy(buf, at, buf, at + n, end - at);
        text.getChars(0, n, buf, at);
        end += n;
        generatedEnd = at + n;
    }

    public void parse() throws IOException {
        parse(true, true);
    }

    /**
     * Parses. With <code>start</code> the builder starts a document; with
     * <code>close</code> all the input is read and the document ended, else only
     * what a script wrote is parsed, as far as it is complete.
     */
    public void parse(boolean start, boolean close) throws IOException {
        if (start) {
            callback.startDocument();
            if (lockedEncoding && reader != null) {
                callback.documentCharset(encoding);
            }
        }
        if (!close) {
            while (pos < generatedEnd && !callback.isStopRequested() && next(false)) {
            }
            return;
        }
        while (!callback.isStopRequested()) {
            if (restart) {
                restartInput();
            }
            if (!next(eof)) {
                if (eof) {
                    break;
                }
                fill();
            }
        }
        callback.endDocument();
    }

    private void fill() throws IOException {
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, end - pos);
            end -= pos;
            generatedEnd = Math.max(0, generatedEnd - pos);
            pos = 0;
        }
        if (end == buf.length) {
            char[] a = new char[2 * buf.length];
            System.arraycopy(buf, 0, a, 0, end);
            buf = a;
        }
        int n = reader != null ? reader.read(buf, end, buf.length - end) : -1;
        if (n < 0) {
            eof = true;
        } else {
            end += n;
            charCount += n;
            callback.progress(charCount, null);
        }
    }

    private void consume(int to) {
        for (; pos < to; pos++) {
            if (buf[pos] == '\n') {
                lineNumber++;
            }
        }
    }

    private int indexOf(String s, int from) {
        for (int i = from; i < end; i++) {
            if (CharKit.startsWith(buf, i, end, s)) {
                return i;
            }
        }
        return -1;
    }

    private void ensureOut(int n) {
        if (out.length < n) {
            char[] a = new char[Math.max(n, 2 * out.length)];
            System.arraycopy(out, 0, a, 0, out.length);
            out = a;
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean isNameChar(char c) {
        return c > ' ' && c != '>' && c != '/' && c != '=' && c != '<';
    }

    /**
     * Reads one piece of the input; false when there is nothing to read, or, unless
     * <code>atEnd</code>, when the piece is not complete yet.
     */
    private boolean next(boolean atEnd) {
        if (pos >= end) {
            return false;
        }
        if (rawMode != 0) {
            return rawText(atEnd);
        }
        if (buf[pos] != '<') {
            return text(atEnd);
        }
        if (pos + 1 >= end) {
            return atEnd && text(true);
        }
        char c = buf[pos + 1];
        if (c == '!') {
            return bang(atEnd);
        } else if (c == '?') {
            return tag(atEnd, pos + 1);
        } else if (c == '/') {
            return endTag(atEnd);
        } else if (Character.isLetter(c)) {
            return tag(atEnd, pos + 1);
        }
        callback.textCharacters(buf, pos, 1);
        consume(pos + 1);
        return true;
    }

    private boolean text(boolean atEnd) {
        int stop = pos + 1;
        while (stop < end && buf[stop] != '<') {
            stop++;
        }
        if (stop == end && !atEnd) {
            // an entity may go on in the input still to come
            for (int i = stop - 1; i >= pos && i > stop - 12; i--) {
                if (buf[i] == '&') {
                    stop = i;
                    break;
                } else if (buf[i] == ';') {
                    break;
                }
            }
            if (stop == pos) {
                return false;
            }
        }
        int n = decode(pos, stop);
        callback.textCharacters(out, 0, n);
        consume(stop);
        return true;
    }

    /** Decodes <code>buf[from..to)</code> into <code>out</code>; returns the length. */
    private int decode(int from, int to) {
        ensureOut(to - from);
        int n = 0;
        for (int i = from; i < to; ) {
            int e = buf[i] == '&' ? entity(i + 1, to) : -1;
            if (e < 0) {
                out[n++] = buf[i++];
                continue;
            }
            int code = entityCode;
            if (code > 0xffff) {
                n += Character.toChars(code, out, n);
            } else {
                out[n++] = (char) code;
            }
            i = e;
        }
        return n;
    }

    private int entityCode;

    /**
     * Reads the entity after an '&amp;' at <code>from</code>: sets
     * <code>entityCode</code> and returns the index after it, or -1.
     */
    private int entity(int from, int to) {
        int i = from;
        int code = -1;
        if (i < to && buf[i] == '#') {
            int radix = i + 1 < to && (buf[i + 1] == 'x' || buf[i + 1] == 'X') ? 16 : 10;
            i += radix == 16 ? 2 : 1;
            int start = i;
            while (i < to && i - start < 8 && Character.digit(buf[i], radix) >= 0) {
                i++;
            }
            if (i > start) {
                code = Integer.parseInt(new String(buf, start, i - start), radix);
            }
        } else {
            while (i < to && i - from < 10 && Character.isLetterOrDigit(buf[i])) {
                i++;
            }
            Integer c = (Integer) entities.get(new String(buf, from, i - from));
            code = c != null ? c.intValue() : -1;
        }
        if (code <= 0 || code > Character.MAX_CODE_POINT) {
            return -1;
        }
        entityCode = code;
        return i < to && buf[i] == ';' ? i + 1 : i;
    }

    /** Comments, CDATA sections and declarations. */
    private boolean bang(boolean atEnd) {
        boolean comment = pos + 3 < end && buf[pos + 2] == '-' && buf[pos + 3] == '-';
        boolean cdata = !comment && CharKit.startsWith(buf, pos, end, "<![CDATA[");
        String close = comment ? "-->" : cdata ? "]]>" : ">";
        int stop = indexOf(close, pos + (comment ? 4 : 2));
        if (stop < 0) {
            if (!atEnd) {
                return false;
            }
            stop = end;
        }
        if (cdata) {
            callback.cdataBody(buf, pos + 9, Math.max(0, stop - pos - 9));
        } else if (!comment) {
            int n = 1;
            while (pos + n < stop && !isSpace(buf[pos + n])) {
                n++;
            }
            callback.startElement(this, buf, pos + 1, n - 1, 0, false);
        }
        consume(Math.min(end, stop + close.length()));
        return true;
    }

    /** Returns the index of the '&gt;' closing the tag at <code>pos</code>, or -1. */
    private int tagEnd() {
        boolean afterEquals = false;
        for (int i = pos + 1; i < end; i++) {
            char c = buf[i];
            if (c == '>') {
                return i;
            }
            if (afterEquals && (c == '"' || c == '\'')) {
                int q = i + 1;
                while (q < end && buf[q] != c) {
                    q++;
                }
                if (q == end) {
                    return -1;
                }
                i = q;
            }
            afterEquals = c == '=' || afterEquals && isSpace(c);
        }
        return -1;
    }

    /** A start tag, or a processing instruction; <code>at</code> is where its name starts. */
    private boolean tag(boolean atEnd, int at) {
        int close = tagEnd();
        if (close < 0) {
            if (!atEnd) {
                return false;
            }
            consume(end);
            return true;
        }
        int nameEnd = at + 1;
        while (nameEnd < close && isNameChar(buf[nameEnd]) && buf[nameEnd] != '?') {
            nameEnd++;
        }
        String name = new String(buf, at, nameEnd - at);
        int i = nameEnd;
        int last = close;
        while (last > i && isSpace(buf[last - 1])) {
            last--;
        }
        boolean selfClosed = last > i && buf[last - 1] == '/';
        while (i < close) {
            char c = buf[i];
            if (isSpace(c) || c == '/' || c == '?') {
                i++;
                continue;
            }
            int nameBegin = i;
            while (i < close && isNameChar(buf[i]) && buf[i] != '?') {
                i++;
            }
            if (i == nameBegin) {
                i++;
                continue;
            }
            String attr = new String(buf, nameBegin, i - nameBegin);
            int j = i;
            while (j < close && isSpace(buf[j])) {
                j++;
            }
            int valueLen = -1;
            if (j < close && buf[j] == '=') {
                j++;
                while (j < close && isSpace(buf[j])) {
                    j++;
                }
                int from = j;
                int to;
                if (j < close && (buf[j] == '"' || buf[j] == '\'')) {
                    to = ++from;
                    while (to < close && buf[to] != buf[j]) {
                        to++;
                    }
                    i = Math.min(close, to + 1);
                } else {
                    to = from;
                    while (to < close && !isSpace(buf[to])) {
                        to++;
                    }
                    if (to == close && selfClosed && to > from && buf[to - 1] == '/') {
                        to--;
                    }
                    i = to;
                }
                valueLen = decode(from, to);
            } else {
                i = j;
            }
            int nameLen = attr.length();
            ensureOut(nameLen + Math.max(0, valueLen));
            if (valueLen > 0) {
                System.arraycopy(out, 0, out, nameLen, valueLen);
            }
            attr.getChars(0, nameLen, out, 0);
            callback.elementAttribute(out, 0, nameLen, attr.indexOf(':') + 1,
                                      valueLen < 0 ? 0 : nameLen, Math.max(0, valueLen));
        }
        ensureOut(name.length());
        name.getChars(0, name.length(), out, 0);
        rawMode = 0;
        callback.startElement(this, out, 0, name.length(), name.indexOf(':') + 1, selfClosed);
        if (selfClosed) {
            rawMode = 0;
        }
        rawEnd = "</" + CharKit.toLowerCase(name);
        consume(close + 1);
        return true;
    }

    private boolean endTag(boolean atEnd) {
        int close = pos + 2;
        while (close < end && buf[close] != '>') {
            close++;
        }
        if (close == end && !atEnd) {
            return false;
        }
        int nameEnd = pos + 2;
        while (nameEnd < close && isNameChar(buf[nameEnd])) {
            nameEnd++;
        }
        int from = pos + 2;
        // the tag is read before the builder runs a script, which may write after it
        consume(Math.min(end, close + 1));
        if (nameEnd > from && Character.isLetter(buf[from])) {
            String name = new String(buf, from, nameEnd - from);
            callback.endElement(this, buf, from, nameEnd - from, name.indexOf(':') + 1);
        }
        return true;
    }

    /** The content of an element read as plain text, up to its end tag. */
    private boolean rawText(boolean atEnd) {
        int stop = pos;
        int n = rawEnd.length();
        for (; stop + n <= end; stop++) {
            if (CharKit.startsWithIgnoreAsciiCase(buf, stop, end, rawEnd)
                && (stop + n == end || !isNameChar(buf[stop + n]))) {
                break;
            }
        }
        if (stop + n > end) {
            if (!atEnd) {
                return false;
            }
            stop = end;
        }
        if (stop > pos) {
            // a style sheet is CDATA: its entities stay as written
            if (rawMode == RAW_TEXT && !rawEnd.equals("</style")) {
                int m = decode(pos, stop);
                callback.textCharacters(out, 0, m);
            } else {
                callback.cdataBody(buf, pos, stop - pos);
            }
        }
        rawMode = 0;
        consume(stop);
        return true;
    }
}
