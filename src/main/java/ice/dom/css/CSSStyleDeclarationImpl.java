/*
 * Exposes the internal style declaration through the DOM CSS interfaces. It turns stored
 * declaration entries into CSSValue objects, and those objects can write their changes back.
 * getPropertyCSSValue passes the declaration's text, representation code and value to
 * CSSValueImpl.createCSSValue.
 */
package ice.dom.css;

import ice.pilots.html4.DCSSRule;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOM;
import ice.pilots.html4.DStyleDeclaration;

import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.ElementCSSInlineStyle;

public class CSSStyleDeclarationImpl extends DStyleDeclaration
  implements CSSStyleDeclaration,ElementCSSInlineStyle {
  public CSSValue getPropertyCSSValue(String propertyName) {
    Object[] declFields = getCSSDeclFields(propertyName);
    // The fields array holds the text at index 0, the representation code as an Integer at index 1
    // and the value object at index 2; when no fields come back, no value object is made.
    if(declFields == null) return null;
    String cssText = (String)declFields[0];
    return CSSValueImpl.createCSSValue(
             this,propertyName,((Integer)declFields[1]).intValue(),
             declFields[2],cssText);
  }
  public CSSStyleDeclaration getStyle() {return this;}
  //package private
  void updateCorrespondingCSSDecl(String property,Object value,int type) {
    // Called by the CSSPrimitiveValueImpl setters, with the DOM type already turned back into a
    // representation code.
    updateCSSDecl(property,value,type);
  }
  public CSSStyleDeclarationImpl(DOM dom,DCSSRule cssRule,DElement element) {
    super(dom,cssRule,element);
  }
  public String toString() {return "ice.dom.css.CssStyleDeclarationImpl";}
}
