package ice.storm;

/**
 * What a script engine hands to a {@link DynamicObject}: the conversions between
 * its own values and Java values. The <code>(Object[] args, int i)</code> forms read
 * argument <code>i</code> of a method call, as if it were undefined when absent.
 */
public abstract class DynEnv {
    public abstract String toStr(Object value);

    public abstract String toStr(Object[] args, int i);

    public abstract int toInt(Object value);

    public abstract int toInt(Object[] args, int i);

    public abstract boolean toBoolean(Object value);

    public abstract Object wrapInt(int value);

    public abstract Object wrapBoolean(boolean value);

    /** Returns the text as a script number when it reads as one, else as a string. */
    public abstract Object wrapDoubleOrString(String value);

    /** Returns a script function that calls <code>execDynamicMethod(name, ...)</code> on the object. */
    public abstract Object wrapMethod(DynamicObject object, String name);

    /** Returns the script's undefined value. */
    public abstract Object wrapVoid();
}
