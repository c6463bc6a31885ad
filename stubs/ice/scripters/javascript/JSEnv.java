/* Part of the stand-in for the product's script engine, on Rhino: see package-info.java. */
package ice.scripters.javascript;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The values of one window's scripts: Rhino's own values, and for each DynamicObject a Rhino
 * object that gets, sets and calls its members through its three Dynamic methods. A
 * DynamicObject keeps one Rhino object while scripts hold it, so that it stays equal to itself.
 */
class JSEnv extends DynEnv {
    /** the Rhino object of the window, the scope of its scripts */
    final Scriptable scope;
    private final WindowObj window;
    // DynamicObject -> WeakReference to its JSObject
    private final WeakHashMap objects = new WeakHashMap();

    JSEnv(WindowObj window, Scriptable global) {
        this.window = window;
        scope = new JSObject(window, global, null);
    }

    /** Returns the value as scripts see it; a Java object of no other kind as its text. */
    Object toJS(Object value) {
        if (value == window) {
            return scope;
        }
        if (value instanceof DynamicObject) {
            synchronized (objects) {
                WeakReference ref = (WeakReference) objects.get(value);
                Object o = ref != null ? ref.get() : null;
                if (o == null) {
                    o = new JSObject((DynamicObject) value, ScriptableObject.getObjectPrototype(scope),
                                     scope);
                    objects.put(value, new WeakReference(o));
                }
                return o;
            }
        }
        if (value == null || value instanceof String || value instanceof Number
            || value instanceof Boolean || value instanceof Scriptable || value == Undefined.instance) {
            return value;
        }
        return value.toString();
    }

    /** Returns the value as Java code takes it: a wrapper's DynamicObject, strings as String. */
    Object fromJS(Object value) {
        if (value instanceof JSObject) {
            return ((JSObject) value).object;
        }
        return value instanceof CharSequence ? value.toString() : value;
    }

    public String toStr(Object value) {
        return ScriptRuntime.toString(value);
    }

    public String toStr(Object[] args, int i) {
        return toStr(i < args.length ? args[i] : Undefined.instance);
    }

    public int toInt(Object value) {
        return ScriptRuntime.toInt32(value);
    }

    public int toInt(Object[] args, int i) {
        return toInt(i < args.length ? args[i] : Undefined.instance);
    }

    public boolean toBoolean(Object value) {
        return ScriptRuntime.toBoolean(value);
    }

    public Object wrapInt(int value) {
        return Integer.valueOf(value);
    }

    public Object wrapBoolean(boolean value) {
        return Boolean.valueOf(value);
    }

    public Object wrapDoubleOrString(String value) {
        double d = ScriptRuntime.toNumber(value);
        return Double.isNaN(d) || value.trim().length() == 0 ? value : (Object) Double.valueOf(d);
    }

    public Object wrapMethod(DynamicObject object, String name) {
        return new Method(object, name);
    }

    public Object wrapVoid() {
        return Undefined.instance;
    }

    /** A DynamicObject as a Rhino object. A member that is null is not there. */
    class JSObject implements Scriptable {
        final DynamicObject object;
        private Scriptable prototype;
        private Scriptable parent;

        JSObject(DynamicObject object, Scriptable prototype, Scriptable parent) {
            this.object = object;
            this.prototype = prototype;
            this.parent = parent;
        }

        public String getClassName() {
            return "Object";
        }

        public Object get(String name, Scriptable start) {
            Object value = object.getDynamicValue(name, JSEnv.this);
            return value != null ? toJS(value) : NOT_FOUND;
        }

        public Object get(int index, Scriptable start) {
            return get(Integer.toString(index), start);
        }

        public boolean has(String name, Scriptable start) {
            return object.getDynamicValue(name, JSEnv.this) != null;
        }

        public boolean has(int index, Scriptable start) {
            return has(Integer.toString(index), start);
        }

        public void put(String name, Scriptable start, Object value) {
            object.setDynamicValue(name, fromJS(value), JSEnv.this);
        }

        public void put(int index, Scriptable start, Object value) {
            put(Integer.toString(index), start, value);
        }

        public void delete(String name) {
            object.setSlot(name, null, JSEnv.this);
        }

        public void delete(int index) {
            delete(Integer.toString(index));
        }

        public Scriptable getPrototype() {
            return prototype;
        }

        public void setPrototype(Scriptable prototype) {
            this.prototype = prototype;
        }

        public Scriptable getParentScope() {
            return parent;
        }

        public void setParentScope(Scriptable parent) {
            this.parent = parent;
        }

        public Object[] getIds() {
            return new Object[0];
        }

        public Object getDefaultValue(Class hint) {
            return object.toString();
        }

        public boolean hasInstance(Scriptable instance) {
            return false;
        }
    }

    /** A function that calls <code>execDynamicMethod(name, ...)</code> on an object. */
    class Method extends BaseFunction {
        private final DynamicObject object;
        private final String name;

        Method(DynamicObject object, String name) {
            super(scope, ScriptableObject.getFunctionPrototype(scope));
            this.object = object;
            this.name = name;
        }

        public String getFunctionName() {
            return name;
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] a = new Object[args.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = fromJS(args[i]);
            }
            try {
                return toJS(object.execDynamicMethod(name, a, JSEnv.this));
            } catch (RuntimeException e) {
                // a DOMException and the like, as a script error the script may catch
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }
    }
}
