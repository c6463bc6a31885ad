package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks the id tables of Names: in namespace 3, which getNamespace gives for the XHTML namespace,
 * tag and attribute names map to fixed ids regardless of case and unknown names give -1. In any
 * other namespace a name gets a new id on first lookup, kept per namespace and exact spelling, and
 * getTagName gives it back.
 */
class NamesTest {
    private final Names names = new Names();

    private int tag(int ns, String name) {
        // Passes the whole string as a character range starting at 0.
        return names.getTagId(ns, name.toCharArray(), 0, name.length());
    }

    @Test
    void htmlIdsFollowTheHtml401IndexesWithoutCase() {
        assertEquals(1, tag(3, "a"));
        assertEquals(79, tag(3, "Table"));
        assertEquals(91, tag(3, "VAR"));
        assertEquals(94, tag(3, "xml"));
        assertEquals(45, tag(3, "embed"));
        assertEquals(-1, tag(3, "blink"));
        assertEquals(41, names.getAttrId(3, "FOR"));
        assertEquals(119, names.getAttrId(3, "width"));
        assertEquals(123, names.getAttrId(3, "onresize"));
        assertEquals(-1, names.getAttrId(3, "datapagesize"));
        assertEquals("TBODY", names.getTagName(80));
        assertEquals("http-equiv", names.getAttrName(49));
    }

    @Test
    void otherNamespacesKeepEveryNameWithItsCase() {
        // The first lookup in namespace 0 creates the id; the later ones must find the same one
        // only for the same case and namespace.
        int item = tag(0, "Item");
        assertEquals(item, tag(0, "Item"));
        assertNotEquals(item, tag(0, "item"));
        assertNotEquals(item, tag(5, "Item"));
        assertEquals("Item", names.getTagName(item));
        assertEquals(3, names.getNamespace("http://www.w3.org/1999/xhtml"));
        assertEquals(names.getNamespace("urn:x"), names.getNamespace("urn:x"));
    }
}
