package ice.util.alg;

import ice.util.Defs;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of key/value pairs that keeps the order in which keys were first put.
 * Keys are objects, or ints for tables keyed by number. Without a comparator keys
 * match by <code>equals</code> through a hash index; with one, keys that compare
 * equal are the same key, so a put under another spelling replaces the old value
 * in its place.
 * <p>
 * Every access is synchronized, which costs little where the owner guards the table
 * itself ({@link Defs#NO_SYNCHRONIZATION}). A sealed table may be read but no longer changed.
 */
public class HashArray implements Cloneable {
    private Vector keys = new Vector();
    private Vector values = new Vector();
    private Hashtable index = new Hashtable();
    private Comparator comparator;
    private boolean sealed;

    public HashArray() {
        this(0);
    }

    /**
     * @param flags {@link Defs#NO_SYNCHRONIZATION} or 0
     */
    public HashArray(int flags) {
    }

    /**
     * Sets the comparator that tells which keys are the same.
     */
    public synchronized void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    private int indexOf(Object key) {
        if (comparator == null) {
            Integer i = (Integer) index.get(key);
            return i != null ? i.intValue() : -1;
        }
        for (int i = 0; i < keys.size(); i++) {
            if (comparator.compare(keys.elementAt(i), key) == 0) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void put(Object key, Object value) {
        if (sealed) {
            throw new IllegalStateException("sealed");
        }
        int i = indexOf(key);
        if (i >= 0) {
            values.setElementAt(value, i);
        } else {
            index.put(key, Integer.valueOf(keys.size()));
            keys.addElement(key);
            values.addElement(value);
        }
    }

    public void put(int key, Object value) {
        put(Integer.valueOf(key), value);
    }

    /**
     * Returns the value of the key, or null.
     */
    public synchronized Object get(Object key) {
        int i = indexOf(key);
        return i >= 0 ? values.elementAt(i) : null;
    }

    public Object get(int key) {
        return get(Integer.valueOf(key));
    }

    /**
     * Removes the key and its value; the order of the other keys stays.
     */
    public synchronized void remove(Object key) {
        if (sealed) {
            throw new IllegalStateException("sealed");
        }
        int i = indexOf(key);
        if (i < 0) {
            return;
        }
        index.remove(keys.elementAt(i));
        keys.removeElementAt(i);
        values.removeElementAt(i);
        for (int j = i; j < keys.size(); j++) {
            index.put(keys.elementAt(j), Integer.valueOf(j));
        }
    }

    public synchronized int size() {
        return keys.size();
    }

    /**
     * Copies the keys, in order, into <code>dest</code> from <code>offset</code> on.
     */
    public synchronized void getObjectKeys(Object[] dest, int offset) {
        for (int i = 0; i < keys.size(); i++) {
            dest[offset + i] = keys.elementAt(i);
        }
    }

    /**
     * Returns the values in the order of {@link #getObjectKeys}.
     */
    public synchronized Object[] getValues() {
        Object[] a = new Object[values.size()];
        values.copyInto(a);
        return a;
    }

    /**
     * Forbids any further change.
     */
    public void sealObject() {
        sealed = true;
    }

    /**
     * Returns a copy that may be changed without changing this table.
     */
    public synchronized Object clone() {
        try {
            HashArray copy = (HashArray) super.clone();
            copy.keys = (Vector) keys.clone();
            copy.values = (Vector) values.clone();
            copy.index = (Hashtable) index.clone();
            copy.sealed = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public Iterator newIterator() {
        return new Iterator();
    }

    /** One pair of the table, as an iterator gives it. */
    public static class Entry {
        Object key;
        public Object value;

        /** The key of a table keyed by number. */
        public int index() {
            return ((Integer) key).intValue();
        }
    }

    /**
     * Walks the pairs in order: <code>start()</code>, then <code>entry()</code> and
     * <code>next()</code> until <code>done()</code>.
     */
    public class Iterator {
        private int pos;
        private final Entry entry = new Entry();

        public void start() {
            pos = 0;
        }

        public boolean done() {
            return pos >= size();
        }

        public void next() {
            pos++;
        }

        public Entry entry() {
            synchronized (HashArray.this) {
                entry.key = keys.elementAt(pos);
                entry.value = values.elementAt(pos);
                return entry;
            }
        }
    }
}

