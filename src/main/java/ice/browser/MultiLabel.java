package ice.browser;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * A label of several lines: the text is broken at its newlines and wrapped, at spaces where
 * it can, so that no line is longer than the given number of columns.
 */
public class MultiLabel extends Panel {
    public MultiLabel(String text, int columns) {
        setLayout(new GridLayout(0, 1));
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (end - start > columns) {
                int space = text.lastIndexOf(' ', start + columns);
                end = space > start ? space : start + columns;
            }
            add(new Label(text.substring(start, end)));
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
    }
}
