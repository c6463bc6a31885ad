/*
 * Adds the HTML DOM isindex interface to the engine's isindex element and exposes its inherited
 * form reference.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DIsIndexElement;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLIsIndexElement;

public class IsIndexElement extends DIsIndexElement
                            implements HTMLIsIndexElement {
  public IsIndexElement(DDocument doc, int nd) {super(doc, nd);}

  public HTMLFormElement getForm() {
    // Returns null when form is null or is not an HTMLFormElement.
    return form instanceof HTMLFormElement ? (HTMLFormElement)form : null;
  }
}
