/*
 * Exposes a table cell's attributes as HTML DOM properties and computes the cell's position within
 * its row. Span values are parsed as bounded integers, noWrap is read as the presence of its
 * attribute, and the rest are plain strings, each keyed by a numeric attribute id. Dynamic access
 * maps exact names to field indices with indexOf and wraps ints and booleans through the DynEnv.
 * Unmatched names pass to the superclass, and cellIndex can be read but not set.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableRowElement;

public class TableCellElement extends DefaultHTMLElement
			implements HTMLTableCellElement
{
  public TableCellElement(DDocument doc, int nd) {super(doc, nd);}

  public String getAbbr() {return getAttribute(1);}
  public void   setAbbr(String name) {setAttribute(1, name);}

  public String getAxis() {return getAttribute(10);}
  public void   setAxis(String name) {setAttribute(10, name);}

  public int getColSpan() {
    // Both spans use a lower bound of 1 and pass 1 in the slot where PreElement passes its
    // default.
    return DefaultHTMLElement.parseAttribute(this, 29, 1, 1, Integer.MAX_VALUE);
  }
  public void setColSpan(int name) {setAttribute(29, Integer.toString(name));}

  public int getRowSpan() {
    return DefaultHTMLElement.parseAttribute(this, 93, 1, 1, Integer.MAX_VALUE);
  }
  public void setRowSpan(int name) {setAttribute(93, Integer.toString(name));}

  public String getHeaders() {return getAttribute(44);}
  public void   setHeaders(String name) {setAttribute(44, name);}

  /**
   * True whenever getAttribute returns anything non-null.
   */
  public boolean getNoWrap() {return getAttribute(67) != null;}
  /**
   * setNoWrap(true) stores the text "noWrap", and setNoWrap(false) passes null for the attribute.
   */
  public void    setNoWrap(boolean name) {setAttribute(67, name ? "noWrap" : null);}

  public String getScope() {return getAttribute(96);}
  public void   setScope(String name) {setAttribute(96, name);}

  /**
   * Finds this cell by identity in the parent row's cells collection; e.g. the third cell gives 2.
   * It returns -1 when the parent is not a table row or when the cell is not in that collection.
   */
  public int getCellIndex() {
    Node row = getParentNode();
    if (row instanceof HTMLTableRowElement) {
      HTMLCollection siblings = ((HTMLTableRowElement)row).getCells();
      int len = siblings.getLength();
      for (int i=0; i<len; i++)
	if (siblings.item(i) == this) return i;
      return -1;
    } else return -1;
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
    switch (i)
    {
      case cellIndexI:  return env.wrapInt(this.getCellIndex());
      case abbrI:       return this.getAbbr();
      case axisI:       return this.getAxis();
      case headersI:    return this.getHeaders();
      case colSpanI:    return env.wrapInt(this.getColSpan());
      case rowSpanI:    return env.wrapInt(this.getRowSpan());
      case noWrapI:     return env.wrapBoolean(this.getNoWrap());
      case scopeI:      return this.getScope();
      default:          return null;
    }
  }

  // returns 1 when the field was set, 2 otherwise; cellIndex is read-only
  private int setFieldValue(int i, Object val, DynEnv env) {
    switch (i)
    {
      case abbrI:       this.setAbbr(env.toStr(val)); return 1;
      case axisI:       this.setAxis(env.toStr(val)); return 1;
      case colSpanI:    this.setColSpan(env.toInt(val)); return 1;
      case headersI:    this.setHeaders(env.toStr(val)); return 1;
      case noWrapI:     this.setNoWrap(env.toBoolean(val)); return 1;
      case rowSpanI:    this.setRowSpan(env.toInt(val)); return 1;
      case scopeI:      this.setScope(env.toStr(val)); return 1;
      case cellIndexI:  return 2;
      default:          return 2;
    }
  }

  /**
   * The indices are unique but not in declaration order; the switches match by name, so only
   * uniqueness and nonzero values matter.
   */
  private static final int cellIndexI = 3, abbrI      = 1, axisI      = 2,
		   headersI   = 5, colSpanI   = 4, rowSpanI   = 7,
		   noWrapI    = 6, scopeI     = 8;

  private static int indexOf(String name) {
    String ref = null;
    int index = 0;
    switch (name.length())
    {
      case 4:
	// The second letter separates "abbr" ('b') from "axis" ('x'), which share their length and
	// first letter.
	char c = name.charAt(1);
	if (c == 'b')      {ref = "abbr"; index = abbrI;}
	else if (c == 'x') {ref = "axis"; index = axisI;}
	break;
      case 5:
	ref = "scope"; index = scopeI;
	break;
      case 6:
	ref = "noWrap"; index = noWrapI;
	break;
      case 7:
	// The first letter separates the three seven-letter names; e.g. "rowSpan" selects index 7.
	char c1 = name.charAt(0);
	if (c1 == 'c') {ref = "colSpan"; index = colSpanI;}
	else if (c1 == 'h') {ref = "headers"; index = headersI;}
	else if (c1 == 'r') {ref = "rowSpan"; index = rowSpanI;}
	break;
      case 9:
	ref = "cellIndex"; index = cellIndexI;
	break;
    }
    if (ref != null && (ref == name || ref.equals(name))) return index;
    return 0;
  }
}
