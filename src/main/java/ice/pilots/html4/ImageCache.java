package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The images of a storm, by URL, with the number of documents using each.
 */
class ImageCache {
    private Hashtable images = new Hashtable();
    private Hashtable users = new Hashtable();

    /**
     * The image at url, made once and shared; the caller counts as one more user. Null for a
     * url that is not one.
     */
    synchronized Image getImage(String url) {
        Image image = (Image) images.get(url);
        if (image == null) {
            try {
                image = getAwtToolkit().createImage(new URL(url));
            } catch (MalformedURLException ex) {
                if (Debug.ex) Debug.ex(ex);
                return null;
            }
            images.put(url, image);
        }
        Integer count = (Integer) users.get(image);
        users.put(image, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        return image;
    }

    Toolkit getAwtToolkit() {
        return Toolkit.getDefaultToolkit();
    }

    /** Stops the loading of the image; it loads again when it is drawn. */
    void stopLoading(Image image) {
        image.flush();
    }

    /**
     * Called when an image has sent a frame. The JDK shows the frames of animated images as
     * they come, so there is nothing to work around here.
     */
    void checkForAnimatedImagesBug() {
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
