/*
 * Exposes a frameset element's cols and rows attributes as string properties. Typed accessors read
 * and write them by numeric attribute id, and dynamic lookup maps "cols" and "rows" to field
 * indices and hands any other name to the superclass.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLFrameSetElement;

public class FrameSetElement extends DElement
							 implements HTMLFrameSetElement {
    public FrameSetElement(DDocument document, int nd) {
        super(document, nd);
    }

    public String getCols() {
        return getAttribute(28);
    }

    public void setCols(String value) {
        setAttribute(28, value);
    }

    public String getRows() {
        return getAttribute(92);
    }

    public void setRows(String value) {
        setAttribute(92, value);
    }

    //----- dynamic value handling

    public Object getDynamicValue(String name, DynEnv env) {
        // A 0 from indexOf means the name is not one of this class's properties, so the superclass
        // resolves it.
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
        if (i == colsI)         return this.getCols();
        else if (i == rowsI)    return this.getRows();
        else                    return null;
    }

    // returns 1 when the field was set, 2 otherwise
    private int setFieldValue(int i, Object val, DynEnv env) {
        // Incoming values are converted with env.toStr before they are stored.
        if (i == colsI)      {this.setCols(env.toStr(val)); return 1;}
        else if (i == rowsI) {this.setRows(env.toStr(val)); return 1;}
        else                 return 2;
    }

    private static final int colsI    = 1,
              rowsI   = 2;

    private static int indexOf(String name) {
        String ref = null;
        int index = 0;
        // Both names have four letters and differ in the first, so one character picks the
        // candidate; e.g. "rows" gives ref "rows" and index 2, while "rawr" fails the equals check
        // and yields 0.
        if (name.length() == 4) {
            char c = name.charAt(0);
            if (c == 'c')      {ref = "cols"; index = colsI;}
            else if (c == 'r') {ref = "rows"; index = rowsI;}
        }
        if (ref != null && (ref == name || ref.equals(name))) return index;
        return 0;
    }
}
