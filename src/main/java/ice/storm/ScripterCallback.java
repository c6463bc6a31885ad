package ice.storm;

/**
 * What a scripter asks of the application: dialogs, time limits and error reports.
 */
public interface ScripterCallback {
    /** Tells whether a script may close the viewport's window. */
    boolean allowScriptClose(Viewport viewport, boolean allowByDefault);

    /** Returns the milliseconds a script may run before the user is asked. */
    long getMaxScriptRunningTime();

    /** Returns true when the long running script is to be stopped. */
    boolean interruptLongRunningScript(Viewport viewport, long runningTime);

    void reportScriptError(Viewport viewport, boolean isWarning, String message,
                           String sourceName, int lineNumber, String line, int column);

    void scriptAlert(Viewport viewport, String message);

    boolean scriptConfirm(Viewport viewport, String message);

    String scriptPrompt(Viewport viewport, String message, String defaultInput);

    void scriptPrint(Viewport viewport);
}
