package ice.pilots.html4;

import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an element, seen through its Names id. Its value is read from and
 * written to the element.
 */
public class DAttr extends DNode implements org.w3c.dom.Attr {
    final DElement owner;
    /** the Names id of the attribute */
    final int nameId;

    DAttr(DElement owner, int nameId) {
        super(owner.doc, 0);
        this.owner = owner;
        this.nameId = nameId;
    }

    public String getName() {
        return doc.names.getAttrName(nameId);
    }

    public String getValue() {
        return owner.getAttribute(nameId);
    }

    public void setValue(String value) {
        owner.setAttribute(nameId, value);
    }

    public boolean getSpecified() {
        return true;
    }

    public Element getOwnerElement() {
        return owner;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public boolean isId() {
        return nameId == 50;
    }

    public String getNodeName() {
        return getName();
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    public String getNodeValue() {
        return getValue();
    }

    public void setNodeValue(String value) {
        setValue(value);
    }
}
