package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Number and color parsing shared by the style code and the attribute readers.
 */
final class CSSUtil {

    /** Color names, lower case, to Color; the sixteen HTML 4 colors and orange to start. */
    private static final Hashtable colors = new Hashtable();

    static {
        String[] names = {"black", "000000", "silver", "c0c0c0", "gray", "808080",
            "white", "ffffff", "maroon", "800000", "red", "ff0000", "purple", "800080",
            "fuchsia", "ff00ff", "green", "008000", "lime", "00ff00", "olive", "808000",
            "yellow", "ffff00", "navy", "000080", "blue", "0000ff", "teal", "008080",
            "aqua", "00ffff", "orange", "ffa500"};
        for (int i = 0; i < names.length; i += 2)
            colors.put(names[i], parseHexColor(names[i + 1]));
    }

    private CSSUtil() {
    }

    /**
     * Makes a color name known to style sheets and attributes, or changes what it means.
     */
    static void addColorDefinition(String id, Color color) {
        colors.put(CharKit.toLowerCase(id), color);
    }

    /**
     * Returns the color of a name, in any case, or null.
     */
    static Color getNamedColor(String name) {
        return (Color) colors.get(CharKit.toLowerCase(name));
    }

    /**
     * Parses three or six hex digits, as in "f00" or "ff0000"; returns null for anything else.
     */
    static Color parseHexColor(String hex) {
        int len = hex.length();
        if (len != 3 && len != 6)
            return null;
        int rgb = 0;
        for (int i = 0; i < len; i++) {
            int d = Character.digit(hex.charAt(i), 16);
            if (d < 0)
                return null;
            rgb = len == 3 ? (rgb << 8) | (d << 4) | d : (rgb << 4) | d;
        }
        return new Color(rgb);
    }

    static int parseInt(String s, int defaultValue) {
        return parseInt(s, 0, s.length(), defaultValue);
    }

    /**
     * Parses the integer at the start of s[start..end), after white space and an optional sign,
     * as "12" in " 12px". Returns defaultValue when no digit comes first.
     */
    static int parseInt(String s, int start, int end, int defaultValue) {
        start = CharKit.trimStart(s, start, end);
        boolean negative = false;
        if (start < end && (s.charAt(start) == '-' || s.charAt(start) == '+'))
            negative = s.charAt(start++) == '-';
        int value = 0;
        int p = start;
        while (p < end && s.charAt(p) >= '0' && s.charAt(p) <= '9' && value < 100000000)
            value = value * 10 + s.charAt(p++) - '0';
        if (p == start)
            return defaultValue;
        return negative ? -value : value;
    }

    /**
     * Parses a length in pixels, as an attribute gives it ("120" or "120px"). Returns -1 for a
     * percentage or what is not a length.
     */
    static int parseLength(String s) {
        int value = parseInt(s, -1);
        String rest = s.trim();
        int p = 0;
        while (p < rest.length() && rest.charAt(p) >= '0' && rest.charAt(p) <= '9')
            p++;
        rest = rest.substring(p);
        if (value < 0 || !(rest.length() == 0 || rest.equalsIgnoreCase("px")))
            return -1;
        return value;
    }
}
