/*
 * Checks the html4 DOM: tree edits and the mutation events they send, attributes set by name or
 * numeric id, capture, target and bubble dispatch, and the document's title, body, collections and
 * cookie. The listener helper writes every event it gets into one log as name, type and phase,
 * plus the attribute name for mutation events, so each test compares the order of events with one
 * expected string.
 */
package ice.pilots.html4;

import static ice.pilots.html4.Html4Kit.parse;
import static ice.pilots.html4.Html4Kit.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ice.util.net.CookieSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DomTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty log.
     */
    private final StringBuilder log = new StringBuilder();

    private EventListener listener(final String name) {
        return new EventListener() {
            public void handleEvent(Event e) {
                DOMEvent de = (DOMEvent) e;
                log.append(name).append(':').append(e.getType()).append(':').append(e.getEventPhase())
                    .append(de instanceof DMutationEvent && ((DMutationEvent) de).getAttrName() != null
                            ? ":" + ((DMutationEvent) de).getAttrName() : "")
                    .append(' ');
            }
        };
    }

    @Test
    void treeChangesAreMadeAndSent() {
        DDocument doc = parse("<p id=a>1</p><p id=b>2</p>");
        DElement body = doc.getDBody();
        // Registered for capture on the document, so each tree event is logged in phase 1.
        doc.addEventListener("DOMNodeInserted", listener("doc"), true);
        doc.addEventListener("DOMNodeRemoved", listener("doc"), true);
        DElement a = (DElement) doc.getElementById("a");
        DElement b = (DElement) doc.getElementById("b");
        DElement hr = (DElement) doc.createElement("hr");
        // insertBefore sends one insertion; appendChild moves a, sending a removal and an
        // insertion; replaceChild inserts the text then removes hr, giving the five events below.
        body.insertBefore(hr, b);
        body.appendChild(a);
        body.replaceChild(doc.createTextNode("t"), hr);
        assertEquals("BODY*(\"t\",P(\"2\"),P(\"1\"))", tree(body));
        assertEquals("doc:DOMNodeInserted:1 doc:DOMNodeRemoved:1 doc:DOMNodeInserted:1 "
                     + "doc:DOMNodeInserted:1 doc:DOMNodeRemoved:1 ", log.toString());
        // Appending an ancestor under its own child throws, and hr, already replaced, is no longer
        // a child to remove.
        assertThrows(DOMException.class, () -> a.appendChild(body));
        assertThrows(DOMException.class, () -> body.removeChild(hr));
    }

    @Test
    void attributesAreSetByNameOrIdAndNullRemoves() {
        DDocument doc = parse("<img src=a.gif ALT=x>");
        DElement img = (DElement) doc.getImages().item(0);
        img.addEventListener("DOMAttrModified", listener("img"), false);
        // The mixed-case name reaches the same attribute as id 119, and the log reports it in
        // lower case, in phase 2 as the listener is on the target.
        img.setAttribute("Width", "10");
        assertEquals("10", img.getAttribute(119));
        // A null value removes the attribute, so only src is left first in the map.
        img.setAttribute(8, null);
        assertNull(img.getAttribute("alt"));
        assertEquals("src", img.getAttributes().item(0).getNodeName());
        assertEquals("img:DOMAttrModified:2:width img:DOMAttrModified:2:alt ", log.toString());
    }

    @Test
    void eventsAreCapturedDownAndBubbleUp() {
        DDocument doc = parse("<div><a href=x onclick='f()'>link</a></div>");
        DElement div = (DElement) doc.getElementsByTagName("div").item(0);
        Element a = (Element) doc.getLinks().item(0);
        doc.addEventListener("click", listener("docCapture"), true);
        doc.addEventListener("click", listener("doc"), false);
        div.addEventListener("click", listener("div"), false);
        ((DNode) a).addEventListener("click", listener("a"), false);
        // Type 1 is dispatched as a click, as the log shows; true means no listener prevented the
        // default.
        assertEquals(true, ((DNode) a).dispatchEvent(doc.createDOMEvent(1)));
        // Cancelling and stopping at div keeps the event from the document's bubbling listener and
        // makes dispatch return false.
        div.addEventListener("click", new EventListener() {
            public void handleEvent(Event e) {
                e.preventDefault();
                e.stopPropagation();
            }
        }, false);
        assertFalse(((DNode) a).dispatchEvent(doc.createDOMEvent(1)));
        ((DNode) a).dispatchEvent(doc.createDOMEvent(21));
        // Phase 1 is capture at the document, 2 the target, 3 bubbling; the second round ends at
        // div.
        assertEquals("docCapture:click:1 a:click:2 div:click:3 doc:click:3 "
                     + "docCapture:click:1 a:click:2 div:click:3 ", log.toString());
    }

    @Test
    void documentHasTitleBodyFormsImagesLinksAndCookies() {
        final StringBuilder cookies = new StringBuilder();
        // Built by hand rather than through Html4Kit so the cookie set can be replaced before the
        // meta tag is parsed.
        DDocument doc = new DOM().createDDocument(null, true);
        // Keeps every cookie in one string and returns it for any url.
        doc.cookieSet = new CookieSet() {
            public void addCookie(String url, String cookie) {
                cookies.append(cookie);
            }

            public String getCookieStr(String url) {
                return cookies.toString();
            }
        };
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        lex.appendGeneratedContent("<meta http-equiv=Set-Cookie content='a=1'><title> T </title>"
                                   + "<form></form><img><a name=n>n</a><a href=h>h</a><map><area href=m></map>");
        // Appended content is only queued, so the meta cookie is not yet set.
        assertEquals("", doc.getCookie());
        try {
            lex.parse(true, true);
        } catch (java.io.IOException ex) {
            throw new RuntimeException(ex);
        }
        // The title loses its spaces, and a body exists though the source has none.
        assertEquals("T", doc.getTitle());
        assertEquals("BODY", doc.getBody().getTagName());
        assertEquals(1, doc.getForms().getLength());
        assertEquals(1, doc.getImages().getLength());
        // Only the named a is an anchor, while the a and the area with href both count as links.
        assertEquals(1, doc.getAnchors().getLength());
        assertEquals(2, doc.getLinks().getLength());
        assertEquals("a=1", doc.getCookie());
    }
}
