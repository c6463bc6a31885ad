/*
 * Base CSS value shared by primitive values and value lists. It remembers which declaration and
 * property it came from, so edits to cssText flow back to that declaration. createCSSValue picks
 * the kind of value from a representation code: negative T_ codes give typed primitive values,
 * other positive codes give identifiers, and 4 or 0 give a plain inherit or custom value. Script
 * reads and writes of cssText and cssValueType are resolved through dynamicIdOf before falling
 * back to DynamicList.
 */
package ice.dom.css;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public class CSSValueImpl extends DynamicList
  implements CSSValue,CSSValueList {
  public String getCssText() {return cssText;}
  public void setCssText(String cssText) {
    this.cssText = cssText;
    // The new text is also stored in the declaration under the same property, with an empty
    // priority string.
    styleDecl.setProperty(property,cssText,"");
  }
  public short getCssValueType() {return valueType;}
  public int getLength() {
    return items == null ? 0 : items.size();
  }
  public CSSValue item(int index) {
    return items == null ? null : (CSSValue)items.elementAt(index);
  }
  protected Object script_item(int index,DynEnv dynEnv) {
    return item(index);
  }
  protected Object script_namedItem(String name,DynEnv dynEnv) {
    return null; //NOP
  }
  String cssText;
  protected short valueType;
  protected CSSStyleDeclarationImpl styleDecl;
  protected String property;
  private Vector items;
  public CSSValueImpl(CSSStyleDeclarationImpl decl,String property) {
    this.styleDecl = decl;
    this.property = property;
  }
  static CSSValue createCSSValue(CSSStyleDeclarationImpl decl,
    String property,int rep,Object value,String cssText) {
    CSSValueImpl val = null;
    // A list value with content yields no object, so getPropertyCSSValue returns null for it; a
    // T_VECTOR code with a null value goes to the primitive factory, which also returns null.
    if(rep == T_VECTOR && value != null) {
      // no value object is created for vectors
    } else if(rep < 0) {
      val = (CSSValueImpl) CSSPrimitiveValueImpl.createCSSPrimitiveValue(
                            decl,property,rep,value);
    } else if(rep != 4 && rep > 0) {
        val = CSSPrimitiveValueImpl.createIdent(decl,property,cssText);
    } else {
        val = new CSSValueImpl(decl,property);
        // Both 4 and 0 reach this branch: 4 marks inherit, and 0 marks a custom value.
        if(rep == 4) val.valueType = CSS_INHERIT;
        else val.valueType = CSS_CUSTOM;
    }
    // Set on every created object, so getCssText returns the declaration's text for primitive
    // values as well.
    if(val != null) val.cssText = cssText;
    return val;
  }
  /**
   * Representation codes for typed values are negative, because createCSSValue treats positive
   * codes as identifiers.
   */
  static final int T_STRING       = -1;
  static final int T_COLOR        = -2;
  static final int T_URL          = -3;
  static final int T_PERCENTAGE   = -4;
  static final int T_LENGTH_EM    = -5;
  static final int T_LENGTH_EX    = -6;
  static final int T_LENGTH_PX    = -7;
  static final int T_LENGTH_IN    = -8;
  static final int T_LENGTH_CM    = -9;
  static final int T_LENGTH_MM    = -10;
  static final int T_LENGTH_PT    = -11;
  static final int T_LENGTH_PC    = -12;
  static final int T_VECTOR       = -13;
  static final int T_INTEGER      = -14;
  static final int T_FLOAT        = -15;
  public Object getDynamicValue(String name, DynEnv dynEnv) {
    int id = dynamicIdOf(name);
    if(id < 0) return dynEnv.wrapMethod(this, name);
    if(id > 0) return getDynamicValueById(id,dynEnv);
    return super.getDynamicValue(name, dynEnv);
  }
  public int setDynamicValue(String name, Object value, DynEnv dynEnv) {
    int id = dynamicIdOf(name);
    if(id < 0) return 2; // read-only
    if(id > 0) return applyDynamicSet(id,value,dynEnv);
    return super.setDynamicValue(name, value, dynEnv);
  }
  private Object getDynamicValueById(int id,DynEnv dynEnv) {
    if(id == 1) return getCssText();
    if(id == 2) return dynEnv.wrapInt(getCssValueType());
    return null;
  }
  private int applyDynamicSet(int id,Object value,DynEnv dynEnv) {
    if(id == 1) setCssText(dynEnv.toStr(value));
    // Only cssText is writable and reports 1; cssValueType reports 2, the same result used for
    // read-only method names.
    return (id == 1 ? 1 : 2);
  }
  /**
   * Returns 1 for cssText, 2 for cssValueType and 0 for any other name, matching by length first
   * and then confirming with an identity or equals check.
   */
  private static int dynamicIdOf(String name) {
    String found = null;
    int id = 0;
    switch(name.length()) {
      case 7: found = "cssText";      id = 1; break;
      case 12: found = "cssValueType";id = 2; break;
    }
    if(found != null && (found == name || found.equals(name))) return id;
    return 0;
  }
}
