package ice.storm;

import ice.util.Defs;

/**
 * A pilot the factory knows: its class and the content types it shows.
 */
public class PilotInfo {
    private final String className;
    private final String[] types;

    /**
     * @param name the pilot's package under ice.pilots, such as "text"
     */
    PilotInfo(String name, String[] types) {
        className = "ice.pilots." + name + ".ThePilot";
        this.types = types;
    }

    String getClassName() {
        return className;
    }

    /** Tells whether the pilot shows the type; parameters such as a charset do not count. */
    public boolean isSupportedContentType(String type) {
        if (type == null) {
            return false;
        }
        int i = type.indexOf(';');
        type = (i < 0 ? type : type.substring(0, i)).trim();
        for (i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a new pilot, or null when its class cannot be loaded. */
    Pilot createPilot() {
        return (Pilot) Defs.newClassInstance(className);
    }
}
