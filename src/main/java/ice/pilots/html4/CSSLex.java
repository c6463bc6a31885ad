package ice.pilots.html4;

import ice.util.alg.CharKit;
import ice.util.io.IOKit;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits CSS text into its rules and declarations and hands them to a builder. Comments are
 * dropped first. Errors are handled as CSS2 says: a declaration that cannot be split is skipped
 * up to the next ';', a rule up to the end of its block, and an unknown at-rule up to its ';' or
 * the end of its block.
 */
class CSSLex {
    private CSSInlineBuilder cb;
    private char[] buf;
    private int end;

    void setLexCallback(CSSInlineBuilder cb) {
        this.cb = cb;
    }

    /**
     * Parses a whole style sheet.
     */
    void parse(Reader in) throws IOException {
        String text = IOKit.readAllStr(in, 4096);
        load(text.toCharArray(), text.length());
        rules(0, end);
    }

    /**
     * Parses the declarations of a style attribute.
     */
    void parseInlineDeclaration(String text) {
        load(text.toCharArray(), text.length());
        declarations(0, end);
    }

    /**
     * Copies the text into buf with each comment replaced by a space.
     */
    private void load(char[] data, int len) {
        buf = new char[len];
        end = 0;
        char quote = 0;
        for (int i = 0; i < len; i++) {
            char c = data[i];
            if (quote != 0) {
                if (c == quote || c == '\n')
                    quote = 0;
                else if (c == '\\' && i + 1 < len) {
                    buf[end++] = c;
                    c = data[++i];
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '/' && i + 1 < len && data[i + 1] == '*') {
                i += 2;
                while (i + 1 < len && !(data[i] == '*' && data[i + 1] == '/'))
                    i++;
                i++;
                c = ' ';
            }
            buf[end++] = c;
        }
    }

    /**
     * Returns the first index in [p, to) of one of the chars stop, outside strings and
     * brackets, or to.
     */
    private int find(int p, int to, String stop) {
        int depth = 0;
        for (; p < to; p++) {
            char c = buf[p];
            if (depth == 0 && stop.indexOf(c) >= 0)
                return p;
            if (c == '"' || c == '\'') {
                p = skipString(p, to);
            } else if (c == '{' || c == '(' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ')' || c == ']') && depth > 0) {
                depth--;
            }
        }
        return to;
    }

    private int skipString(int p, int to) {
        char quote = buf[p];
        for (p++; p < to && buf[p] != quote && buf[p] != '\n'; p++)
            if (buf[p] == '\\')
                p++;
        return p;
    }

    /**
     * Returns the index of the '}' closing the block that opens at p, or to.
     */
    private int blockEnd(int p, int to) {
        return find(p + 1, to, "}");
    }

    private int skipSpace(int p, int to) {
        while (p < to && buf[p] <= ' ')
            p++;
        return p;
    }

    private String text(int from, int to) {
        return new String(buf, from, to - from).trim();
    }

    private void rules(int p, int to) {
        while ((p = skipSpace(p, to)) < to) {
            if (CharKit.startsWithIgnoreAsciiCase(buf, p, to, "<!--")) {
                p += 4;
            } else if (CharKit.startsWithIgnoreAsciiCase(buf, p, to, "-->")) {
                p += 3;
            } else if (buf[p] == '}' || buf[p] == ';') {
                p++;
            } else if (buf[p] == '@') {
                p = atRule(p, to);
            } else {
                int open = find(p, to, "{");
                if (open == to)
                    return;
                int close = blockEnd(open, to);
                if (cb.startRule(text(p, open))) {
                    declarations(open + 1, close);
                    cb.endRule();
                }
                p = close + 1;
            }
        }
    }

    private int atRule(int p, int to) {
        int q = p + 1;
        while (q < to && (Character.isLetterOrDigit(buf[q]) || buf[q] == '-'))
            q++;
        String name = CharKit.toLowerCase(new String(buf, p + 1, q - p - 1));
        int stop = find(q, to, ";{");
        if (stop < to && buf[stop] == ';') {
            if (name.equals("import"))
                importRule(q, stop);
            return stop + 1;
        }
        int close = blockEnd(stop, to);
        if (name.equals("media") && stop < to) {
            cb.startMedia(text(q, stop));
            rules(stop + 1, close);
            cb.endMedia();
        }
        return close + 1;
    }

    /**
     * @import "url" media; or @import url(...) media;
     */
    private void importRule(int p, int to) {
        p = skipSpace(p, to);
        String url;
        int rest;
        if (p < to && (buf[p] == '"' || buf[p] == '\'')) {
            rest = skipString(p, to);
            url = new String(buf, p + 1, Math.min(rest, to) - p - 1);
            rest++;
        } else if (CharKit.startsWithIgnoreAsciiCase(buf, p, to, "url(")) {
            rest = find(p + 4, to, ")");
            url = text(p + 4, rest);
            if (url.length() >= 2 && (url.charAt(0) == '"' || url.charAt(0) == '\''))
                url = url.substring(1, url.length() - 1);
            rest++;
        } else {
            return;
        }
        cb.importRule(url, rest < to ? text(rest, to) : "");
    }

    private void declarations(int p, int to) {
        while (p < to) {
            int semi = find(p, to, ";");
            int colon = find(p, semi, ":");
            if (colon < semi) {
                int nameOff = skipSpace(p, colon);
                int nameEnd = colon;
                while (nameEnd > nameOff && buf[nameEnd - 1] <= ' ')
                    nameEnd--;
                int valOff = skipSpace(colon + 1, semi);
                int valEnd = semi;
                while (valEnd > valOff && buf[valEnd - 1] <= ' ')
                    valEnd--;
                int bang = find(valOff, valEnd, "!");
                boolean important = bang < valEnd;
                if (important) {
                    if (!text(bang + 1, valEnd).equalsIgnoreCase("important"))
                        bang = valOff;
                    valEnd = bang;
                    while (valEnd > valOff && buf[valEnd - 1] <= ' ')
                        valEnd--;
                }
                if (nameEnd > nameOff && valEnd > valOff)
                    cb.declaration(buf, nameOff, nameEnd - nameOff, valOff, valEnd - valOff, important);
            }
            p = semi + 1;
        }
    }
}
