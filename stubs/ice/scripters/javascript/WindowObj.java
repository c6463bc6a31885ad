/* Part of the stand-in for the product's script engine, on Rhino: see package-info.java. */
package ice.scripters.javascript;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The window object of a viewport: <code>window</code> and <code>self</code>, the pilot's
 * <code>document</code>, and the dialogs, <code>print</code> and <code>close</code> of the
 * ScripterCallback. Other members go to the pilot's window hooks, which keep what scripts
 * set, their global variables too, as the object's slots.
 */
class WindowObj extends DynamicObject {
    final JSEnv env;
    private final StormBase storm;
    private final Viewport viewport;
    // handler code and the function made of it
    private final Hashtable handlers = new Hashtable();

    /**
     * @param global Rhino's standard objects, which the window's own members come before
     */
    WindowObj(StormBase storm, Viewport viewport, Scriptable global) {
        this.storm = storm;
        this.viewport = viewport;
        env = new JSEnv(this, global);
    }

    /** Returns the function of <code>event</code> that runs the handler code, made once. */
    synchronized Function handler(Context cx, String code) {
        Function f = (Function) handlers.get(code);
        if (f == null) {
            f = cx.compileFunction(env.scope, "function(event) {" + code + "\n}",
                                   String.valueOf(viewport.getLocation()), 1, null);
            handlers.put(code, f);
        }
        return f;
    }

    public Object getDynamicValue(String name, DynEnv env) {
        switch (name) {
            case "window":
            case "self":
                return this;
            case "document":
                Pilot pilot = viewport.getPilot();
                return pilot != null ? pilot.getDocumentObject() : null;
            case "alert":
            case "confirm":
            case "prompt":
            case "print":
            case "close":
                return env.wrapMethod(this, name);
        }
        Pilot pilot = viewport.getPilot();
        return pilot != null ? pilot.getDynamicValueOnWindow(this, name, env) : getSlot(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        Pilot pilot = viewport.getPilot();
        return pilot != null ? pilot.setDynamicValueOnWindow(this, name, value, env)
            : super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        ScripterCallback callback = storm.getScripterCallback();
        Object result = env.wrapVoid();
        switch (name) {
            case "alert":
                if (callback != null) {
                    callback.scriptAlert(viewport, env.toStr(args, 0));
                }
                break;
            case "confirm":
                result = env.wrapBoolean(callback != null
                                         && callback.scriptConfirm(viewport, env.toStr(args, 0)));
                break;
            case "prompt":
                String input = args.length > 1 ? env.toStr(args, 1) : "";
                result = callback == null ? null
                    : callback.scriptPrompt(viewport, env.toStr(args, 0), input);
                break;
            case "print":
                if (callback != null) {
                    callback.scriptPrint(viewport);
                }
                break;
            case "close":
                if (callback != null && callback.allowScriptClose(viewport, false)) {
                    storm.closeViewport(viewport.getId());
                }
                break;
            default:
                Pilot pilot = viewport.getPilot();
                return pilot != null ? pilot.execDynamicMethodOnWindow(this, name, args, env)
                    : super.execDynamicMethod(name, args, env);
        }
        // the time the user took does not count as the script's
        TheScripter.restartClock();
        return result;
    }
}
