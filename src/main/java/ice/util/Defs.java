package ice.util;

import ice.debug.Debug;

import java.lang.reflect.Method;

/**
 * Settings and small reflective helpers. All properties live in one store,
 * the system properties, so a value set with {@link #setProperty} is what every
 * accessor returns for that key, and <code>-Dkey=value</code> reaches all of them.
 */
public class Defs {
    /** Flag for containers that are guarded by their owner and need no locking. */
    public static final int NO_SYNCHRONIZATION = 1;

    /**
     * Returns the value of a property, or null when it is not set or may not be read.
     */
    public static String sysProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            if (Debug.ex) Debug.ex(e);
            return null;
        }
    }

    /**
     * Returns the value of a property, or <code>def</code> when it is not set.
     */
    public static String sysProperty(String key, String def) {
        String value = sysProperty(key);
        return value != null ? value : def;
    }

    /**
     * Returns true when the property is "true", ignoring case, or <code>def</code> when it is not set.
     */
    public static boolean sysPropertyBoolean(String key, boolean def) {
        String value = sysProperty(key);
        return value != null ? value.trim().equalsIgnoreCase("true") : def;
    }

    public static boolean sysPropertyBoolean(String key) {
        return sysPropertyBoolean(key, false);
    }

    /**
     * Returns the property as a decimal int, or <code>def</code> when it is not set or not a number.
     */
    public static int sysPropertyInt(String key, int def) {
        String value = sysProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                if (Debug.ex) Debug.ex(e);
            }
        }
        return def;
    }

    /** Same as {@link #sysProperty(String)}. */
    public static String property(String key) {
        return sysProperty(key);
    }

    /** Same as {@link #sysPropertyBoolean(String,boolean)}. */
    public static boolean booleanProperty(String key, boolean def) {
        return sysPropertyBoolean(key, def);
    }

    public static boolean booleanProperty(String key) {
        return sysPropertyBoolean(key, false);
    }

    /**
     * Sets a property; a null value removes it.
     */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.getProperties().remove(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Same as {@link #setProperty}. */
    public static void setSystemProperty(String key, String value) {
        setProperty(key, value);
    }

    /**
     * Returns the named class, or null when it cannot be loaded.
     */
    public static Class getClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            if (Debug.ex) Debug.ex(e);
            return null;
        }
    }

    /**
     * Returns a new instance of the named class made with its public no-arg
     * constructor, or null on any failure.
     */
    public static Object newClassInstance(String name) {
        Class c = getClass(name);
        if (c == null) {
            return null;
        }
        try {
            return c.getConstructor().newInstance();
        } catch (Throwable e) {
            if (Debug.ex) Debug.ex(e);
            return null;
        }
    }

    /**
     * Returns the public method of the named class, or null when the class or the method is absent.
     * @param params the parameter types, null for none
     */
    public static Method getMethod(String className, String name, Class[] params) {
        Class c = getClass(className);
        if (c == null) {
            return null;
        }
        try {
            return c.getMethod(name, params);
        } catch (Exception e) {
            if (Debug.ex) Debug.ex(e);
            return null;
        }
    }

    /**
     * Reports an illegal argument.
     */
    public static void badArg() {
        throw new IllegalArgumentException();
    }
}
