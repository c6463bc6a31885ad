package ice.storm;

import java.util.Hashtable;

/**
 * An object that scripts can see. A script engine reads, sets and calls members by
 * name through the three <code>Dynamic</code> methods, handing in the {@link DynEnv}
 * that converts values between the script and Java. Subclasses answer for their own
 * members and pass the others to <code>super</code>, which keeps what a script sets
 * as slots of the object.
 * <p>
 * <code>setDynamicValue</code> returns 1 when the value was stored, 2 when the member
 * is read-only or a method, and 0 when it is no member.
 */
public abstract class DynamicObject {
    private Hashtable slots;

    public Object getDynamicValue(String name, DynEnv env) {
        return getSlot(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        setSlot(name, value, env);
        return 1;
    }

    /**
     * Calls the method <code>name</code>; an object without it returns the void value.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        return env.wrapVoid();
    }

    /**
     * Returns the value a script stored under <code>name</code>, or null.
     */
    public synchronized Object getSlot(String name, DynEnv env) {
        return slots != null ? slots.get(name) : null;
    }

    /**
     * Stores a value under <code>name</code>; null removes it.
     */
    public synchronized void setSlot(String name, Object value, DynEnv env) {
        if (value == null) {
            if (slots != null) {
                slots.remove(name);
            }
            return;
        }
        if (slots == null) {
            slots = new Hashtable();
        }
        slots.put(name, value);
    }
}
