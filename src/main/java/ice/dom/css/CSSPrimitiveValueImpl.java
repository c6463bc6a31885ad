/*
 * Represents one typed CSS value (number, length, angle, string, URI, identifier or color) tied to
 * a single property of a style declaration, readable and changeable from Java and from script. The
 * factory methods build instances from the declaration's internal representation codes, mapping
 * each code to a DOM primitive type. The setters store the new value and at once write it back to
 * the declaration through the reverse mapping in UNIT_TYPE_CODES. dynamicMethodId gives negative
 * ids to seven accessor names, so script lookups, assignments and calls on those names are
 * answered here. Every other name passes on to CSSValueImpl.
 */
package ice.dom.css;

import ice.storm.DynEnv;

import java.awt.Color;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

public class CSSPrimitiveValueImpl extends CSSValueImpl
  implements CSSPrimitiveValue {
  public short getPrimitiveType() {return primitiveType;}
  public void setFloatValue(short type, float value) {
    primitiveType = type;
    this.value = new Float(value);
    // The write-back follows the store at once, keeping the declaration and this object in step;
    // the code sent is derived from the new type, so a type above CSS_RGBCOLOR is sent as 0.
    styleDecl.updateCorrespondingCSSDecl(property,this.value,unitTypeCode(primitiveType));
  }
  public float getFloatValue(short unitType) {
    // Asking in the stored unit returns the number directly, or 0 when the stored object is a
    // string or a color rather than a Float.
    if(unitType == primitiveType)
      return (value instanceof Float ? ((Float)value).floatValue() : 0);
    return convertFloat(primitiveType,unitType);
  }
  public void setStringValue(short type, String stringValue) {
    primitiveType = type;
    value = stringValue;
    styleDecl.updateCorrespondingCSSDecl(property,value,unitTypeCode(primitiveType));
  }
  public String getStringValue() {
    return value instanceof String ? (String)value : null;
  }
  public Counter getCounterValue() {return null;}
  public Rect getRectValue() {return null;}
  public RGBColor getRGBColorValue() {
    return value instanceof RGBColor
      ? (RGBColor)value : null;
  }
  private int unitTypeCode(short type) {
    // UNIT_TYPE_CODES is indexed by the DOM type constant, from CSS_UNKNOWN first to CSS_RGBCOLOR
    // last, so this guard keeps larger type numbers out of the table.
    return (type > CSSPrimitiveValue.CSS_RGBCOLOR
      ? 0 : UNIT_TYPE_CODES[type]);
  }
  /**
   * Only conversions among degrees, radians and grads change the number; every other pair of units
   * returns the stored value unchanged, and a non-numeric value gives 0. Example: 90 degrees to
   * radians is PI*90/180, about 1.5708, and 90 degrees to grads is 100*90/90 = 100.
   */
  private float convertFloat(short srcType,short dstType) {
    if(!(value instanceof Float)) return 0;
    float factor = (float) Math.PI;
    float source = ((Float)value).floatValue(), target = source;
    switch(srcType) {
      case CSSPrimitiveValue.CSS_DEG:
        switch(dstType) {
          case CSSPrimitiveValue.CSS_RAD:  target = factor * source / 180;        break;
          case CSSPrimitiveValue.CSS_GRAD: target = 100 * source / 90;            break;
        } break;
      case CSSPrimitiveValue.CSS_RAD:
        switch(dstType) {
          case CSSPrimitiveValue.CSS_DEG:  target = 180 * source / factor;        break;
          case CSSPrimitiveValue.CSS_GRAD: target = 200 * source / factor;        break;
        } break;
      case CSSPrimitiveValue.CSS_GRAD:
        switch(dstType) {
          case CSSPrimitiveValue.CSS_DEG:  target = 90 * source / 100;            break;
          case CSSPrimitiveValue.CSS_RAD:  target = factor * source / 200;        break;
        } break;
    }
    return target;
  }
  static CSSValueImpl createIdent(CSSStyleDeclarationImpl decl,String property,String value) {
    CSSPrimitiveValueImpl val = new CSSPrimitiveValueImpl(decl,property);
    val.value = value;
    val.primitiveType = CSSPrimitiveValue.CSS_IDENT;
    val.valueType = CSS_PRIMITIVE_VALUE;
    return val;
  }
  static CSSValueImpl createCSSPrimitiveValue(CSSStyleDeclarationImpl decl,
    String property,int rep,Object value) {
    if(value == null) return null;
    CSSPrimitiveValueImpl val = new CSSPrimitiveValueImpl(decl,property);
    val.valueType = CSS_PRIMITIVE_VALUE;
    // Color values arrive as java.awt.Color and are wrapped so that getRGBColorValue can return
    // them as an RGBColor.
    if(rep == T_COLOR) {
      val.value = new RGBColorImpl((Color)value);
      val.primitiveType = CSSPrimitiveValue.CSS_RGBCOLOR;
    } else {
      val.value = value;
      switch(rep) {
        case T_STRING:       val.primitiveType = CSSPrimitiveValue.CSS_STRING;     break;
        case T_URL:          val.primitiveType = CSSPrimitiveValue.CSS_URI;        break;
        case T_PERCENTAGE:   val.primitiveType = CSSPrimitiveValue.CSS_PERCENTAGE; break;
        case T_LENGTH_EM:    val.primitiveType = CSSPrimitiveValue.CSS_EMS;        break;
        case T_LENGTH_EX:    val.primitiveType = CSSPrimitiveValue.CSS_EXS;        break;
        case T_LENGTH_PX:    val.primitiveType = CSSPrimitiveValue.CSS_PX;         break;
        case T_LENGTH_IN:    val.primitiveType = CSSPrimitiveValue.CSS_IN;         break;
        case T_LENGTH_CM:    val.primitiveType = CSSPrimitiveValue.CSS_CM;         break;
        case T_LENGTH_MM:    val.primitiveType = CSSPrimitiveValue.CSS_MM;         break;
        case T_LENGTH_PT:    val.primitiveType = CSSPrimitiveValue.CSS_PT;         break;
        case T_LENGTH_PC:    val.primitiveType = CSSPrimitiveValue.CSS_PC;         break;
        case T_INTEGER:      val.primitiveType = CSSPrimitiveValue.CSS_NUMBER;     break;
        // Codes without their own case, such as T_FLOAT, are typed from the Java value: a String
        // becomes CSS_STRING, a Float becomes CSS_DIMENSION, and anything else becomes
        // CSS_UNKNOWN.
        default:val.primitiveType = value instanceof String
                  ? CSSPrimitiveValue.CSS_STRING
                  : (value instanceof Float
                      ? CSSPrimitiveValue.CSS_DIMENSION
                      : CSSPrimitiveValue.CSS_UNKNOWN);
      }
    } return val;
  }
  CSSPrimitiveValueImpl(CSSStyleDeclarationImpl decl,String property) {
    super(decl,property);
  }
  short primitiveType;
  Object value = null;
  /**
   * Reverses the mapping in createCSSPrimitiveValue, listed in DOM type order, and gives the code
   * passed back to the declaration. Types with no code, such as identifiers, map to 0, and the
   * angle, time, frequency and dimension types all share T_FLOAT.
   */
  private static final int UNIT_TYPE_CODES[] = {
    /* CSS_UNKNOWN    */     0,
    /* CSS_NUMBER     */     T_INTEGER,
    /* CSS_PERCENTAGE */     T_PERCENTAGE,
    /* CSS_EMS        */     T_LENGTH_EM,
    /* CSS_EXS        */     T_LENGTH_EX,
    /* CSS_PX         */     T_LENGTH_PX,
    /* CSS_CM         */     T_LENGTH_CM,
    /* CSS_MM         */     T_LENGTH_MM,
    /* CSS_IN         */     T_LENGTH_IN,
    /* CSS_PT         */     T_LENGTH_PT,
    /* CSS_PC         */     T_LENGTH_PC,
    /* CSS_DEG        */     T_FLOAT,
    /* CSS_RAD        */     T_FLOAT,
    /* CSS_GRAD       */     T_FLOAT,
    /* CSS_MS         */     T_FLOAT,
    /* CSS_S          */     T_FLOAT,
    /* CSS_HZ         */     T_FLOAT,
    /* CSS_KHZ        */     T_FLOAT,
    /* CSS_DIMENSION  */     T_FLOAT,
    /* CSS_STRING     */     T_STRING,
    /* CSS_URI        */     T_URL,
    /* CSS_IDENT      */     0,
    /* CSS_ATTR       */     0,
    /* CSS_COUNTER    */     0,
    /* CSS_RECT       */     0,
    /* CSS_RGBCOLOR   */     T_COLOR};
  public Object getDynamicValue(String name, DynEnv dynEnv) {
    // A negative id marks a known accessor name, which script receives as a wrapped callable
    // method rather than as a property value.
    if (dynamicMethodId(name) < 0) {
      return dynEnv.wrapMethod(this, name);
    }
    return super.getDynamicValue(name, dynEnv);
  }
  public int setDynamicValue(String name, Object value, DynEnv dynEnv) {
    if (dynamicMethodId(name) < 0) {
      return 2; // methods are read-only
    }
    return super.setDynamicValue(name, value, dynEnv);
  }
  public Object execDynamicMethod(String name,Object args[],DynEnv dynEnv) {
    int methodId = dynamicMethodId(name);
    if(methodId < 0) return callDynamicMethod(methodId, args, dynEnv);
    return super.execDynamicMethod(name, args, dynEnv);
  }
  private Object callDynamicMethod(int methodId,Object args[],DynEnv dynEnv) {
    switch(methodId) {
      case  -1: return getCounterValue();
      // The unit argument is converted to short, and the float result is wrapped as a script
      // double; the setter cases fall through to the void result below.
      case  -2: return dynEnv.wrapDouble(getFloatValue(dynEnv.toShort(args, 0)));
      case  -3: return getRectValue();
      case  -4: return getRGBColorValue();
      case  -5: return getStringValue();
      case  -6: setFloatValue((short)dynEnv.toInt(args, 0),(float)dynEnv.toDouble(args, 1)); break;
      case  -7: setStringValue((short)dynEnv.toInt(args, 0),dynEnv.toStr(args, 1)); break;
    } return dynEnv.wrapVoid();
  }
  /**
   * Narrows the name by its length and first letter to at most one candidate, then confirms it
   * with an identity or equals check, so a different name of the same length yields 0. Example:
   * "setFloatValue" has length 13 and starts with 's', giving -6.
   */
  private static int dynamicMethodId(String name) {
    String found = null;
    int id = 0;
    switch(name.length()) {
      case 12: found = "getRectValue";  id = -3; break;
      case 13: switch(name.charAt(0)) {
        case 'g': found = "getFloatValue";   id = -2; break;
        case 's': found = "setFloatValue";   id = -6; break;
      } break;
      case 14: switch(name.charAt(0)) {
        case 'g': found = "getStringValue";  id = -5; break;
        case 's': found = "setStringValue";  id = -7; break;
      } break;
      case 15: found = "getCounterValue";    id = -1; break;
      case 16: found = "getRGBColorValue";   id = -4; break;
    }
    if(found != null && (found == name || found.equals(name))) return id;
    return 0;
  }
}
