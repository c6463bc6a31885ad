/*
 * Exposes a list item's type as a string and its value as an integer. Typed accessors are keyed by
 * numeric attribute id, and dynamic name lookup hands unmatched names to the superclass.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLLIElement;

public class LIElement extends DElement
			implements HTMLLIElement
{
  public LIElement(DDocument doc, int nd) {super(doc, nd);}

  public String getType() {return getAttribute(111);}
  public void   setType(String val) {setAttribute(111, val);}

  public int getValue() {
    // The value is parsed as an integer by DefaultHTMLElement.parseAttribute, passing 1 in the
    // slot where PreElement passes its default, with a range of 1 to Integer.MAX_VALUE.
    return DefaultHTMLElement.parseAttribute(this, 114, 1, 1, Integer.MAX_VALUE);
  }
  public void setValue(int value) {
    // The value is stored as decimal text, the form that getValue parses back.
    setAttribute(114, Integer.toString(value));
  }

//----- dynamic value handling

  public Object getDynamicValue(String name, DynEnv env) {
    int fi = indexOf(name);
    if (fi < 0)    return env.wrapMethod(this, name);
    if (fi > 0)    return getFieldValue(fi, env);
    else           return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object val, DynEnv env) {
    int fi = indexOf(name);
    if (fi < 0)    return 2;
    if (fi > 0)    return setFieldValue(fi, val, env);
    else           return super.setDynamicValue(name, val, env);
  }

  /**
   * The integer value is wrapped with env.wrapInt for the dynamic side, while type is returned as
   * a plain string.
   */
  private Object getFieldValue(int i, DynEnv env) {
    if (i == typeI)         return this.getType();
    else if (i == valueI)   return env.wrapInt(this.getValue());
    else                    return null;
  }

  // returns 1 when the field was set, 2 otherwise
  private int setFieldValue(int i, Object val, DynEnv env) {
    if (i == typeI)       {this.setType(env.toStr(val));  return 1;}
    else if (i == valueI) {this.setValue(env.toInt(val)); return 1;}
    else                  return 2;
  }

  private static final int typeI    = 1,
	           valueI   = 2;

  private static int indexOf(String name)
  {
      String ref = null;
      int index = 0;
      int len = name.length();
      // Length alone picks the candidate, since the two names differ in length; equals then
      // rejects any other four- or five-letter name.
      if (len == 4)      {ref = "type";  index = typeI;}
      else if (len == 5) {ref = "value"; index = valueI;}
      if (ref != null && (ref == name || ref.equals(name))) return index;
      return 0;
  }
}
