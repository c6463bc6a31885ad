package ice.pilots.html4;

import java.util.StringTokenizer;

/**
 * The sizes of a frameset's rows or cols ("100, 30%, 2*, *"): values and their types, type 1
 * being percent.
 */
class CoordsList {
    /** A size in pixels. */
    static final int PIXELS = 0;
    /** A size in percent of the frameset's. */
    static final int PERCENT = 1;
    /** A share of the room the other sizes leave, "2*" twice that of "*". */
    static final int RELATIVE = 2;

    private int[] values;
    private int[] types;

    /**
     * An empty list is one size of 100 percent, as a missing attribute.
     */
    CoordsList(String spec) {
        StringTokenizer st = new StringTokenizer(spec, ",");
        int n = st.countTokens();
        if (n == 0) {
            values = new int[] {100};
            types = new int[] {PERCENT};
            return;
        }
        values = new int[n];
        types = new int[n];
        for (int i = 0; i < n; i++) {
            String s = st.nextToken().trim();
            int last = s.length() - 1;
            if (s.endsWith("*")) {
                types[i] = RELATIVE;
                values[i] = CSSUtil.parseInt(s, 0, last, 1);
            } else if (s.endsWith("%")) {
                types[i] = PERCENT;
                values[i] = CSSUtil.parseInt(s, 0, last, 0);
            } else {
                types[i] = PIXELS;
                values[i] = CSSUtil.parseInt(s, 0);
            }
            if (values[i] < 0)
                values[i] = 0;
        }
    }

    int[] getListOfValues() {
        return values;
    }

    int[] getListOfTypes() {
        return types;
    }

    /**
     * The sizes in pixels of the entries that share total: pixels and percents first, what is
     * left to the relative ones by their shares; when nothing is relative, or the others take
     * more than total, those others are scaled to fill it exactly.
     */
    static int[] sizes(int[] values, int[] types, int total) {
        int n = values.length;
        int[] s = new int[n];
        int used = 0, shares = 0;
        for (int i = 0; i < n; i++) {
            if (types[i] == RELATIVE) {
                shares += values[i];
            } else {
                s[i] = types[i] == PERCENT ? values[i] * total / 100 : values[i];
                used += s[i];
            }
        }
        boolean toRelative = shares > 0 && used <= total;
        int room = toRelative ? total - used : total;
        int sum = toRelative ? shares : used;
        // Each size ends where its running sum ends, so the rounding adds up to room exactly.
        long run = 0;
        int end = 0;
        for (int i = 0; i < n && sum > 0; i++) {
            if ((types[i] == RELATIVE) != toRelative) {
                if (types[i] == RELATIVE) s[i] = 0;
                continue;
            }
            run += toRelative ? values[i] : s[i];
            int next = (int) (room * run / sum);
            s[i] = next - end;
            end = next;
        }
        return s;
    }
}
