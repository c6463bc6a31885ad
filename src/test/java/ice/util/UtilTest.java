/*
 * Checks that Defs' property accessors read what Defs sets, including case-insensitive booleans
 * and integer defaults. It also checks that Defs' reflective lookups give null for absent classes
 * and methods, and that ParseDate reads four HTTP and cookie date forms.
 */
package ice.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class UtilTest {
    @Test
    void aValueSetIsWhatEveryAccessorReads() {
        Defs.setProperty("ice.test.mode", "ie");
        assertEquals("ie", Defs.property("ice.test.mode"));
        assertEquals("ie", Defs.sysProperty("ice.test.mode"));
        assertEquals("ie", Defs.sysProperty("ice.test.mode", "ns"));
        // "TRUE" in capitals still reads as true.
        Defs.setProperty("ice.test.flag", "TRUE");
        assertTrue(Defs.booleanProperty("ice.test.flag"));
        assertTrue(Defs.sysPropertyBoolean("ice.test.flag", false));
        Defs.setSystemProperty("ice.test.int", "42");
        assertEquals(42, Defs.sysPropertyInt("ice.test.int", 7));
        // The unparseable "x" replaces 42, so the int accessor falls back to its default of 7.
        Defs.setProperty("ice.test.int", "x");
        assertEquals(7, Defs.sysPropertyInt("ice.test.int", 7));
        // Setting null removes the value: the defaulted boolean accessor returns its default of
        // true, and the one without a default returns false.
        Defs.setProperty("ice.test.flag", null);
        assertNull(Defs.property("ice.test.flag"));
        assertTrue(Defs.booleanProperty("ice.test.flag", true));
        assertFalse(Defs.sysPropertyBoolean("ice.test.flag"));
    }

    @Test
    void reflectionGivesNullForWhatIsAbsent() throws Exception {
        assertNull(Defs.getClass("ice.NoSuchClass"));
        assertNull(Defs.newClassInstance("ice.NoSuchClass"));
        assertNull(Defs.getMethod("java.lang.String", "noSuchMethod", null));
        assertNull(Defs.getMethod("ice.NoSuchClass", "clearAll", null));
        assertEquals("", Defs.newClassInstance("java.lang.String"));
        assertEquals(String.class.getMethod("length"), Defs.getMethod("java.lang.String", "length", null));
    }

    @Test
    void parseDateReadsTheHttpAndCookieForms() {
        long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
        assertEquals(t, ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        assertEquals(t, ParseDate.parseDate("Sun, 06-Nov-1994 08:49:37 GMT").getTime());
        assertNull(ParseDate.parseDate(null));
        assertNull(ParseDate.parseDate("yesterday"));
        // A date without a time of day gives null rather than midnight.
        assertNull(ParseDate.parseDate("Sun, 06 Nov 1994"));
    }
}
