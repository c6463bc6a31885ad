package ice.storm;

import ice.util.Defs;

/**
 * What the factory knows of one scripter: its class and the names it is asked for by, script
 * languages and the scheme of code locations (<code>javascript:</code>).
 */
public class ScripterInfo {
    private final String className;
    private final String[] names;
    private boolean enabled = true;

    /**
     * @param name the scripter's package under ice.scripters, such as "javascript"
     */
    ScripterInfo(String name, String[] names) {
        className = "ice.scripters." + name + ".TheScripter";
        this.names = names;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Tells whether the scripter runs the language or scheme; case does not count. */
    public boolean hasName(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a new scripter, or null when it is disabled or its class cannot be loaded. */
    Scripter createScripter() {
        return enabled ? (Scripter) Defs.newClassInstance(className) : null;
    }
}
