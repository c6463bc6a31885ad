package ice.util.alg;

/**
 * Keeps a set of listeners in one field without a collection object: the field holds
 * null for none, the listener itself for one, and an <code>Object[]</code> for more.
 * Each change returns the new value of the field; the old value is never changed, so
 * a reader can walk the value it has while others add and remove.
 */
public class Listeners {
    /**
     * Returns the set with <code>l</code> added at the end.
     */
    public static Object add(Object tree, Object l) {
        if (tree == null) {
            return l;
        }
        if (!(tree instanceof Object[])) {
            return new Object[] { tree, l };
        }
        Object[] old = (Object[]) tree;
        Object[] a = new Object[old.length + 1];
        System.arraycopy(old, 0, a, 0, old.length);
        a[old.length] = l;
        return a;
    }

    /**
     * Returns the set without the first occurrence of <code>l</code>; the set itself when
     * <code>l</code> is not in it.
     */
    public static Object remove(Object tree, Object l) {
        if (tree == l) {
            return null;
        }
        if (!(tree instanceof Object[])) {
            return tree;
        }
        Object[] old = (Object[]) tree;
        for (int i = 0; i < old.length; i++) {
            if (old[i] == l) {
                if (old.length == 2) {
                    return old[1 - i];
                }
                Object[] a = new Object[old.length - 1];
                System.arraycopy(old, 0, a, 0, i);
                System.arraycopy(old, i + 1, a, i, a.length - i);
                return a;
            }
        }
        return tree;
    }

    /**
     * Returns the listener at index <code>i</code>, or null past the end.
     */
    public static Object get(Object tree, int i) {
        if (tree instanceof Object[]) {
            Object[] a = (Object[]) tree;
            return i < a.length ? a[i] : null;
        }
        return i == 0 ? tree : null;
    }
}
