package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The images of a storm, by URL, with the number of documents using each.
 */
class ImageCache {
    private Hashtable images = new Hashtable();
    private Hashtable users = new Hashtable();

    Image getImage(String url) {
        throw new UnsupportedOperationException("GAP: painting");
    }

    Toolkit getAwtToolkit() {
        throw new UnsupportedOperationException("GAP: painting");
    }

    void stopLoading(Image image) {
        throw new UnsupportedOperationException("GAP: painting");
    }

    void checkForAnimatedImagesBug() {
        throw new UnsupportedOperationException("GAP: painting");
    }

    /**
     * A document no longer uses the image.
     */
    synchronized void release(Image image) {
        Integer count = (Integer) users.get(image);
        if (count != null)
            users.put(image, Integer.valueOf(Math.max(0, count.intValue() - 1)));
    }

    /**
     * Drops the images no document uses, or all images when all is true.
     */
    synchronized void flushImages(boolean all) {
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Object url = e.nextElement();
            Image image = (Image) images.get(url);
            Integer count = (Integer) users.get(image);
            if (all || count == null || count.intValue() == 0) {
                image.flush();
                images.remove(url);
                users.remove(image);
            }
        }
    }
}
