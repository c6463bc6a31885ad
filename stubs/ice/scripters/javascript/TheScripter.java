/* Part of the stand-in for the product's script engine, on Rhino: see package-info.java. */
package ice.scripters.javascript;

import ice.debug.Debug;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs the JavaScript of pages, handlers and <code>javascript:</code> locations on Rhino, each
 * in the window object of its viewport. A script that runs longer than the callback's time
 * limit is stopped when the user says so; errors go to the callback with their place.
 */
public class TheScripter implements Scripter {
    private StormBase storm;
    private volatile boolean suspended;
    private volatile boolean disposed;

    /** What stops a running script; scripts cannot catch it. */
    private static class Stop extends Error {
    }

    /** A thread's context knows the script it runs, for the time limit. */
    private static class Ctx extends Context {
        TheScripter scripter;
        Viewport viewport;
        long start;
        int depth;
        boolean stopped;

        Ctx(ContextFactory factory) {
            super(factory);
        }
    }

    private static final ContextFactory factory = new ContextFactory() {
        protected Context makeContext() {
            Context cx = new Ctx(this);
            // interpreted, so that the instruction count is observed; no Java classes for pages
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            cx.setClassShutter(name -> false);
            return cx;
        }

        protected void observeInstructionCount(Context cx, int count) {
            Ctx c = (Ctx) cx;
            c.scripter.check(c);
        }
    };

    private interface Job {
        Object run(Context cx, WindowObj window);
    }

    public void init(StormBase storm) {
        this.storm = storm;
    }

    public void dispose() {
        disposed = true;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void evalCodeLocation(Viewport viewport, String location) {
        eval(viewport, location.substring(location.indexOf(':') + 1), location, 1);
    }

    /** @param line the line the code starts on in its source, 0 when unknown */
    public Object eval(Viewport viewport, String code, String path, int line) {
        return exec(viewport, (cx, w) ->
            w.env.fromJS(cx.evaluateString(w.env.scope, code, path, Math.max(line, 1), null)));
    }

    /**
     * The handler is a function a script set or the code of a handler attribute, run as a
     * function of <code>event</code>; <code>this</code> is the element, or the window for null.
     */
    public boolean evalEventHandler(Viewport viewport, DynamicObject thisObj, Object handler,
                                    DynamicObject event) {
        Object result = exec(viewport, (cx, w) -> {
            Function f = handler instanceof Function ? (Function) handler
                : w.handler(cx, handler.toString());
            Scriptable self = (Scriptable) w.env.toJS(thisObj != null ? thisObj : w);
            return f.call(cx, w.env.scope, self, new Object[] {w.env.toJS(event)});
        });
        return !Boolean.FALSE.equals(result);
    }

    public void evalCallback(Viewport viewport, Object callback, Object[] args) {
        exec(viewport, (cx, w) -> {
            Object[] a = new Object[args.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = w.env.toJS(args[i]);
            }
            return ((Function) callback).call(cx, w.env.scope, w.env.scope, a);
        });
    }

    /**
     * Runs the job in the viewport's window; returns its result, or null when the script
     * failed or was stopped. A stop ends the outermost script of the thread.
     */
    private Object exec(Viewport viewport, Job job) {
        if (suspended || disposed) {
            return null;
        }
        Ctx cx = (Ctx) factory.enterContext();
        TheScripter outerScripter = cx.scripter;
        Viewport outerViewport = cx.viewport;
        if (cx.depth++ == 0) {
            cx.start = System.currentTimeMillis();
            cx.stopped = false;
        }
        cx.scripter = this;
        cx.viewport = viewport;
        try {
            return job.run(cx, window(viewport, cx));
        } catch (RhinoException e) {
            report(viewport, e);
        } catch (Stop e) {
            if (cx.depth > 1) {
                throw e;
            }
        } finally {
            cx.depth--;
            cx.scripter = outerScripter;
            cx.viewport = outerViewport;
            Context.exit();
        }
        return null;
    }

    private synchronized WindowObj window(Viewport viewport, Context cx) {
        DynamicObject w = viewport.getWindowObj();
        if (!(w instanceof WindowObj)) {
            w = new WindowObj(storm, viewport, cx.initSafeStandardObjects());
            viewport.setWindowObj(w);
        }
        return (WindowObj) w;
    }

    // stops the script when the scripter is suspended or disposed, or when the user says so
    private void check(Ctx cx) {
        // Rhino counts on while the script unwinds
        if (suspended || disposed || cx.stopped) {
            throw new Stop();
        }
        ScripterCallback callback = storm.getScripterCallback();
        long max = callback != null ? callback.getMaxScriptRunningTime() : 0;
        long time = System.currentTimeMillis() - cx.start;
        if (max > 0 && time > max) {
            if (callback.interruptLongRunningScript(cx.viewport, time)) {
                cx.stopped = true;
                throw new Stop();
            }
            cx.start = System.currentTimeMillis();
        }
    }

    /** Starts the running time of the thread's script anew, after a dialog. */
    static void restartClock() {
        Context cx = Context.getCurrentContext();
        if (cx instanceof Ctx) {
            ((Ctx) cx).start = System.currentTimeMillis();
        }
    }

    private void report(Viewport viewport, RhinoException e) {
        ScripterCallback callback = storm.getScripterCallback();
        if (callback != null) {
            // the callback counts lines from 0
            callback.reportScriptError(viewport, false, e.details(), e.sourceName(),
                                       e.lineNumber() - 1, e.lineSource(), e.columnNumber());
        } else if (Debug.ex) {
            Debug.ex(e);
        }
    }
}
