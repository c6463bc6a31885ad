/*
 * Exposes a preformatted block's width as an integer property. A typed accessor reads it by
 * numeric attribute id, and in dynamic lookup "width" is the only name handled here, with all
 * other names going to the superclass.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLPreElement;

public class PreElement extends DElement
			implements HTMLPreElement
{
  public PreElement(DDocument doc, int nd) {super(doc, nd);}

  public int getWidth() {
    // Parsing accepts widths from 0 up to Integer.MAX_VALUE.
    return DefaultHTMLElement.parseAttribute(this, 119, -1, 0, Integer.MAX_VALUE);
    // -1 is an invalid width, used as the default value
  }
  public void setWidth(int value) {
    // Written as decimal text, the form that getWidth parses.
    setAttribute(119, Integer.toString(value));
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

  private Object getFieldValue(int i, DynEnv env) {
    if (i == widthI)    return env.wrapInt(this.getWidth());
    else                return null;
  }

  // returns 1 when the field was set, 2 otherwise
  private int setFieldValue(int i, Object val, DynEnv env) {
    // The incoming value is converted with env.toInt before it is stored as text.
    if (i == widthI)    {this.setWidth(env.toInt(val)); return 1;}
    else                return 2;
  }

  private static final int widthI    = 1;

  private static int indexOf(String name)
  {
      String ref = null;
      int index = 0;
      int len = name.length();
      // Any five-letter name becomes a candidate and equals filters it, so "Width" yields 0.
      if (len == 5)      {ref = "width";  index = widthI;}
      if (ref != null && (ref == name || ref.equals(name))) return index;
      return 0;
  }
}
