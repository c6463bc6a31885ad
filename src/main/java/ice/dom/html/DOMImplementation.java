package ice.dom.html;

import ice.pilots.html4.DOM;

import org.w3c.dom.html.HTMLDOMImplementation;
import org.w3c.dom.html.HTMLDocument;

public class DOMImplementation extends DOM
				 implements HTMLDOMImplementation {
  protected DOMImplementation() {}

  public HTMLDocument createHTMLDocument(String title) {
    // The new document is created on the pilot of the master document.
    return createDDocument(getMasterDocument().getPilot(), true);
  }
}
