/*
 * Keeps media names lower-cased and free of duplicates, in order of their last addition; text is
 * split on commas when set and joined with a comma and space when read.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * The media a style sheet or rule is for, as lower-case names ("screen", "print", "all").
 * Empty means all media.
 */
class DMediaList implements MediaList {
    private Vector media = new Vector();

    DMediaList() {
    }

    public String getMediaText() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(media.elementAt(i));
        }
        return buf.toString();
    }

    public void setMediaText(String text) throws DOMException {
        media.removeAllElements();
        int start = 0;
        // The loop also runs when start equals the length, so the segment after the last comma is
        // read; null text leaves the list empty. For "Screen, ,PRINT" the segments give screen and
        // print, and the blank one is skipped.
        while (text != null && start <= text.length()) {
            int comma = text.indexOf(',', start);
            if (comma < 0)
                comma = text.length();
            String medium = text.substring(start, comma).trim();
            if (medium.length() > 0)
                appendMedium(medium);
            start = comma + 1;
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        return index >= 0 && index < media.size() ? (String) media.elementAt(index) : null;
    }

    public void deleteMedium(String oldMedium) throws DOMException {
        // Matches after lower-casing, so "Print" removes "print"; a medium not in the list raises
        // NOT_FOUND_ERR.
        if (!media.removeElement(CharKit.toLowerCase(oldMedium)))
            throw new DOMException(DOMException.NOT_FOUND_ERR, oldMedium);
    }

    public void appendMedium(String newMedium) throws DOMException {
        String medium = CharKit.toLowerCase(newMedium);
        // Removing first moves a repeated medium to the end rather than listing it twice.
        media.removeElement(medium);
        media.addElement(medium);
    }
}
