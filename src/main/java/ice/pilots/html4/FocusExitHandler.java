package ice.pilots.html4;

/**
 * Told when the focus is to leave the document with a key; returns true when it took the key.
 */
public interface FocusExitHandler {
    boolean focusExit(int keyCode);
}
