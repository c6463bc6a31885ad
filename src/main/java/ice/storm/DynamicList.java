package ice.storm;

/**
 * A list that scripts can see: <code>length</code>, members by index
 * (<code>list[0]</code>), by name (<code>list.name</code>), and the methods
 * <code>item(i)</code> and <code>namedItem(name)</code>.
 */
public abstract class DynamicList extends DynamicObject {
    public abstract int getLength();

    /** Returns the item at index <code>i</code>, or null. */
    protected abstract Object script_item(int i, DynEnv env);

    /** Returns the item with the name, or null. */
    protected abstract Object script_namedItem(String name, DynEnv env);

    public Object getDynamicValue(String name, DynEnv env) {
        if (name.equals("length")) {
            return env.wrapInt(getLength());
        }
        if (name.equals("item") || name.equals("namedItem")) {
            return env.wrapMethod(this, name);
        }
        int index = indexOf(name);
        Object value = index >= 0 ? script_item(index, env) : script_namedItem(name, env);
        return value != null ? value : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        if (name.equals("length") || name.equals("item") || name.equals("namedItem")) {
            return 2;
        }
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        if (name.equals("item")) {
            return script_item(env.toInt(args, 0), env);
        }
        if (name.equals("namedItem")) {
            return script_namedItem(env.toStr(args, 0), env);
        }
        return super.execDynamicMethod(name, args, env);
    }

    // the index a name of decimal digits stands for, or -1
    private static int indexOf(String name) {
        int n = name.length();
        if (n == 0 || n > 9) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        return Integer.parseInt(name);
    }
}
