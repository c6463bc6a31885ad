package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Event listeners kept in an array of (type, capture flag, listener) triples. An
 * array is never changed once made: adding and removing return a new one, so an
 * event can run through the array it started with while listeners change.
 */
public class DNodeListeners {

    public static Object[] addEventListener(Object[] list, String type, boolean useCapture,
                                            EventListener listener) {
        if (listener == null || indexOf(list, type, useCapture, listener) >= 0) {
            return list;
        }
        int n = list == null ? 0 : list.length;
        Object[] a = new Object[n + 3];
        if (n != 0) {
            System.arraycopy(list, 0, a, 0, n);
        }
        a[n] = type;
        a[n + 1] = useCapture ? Boolean.TRUE : Boolean.FALSE;
        a[n + 2] = listener;
        return a;
    }

    public static Object[] removeEventListener(Object[] list, String type, boolean useCapture,
                                               EventListener listener) {
        int i = indexOf(list, type, useCapture, listener);
        if (i < 0) {
            return list;
        }
        if (list.length == 3) {
            return null;
        }
        Object[] a = new Object[list.length - 3];
        System.arraycopy(list, 0, a, 0, i);
        System.arraycopy(list, i + 3, a, i, a.length - i);
        return a;
    }

    private static int indexOf(Object[] list, String type, boolean useCapture,
                               EventListener listener) {
        if (list != null) {
            for (int i = 0; i < list.length; i += 3) {
                if (list[i + 2] == listener && list[i].equals(type)
                    && ((Boolean) list[i + 1]).booleanValue() == useCapture) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Calls the listeners of the event's type that were added for capture, or those
     * that were not.
     */
    static void fire(Object[] list, DOMEvent e, boolean capture) {
        if (list == null) {
            return;
        }
        String type = e.getType();
        for (int i = 0; i < list.length; i += 3) {
            if (((Boolean) list[i + 1]).booleanValue() == capture && list[i].equals(type)) {
                ((EventListener) list[i + 2]).handleEvent(e);
            }
        }
    }
}
