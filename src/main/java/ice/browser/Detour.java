package ice.browser;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Detour system used for presenting a "loading page" while loading web sites
 */
public class Detour implements PropertyChangeListener {
    // Class fields
    public static final String TEMPLATE = "resources/detour_template.html";//detour sample
    /**
     * Every occurrence of this marker in the template is replaced by the escaped original
     * location.
     */
    public static final String PLACEHOLDER = "[[ORIG_DEST]]";
    private static Detour instance = new Detour();
    /**
     * Cleared only after a detour is attempted, so at most one loading page is shown for the life
     * of the class.
     */
    private static boolean firstRequest = true;
    private static StormBase base;

    private static boolean logToConsole = false;

    /**
     * A protected constructor; instances are obtained through getInstance.
     */
    protected Detour() {}

    /**
     * Returns an instance of Detour.
     */
    public static Detour getInstance(StormBase base) {
        if (instance == null) instance = new Detour();
        Detour.base = base;
        // The shared instance is registered on every call, and base is static, so go renders into
        // the last base passed here.
        base.addPropertyChangeListener(instance, null);
        return instance;
    }

    /**
     * Returns boolean to indicate whether or not the current request is the first
     * exrternal HTTP request.
     */
    public static boolean firstExternalRequest() {
        if (!firstRequest) log("Detour has already been taken");
        return firstRequest;
    }

    /**
     *  Returns a boolean value to indicate whether or not the passed
     *  in request is an HTTP request or not.
     */
    public static boolean isHTTPRequest(String location) {
        if (!location.startsWith("http")){
            log("Detour not required for non-http request");
            return false;
        }
        return true;
    }

    /**
     * Returns boolean,indicating whether or not the "load page" detour
     * approach should be taken for the current location.
     */
    public static boolean shouldDetour(String location) {
        if(firstExternalRequest() && (isHTTPRequest(location))){
           return true;
        } else {
           return false;
        }
    }

    /**
     * Main public method that takes a detour.
     * @param location String representing the location of the original page, we are
     *        detouring from, to the loading page.
     * @param viewportID id of the viewport where we wish to load the detour page.
     */
    public static void go(String location, String viewportID) {
        // Callers may already have checked, but go checks again so direct calls also fall back to
        // plain rendering.
        if (!shouldDetour(location)) {
            base.renderContent(location, null, viewportID);
            return;
        }
        log("Making a detour. Original destination: " + location);

        // attempt to load the loading page if it fails load orig page
        try {
            // If the template cannot be read, the original location is rendered instead; either
            // way the detour is used up.
            ContentLoader loadingPage = loadDetourPage(location);
            base.renderContent(loadingPage, viewportID);
        } catch (IOException e){
            base.renderContent(location, null, viewportID);
        }
        firstRequest = false;
    }

    /**
     * Convenience method to log messages to the console.
     */
    private static void log(String message){
        if (Debug.trace) {
            Debug.trace(message);
        } else if (logToConsole) {
            System.out.println("[ICEreader Detour]\n  " + message);
        }
    }

    /**
     * Method to retrieve the detour loading page from the classpath.
     * @param original String representing the original location we are attempting to detour to.
     */
    private static ContentLoader loadDetourPage(String original) throws IOException {
        ClassLoader cl = Detour.class.getClassLoader();
        InputStream inputStream;
        // Resolved by the loader of the browser's classes; a missing resource becomes an
        // IOException, which go turns into loading the original page.
        inputStream = cl.getResourceAsStream(TEMPLATE);
        if (inputStream == null) {
            throw new IOException("Detour template not found: " + TEMPLATE);
        }
        // Create a buffer
        StringBuffer page = new StringBuffer();
        // Create input wrappers to bridge between streams
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        // Append the reader to the page buffer
        String line;
        // Reading ends at end of stream; each line is rejoined with '\n' whatever its original
        // ending.
        while((line = in.readLine()) != null){
            page.append(line + "\n");
        }
        // Turn the load page template into a String
        in.close();
        String templatePage = page.toString();
        // Insert the correct content into the placeholder
        String contentPage = replacePlaceholder(templatePage, PLACEHOLDER, escapeHtml(original));
        // getBytes uses the platform default charset, the same one InputStreamReader used to
        // decode the template.
        ByteArrayInputStream bais = new ByteArrayInputStream(contentPage.getBytes());
        return new ContentLoader(null, bais, "text/html");
   }

    /**
     * Encodes HTML special characters so the text is shown as plain text.
     */
    private static String escapeHtml(String text) {
        // Null becomes an empty string, so the placeholder is then removed.
        if (text == null) return "";
        StringBuffer sb = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Method used to replace the placeholder in the loading page template with correct
     * content.
     * @param oldPage, a String representing the loading page template
     * @param placeholder, a String representing what we wish to replace within the template
     * @param replacement, a String that will replace the initial placeholder.
     */
    private static String replacePlaceholder(String oldPage, String placeholder, String replacement){
        // Scans on after each replacement, so a placeholder inside the replacement stays.
        int i = oldPage.indexOf(placeholder);
        while(i >= 0){
            StringBuffer page = new StringBuffer();
            page.append(oldPage.substring(0,i));
            page.append(replacement);
            page.append(oldPage.substring(i+placeholder.length()));
            oldPage = page.toString();
            i = oldPage.indexOf(placeholder, i + replacement.length());
        }
        return oldPage;
     }

    /**
     * Method to identify when we have begun to load a page so we can display the detour
     * loading page if needed.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Identity comparison: matches only when the fired name is the same String instance as the
        // interned literal.
        if (e.getPropertyName() == "location") {
            Viewport vp = (Viewport) e.getSource();
            // Find out from the viewport the URL being loaded
            String loc = vp.getLocation();
            log("Location: " + loc);
            if(!shouldDetour(loc)){
                return;
            }
            go(vp.getLocation(), vp.getId());
        }

    }

}
