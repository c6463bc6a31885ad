package ice.storm;

import java.util.Enumeration;

/**
 * Creates the pilot for a content type, and the scripters.
 */
public interface PilotFactory extends ScripterFactory {
    /** Returns a new pilot for the type, or null. */
    Pilot createPilot(String contentType);

    /** Returns a new pilot for the loader's content, or null. */
    Pilot createPilot(ContentLoader content);

    /** Returns the PilotInfo of every pilot known, or null. */
    Enumeration getAllPilotInfos();

    /**
     * Tells whether the pilot can show the content as well, so that it is cleared and kept.
     * @param content the loader of the content, or null
     */
    boolean isContentTypeSupported(Pilot pilot, ContentLoader content, String contentType);
}
