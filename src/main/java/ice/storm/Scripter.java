package ice.storm;

/**
 * A script engine as the storm and the pilots use it. The product holds none.
 */
public interface Scripter {
    void init(StormBase storm);

    void dispose();

    void suspend();

    void resume();

    /** Runs the code of a location such as <code>javascript:code</code> in the viewport. */
    void evalCodeLocation(Viewport viewport, String location);

    /** Runs code from a document; path and line tell where it comes from. */
    Object eval(Viewport viewport, String code, String path, int line);

    /** Runs an event handler; false cancels the default action. */
    boolean evalEventHandler(Viewport viewport, DynamicObject thisObj, Object handler, DynamicObject event);

    void evalCallback(Viewport viewport, Object callback, Object[] args);
}
