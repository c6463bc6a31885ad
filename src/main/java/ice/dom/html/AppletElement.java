/*
 * Exposes an applet element's attributes as string properties, both through typed getters and
 * setters and through name-based dynamic access. Each typed accessor reads or writes one attribute
 * by its numeric id with the inherited getAttribute and setAttribute. For dynamic access, indexOf
 * maps an exact, case-sensitive property name to a small field index. getFieldValue and
 * setFieldValue then switch on that index to call the typed accessor, and names with no match are
 * handed to the superclass.
 */
package ice.dom.html;

import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DDocument;
import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLAppletElement;

public class AppletElement extends DAppletElement implements
	  HTMLAppletElement
{
  public AppletElement(DDocument doc, int nd) {
    super(doc, nd);
  }

  /**
   * Each getter and setter pair below passes the same fixed attribute id, so a value written
   * through a setter is the one its getter reads back.
   */
  public String getAlign() {return getAttribute(6);}
  public void   setAlign(String value) {setAttribute(6, value);}

  public String getAlt() {return getAttribute(8);}
  public void   setAlt(String value) {setAttribute(8, value);}

  public String getArchive() {return getAttribute(9);}
  public void   setArchive(String value) {setAttribute(9, value);}

  public String getCode() {return getAttribute(24);}
  public void   setCode(String value) {setAttribute(24, value);}

  public String getCodeBase() {return getAttribute(25);}
  public void   setCodeBase(String value) {setAttribute(25, value);}

  public String getHeight() {return getAttribute(45);}
  public void   setHeight(String value) {setAttribute(45, value);}

  public String getHspace() {return getAttribute(48);}
  public void   setHspace(String value) {setAttribute(48, value);}

  public String getName() {return getAttribute(63);}
  public void   setName(String value) {setAttribute(63, value);}

  public String getObject() {return getAttribute(68);}
  public void   setObject(String value) {setAttribute(68, value);}

  public String getVspace() {return getAttribute(118);}
  public void   setVspace(String value) {setAttribute(118, value);}

  public String getWidth() {return getAttribute(119);}
  public void   setWidth(String value) {setAttribute(119, value);}

//----- dynamic value handling

  public Object getDynamicValue(String name, DynEnv env) {
    // indexOf returns a field index from 1 to 11 on an exact name match and 0 otherwise; a 0 falls
    // through to the superclass, so inherited properties still resolve.
    int fi = indexOf(name);
    if (fi < 0)    return env.wrapMethod(this, name);
    if (fi > 0)    return getFieldValue(fi, env);
    else           return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object val, DynEnv env) {
    int fi = indexOf(name);
    if (fi < 0)    return 2;
    // setFieldValue converts the incoming value with env.toStr, so every property here is stored
    // as text.
    if (fi > 0)    return setFieldValue(fi, val, env);
    else           return super.setDynamicValue(name, val, env);
  }

  private Object getFieldValue(int i, DynEnv env) {
    switch (i)
    {
      case alignI:    return this.getAlign();
      case altI:      return this.getAlt();
      case archiveI:  return this.getArchive();
      case codeI:     return this.getCode();
      case codeBaseI: return this.getCodeBase();
      case heightI:   return this.getHeight();
      case hspaceI:   return this.getHspace();
      case nameI:     return this.getName();
      case objectI:   return this.getObject();
      case vspaceI:   return this.getVspace();
      case widthI:    return this.getWidth();
      default:        return null;
    }
  }

  // returns 1 when the field was set, 2 otherwise
  private int setFieldValue(int i, Object val, DynEnv env) {
    switch (i)
    {
      case alignI:    this.setAlign(env.toStr(val)); return 1;
      case altI:      this.setAlt(env.toStr(val)); return 1;
      case archiveI:  this.setArchive(env.toStr(val)); return 1;
      case codeI:     this.setCode(env.toStr(val)); return 1;
      case codeBaseI: this.setCodeBase(env.toStr(val)); return 1;
      case heightI:   this.setHeight(env.toStr(val)); return 1;
      case hspaceI:   this.setHspace(env.toStr(val)); return 1;
      case nameI:     this.setName(env.toStr(val)); return 1;
      case objectI:   this.setObject(env.toStr(val)); return 1;
      case vspaceI:   this.setVspace(env.toStr(val)); return 1;
      case widthI:    this.setWidth(env.toStr(val)); return 1;
      default:        return 2;
    }
  }

  /**
   * Field indices start at 1 because indexOf uses 0 to mean no match; each index must stay unique
   * and match a case in both switches.
   */
  private static final int alignI    = 1, altI      = 2, archiveI  = 3,
		   codeI     = 4, codeBaseI = 5, heightI   = 6,
		   hspaceI   = 7, nameI     = 8, objectI   = 9,
		   vspaceI   = 10, widthI    = 11;

  private static int indexOf(String name) {
    String ref = null;
    int index = 0;
    // Switching on length and then on one or two characters narrows the name to a single candidate
    // before any full compare; e.g. "height" has length 6, first char 'h' and last char 't', so
    // ref becomes "height".
    switch (name.length())
    {
      case 3: ref = "alt";     index = altI;      break;
      case 4: char c2 = name.charAt(0);
	      if (c2 == 'c')    {ref = "code"; index = codeI;}
	      else if (c2 == 'n'){ref = "name"; index = nameI;}
	      break;
      case 5: char c1 = name.charAt(0);
	      if (c1 == 'a')    {ref = "align"; index = alignI;}
	      else if (c1 == 'w'){ref = "width"; index = widthI;}
	      break;
      case 6: char c = name.charAt(0);
		if (c == 'h') {
		  // The last character separates the two six-letter names that start with 'h': "hspace"
		  // ends in 'e' and "height" in 't'.
		  char c3 = name.charAt(5);
		  if (c3 == 'e') {ref = "hspace"; index = hspaceI;}
		  else if (c3 == 't') {ref = "height"; index = heightI;}
		} else if (c == 'o') {ref = "object"; index = objectI;}
		else if (c == 'v') {ref = "vspace"; index = vspaceI;}
	      break;
      case 7: ref = "archive"; index = archiveI; break;
      case 8: ref = "codeBase"; index = codeBaseI; break;
    }
    // The identity test is a shortcut for when the caller passes the same String instance, and
    // equals confirms the match. A name that only shares the length and the letters checked, such
    // as "codebase" in lower case, returns 0.
    if (ref != null && (ref == name || ref.equals(name))) return index;
    return 0;
  }
}
