/*
 * Supplies an HTML document that builds dedicated element objects for certain tags and can hand
 * script event listeners to a pluggable executor. createElement checks a fixed set of element name
 * ids and instantiates the matching table, heading, button, object or script element class. Every
 * other id goes to the inherited factory. evalScriptHandlerListeners forwards to theExecutioner
 * once one is assigned, and otherwise uses the inherited behavior. The public constructor derives
 * defaultNamespace from a URL.
 */
package ice.dom;

import ice.dom.html.ButtonElement;
import ice.dom.html.HeadingElement;
import ice.dom.html.ObjectElement;
import ice.dom.html.ScriptElement;
import ice.dom.html.TableCaptionElement;
import ice.dom.html.TableCellElement;
import ice.dom.html.TableColElement;
import ice.dom.html.TableElement;
import ice.dom.html.TableRowElement;
import ice.dom.html.TableSectionElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOM;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.Names;
import ice.pilots.html4.ThePilot;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class DocumentImpl extends DDocument implements Document {
  public DocumentImpl(Names names,String sURL,DOMImplementation impl) {
    super(impl);
    super.names = names;
    // Field initializers run before this body, so the initial 3 on defaultNamespace is overwritten
    // here with the resolved namespace, or with 0 when no URL is given; the package-private
    // constructor keeps 3.
    if(sURL != null) defaultNamespace = names.getNamespace(sURL);
    else defaultNamespace = 0;
  }
  DocumentImpl(ThePilot pilot,DOM dom) {super(pilot,dom);}
  protected DElement createElement(int nameId) {
    DElement element = null;
    switch(nameId) {
      case 15: /* BUTTON */   element = new ButtonElement(this,nameId);          break;
      case 16: /* CAPTION */  element = new TableCaptionElement(this,nameId);    break;
      case 20:case 21: /* COL, COLGROUP */
                              element = new TableColElement(this,nameId);        break;
      case 35:case 36:case 37:
      case 38:case 39:case 40: /* H1..H6 */
                              element = new HeadingElement(this,nameId);         break;
      case 60: /* OBJECT */   element = new ObjectElement(this,nameId);          break;
      case 70: /* SCRIPT */   element = new ScriptElement(this,nameId);          break;
      case 79: /* TABLE */    element = new TableElement(this,nameId);           break;
      case 80:case 83:case 85: /* TBODY, TFOOT, THEAD */
                              element = new TableSectionElement(this,nameId);    break;
      case 81:case 84: /* TD, TH */
                              element = new TableCellElement(this,nameId);       break;
      case 87: /* TR */       element = new TableRowElement(this,nameId);        break;
    }
    // Any id not matched by a case above leaves element null, so the superclass factory builds a
    // generic element for it.
    if(element == null) element = super.createElement(nameId);
    return element;
  }
  /**
   * Stays null until assigned from outside; while it is null, listener evaluation takes the
   * inherited path.
   */
  public ScriptExecutioner theExecutioner = null;
  protected void evalScriptHandlerListeners(DNode node,DOMEvent event,Object data) {
    if(theExecutioner != null) theExecutioner.evalScriptHandlerListeners(node,event,data);
    else super.evalScriptHandlerListeners(node,event,data);
  }
  public int defaultNamespace = 3;
}
