package ice.storm;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The pilot factory and URL class loader factory a StormBase starts with. Types no pilot
 * claims, and types whose pilot cannot be loaded, go to the notsupported pilot. Scripters are
 * loaded by name as pilots are; without the scripter's class pages show without their scripts.
 */
public class DefaultFactory implements PilotFactory, URLClassLoaderFactory {
    private final Vector pilotInfos = new Vector();
    private final Vector scripterInfos = new Vector();
    private final PilotInfo notSupported = new PilotInfo("notsupported", new String[] {"application/disabled"});

    /**
     * Registers the pilots of the product.
     */
    public void loadDefaultResources() {
        pilotInfos.addElement(new PilotInfo("html4", new String[] {"text/html", "content/unknown",
            "text/xml", "application/xml", "application/xhtml+xml"}));
        pilotInfos.addElement(new PilotInfo("image", new String[] {"image/gif", "image/jpeg", "image/png"}));
        pilotInfos.addElement(new PilotInfo("text", new String[] {"text/plain"}));
        pilotInfos.addElement(new PilotInfo("applet", new String[] {"application/java"}));
        pilotInfos.addElement(notSupported);
        scripterInfos.addElement(new ScripterInfo("javascript", new String[] {"javascript", "ECMAScript"}));
    }

    private PilotInfo findPilotInfo(String contentType) {
        for (int i = 0; i < pilotInfos.size(); i++) {
            PilotInfo info = (PilotInfo) pilotInfos.elementAt(i);
            if (info.isSupportedContentType(contentType)) {
                return info;
            }
        }
        return null;
    }

    public Pilot createPilot(String contentType) {
        PilotInfo info = findPilotInfo(contentType);
        Pilot pilot = info == null ? null : info.createPilot();
        return pilot != null ? pilot : notSupported.createPilot();
    }

    public Pilot createPilot(ContentLoader content) {
        return createPilot(content.getContentType());
    }

    public Enumeration getAllPilotInfos() {
        return pilotInfos.elements();
    }

    /** True when the pilot is of the class registered for the type. */
    public boolean isContentTypeSupported(Pilot pilot, ContentLoader content, String contentType) {
        PilotInfo info = findPilotInfo(contentType);
        return info != null && info.getClassName().equals(pilot.getClass().getName());
    }

    public ScripterInfo getScripterInfo(String name) {
        for (int i = 0; i < scripterInfos.size(); i++) {
            ScripterInfo info = (ScripterInfo) scripterInfos.elementAt(i);
            if (info.hasName(name)) {
                return info;
            }
        }
        return null;
    }

    public Scripter createScripter(String name) {
        ScripterInfo info = getScripterInfo(name);
        return info == null ? null : info.createScripter();
    }

    public Enumeration getAllScripterInfos() {
        return scripterInfos.elements();
    }

    public ClassLoader createURLClassLoader(URL[] urls) {
        return new URLClassLoader(urls, DefaultFactory.class.getClassLoader());
    }
}
