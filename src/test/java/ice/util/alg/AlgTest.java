/*
 * Covers four helpers in turn. HashArray is tested as an insertion-ordered map with an optional
 * key comparator, int keys, cloning, iteration and sealing. CharKit is tested for ASCII-only case
 * folding, prefix tests over index ranges, and trimming. Listeners is tested as a value holding
 * zero, one or more listeners that add and remove return anew, and ThreadVar as a per-thread stack
 * unwound with the tokens push returns.
 */
package ice.util.alg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AlgTest {
    @Test
    void hashArrayKeepsOrderAndIgnoresCaseWithTheComparator() {
        HashArray a = new HashArray();
        a.setComparator(IgnoreAsciiCaseComparator.instance);
        a.put("Accept", "*/*");
        a.put("Connection", "Close");
        a.put("Host", "h");
        // Under the comparator this replaces the value of "Connection" but keeps its first
        // spelling and position, so there are still three entries.
        a.put("connection", "Keep-Alive");
        assertEquals(3, a.size());
        assertEquals("Keep-Alive", a.get("CONNECTION"));
        // The clone is independent both ways: Cookie is added only to the copy, and accept is
        // removed only from a.
        HashArray copy = (HashArray) a.clone();
        copy.put("Cookie", "c");
        a.remove("accept");
        Object[] keys = new Object[a.size() + 1];
        // The keys are written from offset 1, which leaves keys[0] null in an array one longer
        // than the size.
        a.getObjectKeys(keys, 1);
        assertEquals(Arrays.asList(null, "Connection", "Host"), Arrays.asList(keys));
        assertEquals(Arrays.asList("Keep-Alive", "h"), Arrays.asList(a.getValues()));
        assertEquals(4, copy.size());
        assertNull(a.get("Cookie"));
    }

    @Test
    void hashArrayWithIntKeysIteratesAndSeals() {
        HashArray a = new HashArray();
        a.put(7, "seven");
        a.put(3, "three");
        // Replacing key 7 keeps its first position, so iteration gives 7 before 3.
        a.put(7, "SEVEN");
        assertEquals("three", a.get(3));
        assertNull(new HashArray().get("Accept"));
        StringBuffer seen = new StringBuffer();
        HashArray.Iterator i = a.newIterator();
        for (i.start(); !i.done(); i.next()) {
            seen.append(i.entry().index()).append('=').append(i.entry().value).append(' ');
        }
        assertEquals("7=SEVEN 3=three ", seen.toString());
        a.sealObject();
        assertThrows(IllegalStateException.class, () -> a.put(1, "x"));
        assertEquals("SEVEN", a.get(7));
    }

    @Test
    void charKitFoldsOnlyAscii() {
        // Only ASCII letters fold, so U+00C4 stays as it is.
        assertEquals("abc-\u00c4", CharKit.toLowerCase("AbC-\u00c4"));
        char[] tag = "xitemtb".toCharArray();
        // The range is 1 up to 5 exclusive, which uppercases "item" but not the following "t".
        CharKit.asciiToUpperCase(tag, 1, 5);
        assertEquals("xITEMtb", new String(tag));
        assertTrue(CharKit.startsWith(tag, 1, 7, "ITEM"));
        // With the end at 4 only three characters are available, too few for "ITEM".
        assertFalse(CharKit.startsWith(tag, 1, 4, "ITEM"));
        assertTrue(CharKit.startsWithIgnoreAsciiCase(tag, 1, 7, "itemTB"));
        assertTrue(CharKit.startsWithIgnoreAsciiCase("XMLNS:x", "xmlns"));
        assertFalse(CharKit.startsWithIgnoreAsciiCase("xml", "xmlns"));
        String s = "  5; url=a.html \t";
        // For "  5; url=a.html \t", trimStart gives 2, the index of '5', and trimEnd gives 15,
        // just past the final 'l'.
        assertEquals(2, CharKit.trimStart(s, 0, s.length()));
        assertEquals(15, CharKit.trimEnd(s, 0, s.length()));
        // A range of only spaces trims to its own end.
        assertEquals(4, CharKit.trimEnd("    ", 4, 4));
    }

    @Test
    void listenersAddRemoveGet() {
        Object a = "a", b = "b", c = "c";
        Object tree = Listeners.add(null, a);
        assertSame(a, tree);
        tree = Listeners.add(Listeners.add(tree, b), c);
        assertSame(b, Listeners.get(tree, 1));
        assertNull(Listeners.get(tree, 3));
        Object before = tree;
        tree = Listeners.remove(tree, b);
        // remove returns a new value and leaves the earlier one holding b.
        assertSame(b, Listeners.get(before, 1));
        assertSame(c, Listeners.get(tree, 1));
        assertSame(tree, Listeners.remove(tree, "x"));
        tree = Listeners.remove(tree, a);
        // Removing down to one listener gives that listener itself, and removing the last gives
        // null.
        assertSame(c, tree);
        assertNull(Listeners.remove(tree, c));
        assertNull(Listeners.get(null, 0));
    }

    @Test
    void threadVarPushRestoresPerThread() throws Exception {
        ThreadVar v = ThreadVar.create();
        Object outer = v.push("outer");
        Object inner = v.push("inner");
        assertEquals("inner", v.get());
        Object[] other = new Object[1];
        // Another thread sees none of this thread's pushes.
        Thread t = new Thread(() -> other[0] = v.get());
        t.start();
        t.join();
        assertNull(other[0]);
        // Restoring the token from the inner push brings back the value from before that push.
        v.restore(inner);
        assertEquals("outer", v.get());
        v.restore(outer);
        assertNull(v.get());
    }
}
