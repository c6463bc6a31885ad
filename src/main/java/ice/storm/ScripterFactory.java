package ice.storm;

import java.util.Enumeration;

/**
 * Finds and creates scripters by language or URL scheme name.
 */
public interface ScripterFactory {
    /** Returns the info of the scripter for the name, or null when no scripter has it. */
    ScripterInfo getScripterInfo(String name);

    Scripter createScripter(String name);

    /** Returns the ScripterInfo of every scripter known. */
    Enumeration getAllScripterInfos();
}
