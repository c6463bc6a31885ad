package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.Viewport;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLElement;

/**
 * An element. Attributes are kept by their Names id; a value is a String, or the
 * object a script set as an event handler. Changes made with notification call
 * {@link #onDAttrValueChange} and send the event 28 (DOMAttrModified).
 */
public class DElement extends DNode implements HTMLElement, ElementCSSInlineStyle {
    /** the prefixed name of an element in a namespace, as written */
    String qname;
    /** the layout box of the element */
    CSSBox box;
    /** true for an element the parser made without a tag, such as an implied BODY */
    boolean synthetic;
    private int[] attrIds;
    private Object[] attrValues;
    private int attrCount;
    private DStyleDeclaration style;

    protected DElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /**
     * Takes the attributes of a start tag; unknown names (negative ids) are dropped.
     */
    void setAttributes(int[] ids, String[] values, int length) {
        for (int i = 0; i < length; i++) {
            if (ids[i] >= 0) {
                setDAttr(ids[i], values[i], false);
            }
        }
        if (getAttribute(105) != null) {
            parseStyle();
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < attrCount; i++) {
            if (attrIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public String getAttribute(int id) {
        Object v = getDAttr(id);
        return v != null ? v.toString() : null;
    }

    /** Returns the value as stored: a String or a script's handler. */
    Object getDAttr(int id) {
        int i = indexOf(id);
        return i >= 0 ? attrValues[i] : null;
    }

    /** Sets an attribute and notifies; null removes it. */
    public void setAttribute(int id, String value) {
        setDAttr(id, value, true);
    }

    void setDAttr(int id, Object value, boolean notify) {
        if (value == null) {
            removeDAttr(id, notify);
            return;
        }
        int i = indexOf(id);
        Object old = null;
        if (i >= 0) {
            old = attrValues[i];
        } else {
            if (attrIds == null || attrCount == attrIds.length) {
                int[] ids = new int[attrCount + 4];
                Object[] values = new Object[attrCount + 4];
                if (attrCount != 0) {
                    System.arraycopy(attrIds, 0, ids, 0, attrCount);
                    System.arraycopy(attrValues, 0, values, 0, attrCount);
                }
                attrIds = ids;
                attrValues = values;
            }
            i = attrCount++;
            attrIds[i] = id;
        }
        attrValues[i] = value;
        if (notify) {
            changed(id, old, value, old == null ? MutationEvent.ADDITION : MutationEvent.MODIFICATION);
        }
    }

    void removeDAttr(int id, boolean notify) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        Object old = attrValues[i];
        attrCount--;
        System.arraycopy(attrIds, i + 1, attrIds, i, attrCount - i);
        System.arraycopy(attrValues, i + 1, attrValues, i, attrCount - i);
        if (notify) {
            changed(id, old, null, MutationEvent.REMOVAL);
        }
    }

    /** Takes the attributes of <code>e</code> that this element has not, without notice. */
    void addMissingAttributes(DElement e) {
        for (int i = 0; i < e.attrCount; i++) {
            if (indexOf(e.attrIds[i]) < 0) {
                setDAttr(e.attrIds[i], e.attrValues[i], false);
            }
        }
    }

    void changed(int id, Object old, Object value, int change) {
        DAttr attr = new DAttr(this, id);
        onDAttrValueChange(attr);
        DMutationEvent e = (DMutationEvent) doc.createDOMEvent(28, this);
        e.setMutationData(attr, old == null ? null : old.toString(),
                          value == null ? null : value.toString(), attr.getName(), (short) change);
        doc.processEvent(e);
    }

    /**
     * Called when an attribute changed with notification; the inline style follows
     * the <code>style</code> attribute.
     */
    protected void onDAttrValueChange(DAttr attr) {
        if (attr.nameId == 105) {
            parseStyle();
        }
    }

    private void parseStyle() {
        String text = getAttribute(105);
        DStyleDeclaration s = (DStyleDeclaration) getStyle();
        CSSDecl decls = null;
        if (text != null) {
            CSSInlineBuilder builder = new CSSInlineBuilder(doc.getDom().getStormData());
            CSSLex lex = new CSSLex();
            lex.setLexCallback(builder);
            lex.parseInlineDeclaration(text);
            decls = builder.getDeclarations();
        }
        s.setFirstDecl(decls);
    }

    /**
     * Returns the declarations of the <code>style</code> attribute.
     */
    public CSSStyleDeclaration getStyle() {
        if (style == null) {
            style = new DStyleDeclaration(doc.getDom(), null, this);
        }
        return style;
    }

    private int attrId(String name) {
        return doc.names.getAttrId(tagId < Names.FIRST_FREE ? 3 : doc.defaultNamespace, name);
    }

    /** Returns the value of a named attribute, or null when it is not set. */
    public String getAttribute(String name) {
        return getAttribute(attrId(name));
    }

    /** Returns the attribute as a number, or -1 when it is not set or no number. */
    public int getAttributeAsInt(String name) {
        String v = getAttribute(name);
        return v != null ? CSSUtil.parseInt(v, -1) : -1;
    }

    /** Returns the attributes by their lower case names. */
    public Hashtable getAttributesAsHashtable() {
        Hashtable h = new Hashtable();
        for (int i = 0; i < attrCount; i++) {
            h.put(doc.names.getAttrName(attrIds[i]).toLowerCase(), attrValues[i].toString());
        }
        return h;
    }

    public DNode getDParent() {
        return parent;
    }

    public ThePilot getPilot() {
        return doc.pilot;
    }

    public boolean getSynthetic() {
        return synthetic;
    }

    /** Links and areas with an <code>href</code> and enabled controls take the focus. */
    public boolean isFocusable() {
        switch (tagId) {
            case 1:
            case 6:
                return getAttribute(46) != null;
            case 15:
            case 47:
            case 71:
            case 82:
                return getAttribute(38) == null;
        }
        return false;
    }

    /** INPUT, SELECT and TEXTAREA are shown by form controls. */
    public boolean isFormControl() {
        return tagId == 47 || tagId == 71 || tagId == 82;
    }

    /** Elements whose content is drawn by an object painter rather than boxes. */
    public boolean isReplacedElement() {
        switch (tagId) {
            case 5:
            case 45:
            case 46:
            case 60:
            case 93:
                return true;
        }
        return isFormControl();
    }

    /** Records the element whose content the viewport shows. */
    public void setAsEmbeddedViewHolder(EmbeddedObject view) {
        view.owner = this;
    }

    public static DElement getEmbeddedViewHolder(Viewport view) {
        return view instanceof EmbeddedObject ? ((EmbeddedObject) view).owner : null;
    }

    // ---- org.w3c.dom.Node

    public String getNodeName() {
        return getTagName();
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public NamedNodeMap getAttributes() {
        Vector v = new Vector();
        for (int i = 0; i < attrCount; i++) {
            v.addElement(new DAttr(this, attrIds[i]));
        }
        return new DNodeList(v);
    }

    public boolean hasAttributes() {
        return attrCount != 0;
    }

    // ---- org.w3c.dom.Element

    public String getTagName() {
        return qname != null ? qname : doc.names.getTagName(tagId);
    }

    public void setAttribute(String name, String value) {
        int id = attrId(name);
        if (id >= 0) {
            setAttribute(id, value);
        }
    }

    public void removeAttribute(String name) {
        removeDAttr(attrId(name), true);
    }

    public Attr getAttributeNode(String name) {
        int id = attrId(name);
        return indexOf(id) >= 0 ? new DAttr(this, id) : null;
    }

    public Attr setAttributeNode(Attr attr) {
        setAttribute(attr.getName(), attr.getValue());
        return null;
    }

    public Attr removeAttributeNode(Attr attr) {
        removeAttribute(attr.getName());
        return attr;
    }

    public NodeList getElementsByTagName(String name) {
        Vector v = new Vector();
        collect(v, name.equals("*") ? -1 : doc.tagId(name), 0, null);
        return new DNodeList(v);
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        return getAttribute(localName);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        setAttribute(qualifiedName, value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
        removeAttribute(localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return getAttributeNode(localName);
    }

    public Attr setAttributeNodeNS(Attr attr) {
        return setAttributeNode(attr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return getElementsByTagName(localName);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return hasAttribute(localName);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) {
        throw unsupported();
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        throw unsupported();
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        throw unsupported();
    }

    // ---- org.w3c.dom.html.HTMLElement

    public String getId() {
        return getAttribute(50);
    }

    public void setId(String id) {
        setAttribute(50, id);
    }

    public String getTitle() {
        return getAttribute(110);
    }

    public void setTitle(String title) {
        setAttribute(110, title);
    }

    public String getLang() {
        return getAttribute(53);
    }

    public void setLang(String lang) {
        setAttribute(53, lang);
    }

    public String getDir() {
        return getAttribute(37);
    }

    public void setDir(String dir) {
        setAttribute(37, dir);
    }

    public String getClassName() {
        return getAttribute(21);
    }

    public void setClassName(String className) {
        setAttribute(21, className);
    }

    // ---- scripts

    /**
     * Returns the id of the attribute of an HTML element that a script names (className for
     * class), or -1; handler attributes (onclick ...) are the element's slots instead.
     */
    private int scriptAttrId(String name) {
        if (tagId >= Names.FIRST_FREE || name.regionMatches(true, 0, "on", 0, 2)) {
            return -1;
        }
        return name.equals("className") ? 21 : doc.names.getAttrId(3, name);
    }

    // the id of the handler attribute name, or -1
    private int handlerId(String name) {
        return tagId < Names.FIRST_FREE && name.regionMatches(true, 0, "on", 0, 2)
            ? doc.names.getAttrId(3, name) : -1;
    }

    // the value of the element member name, an unset attribute giving "", or NO_MEMBER
    private Object member(String name, DynEnv env) {
        switch (name) {
            case "tagName":
                return getTagName();
            case "style":
                return getStyle();
            case "getAttribute":
            case "setAttribute":
            case "removeAttribute":
            case "getElementsByTagName":
                return env.wrapMethod(this, name);
        }
        int id = scriptAttrId(name);
        if (id < 0) {
            return NO_MEMBER;
        }
        String value = getAttribute(id);
        return value != null ? value : "";
    }

    public Object getDynamicValue(String name, DynEnv env) {
        Object value = member(name, env);
        return value != NO_MEMBER ? value : super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = scriptAttrId(name);
        if (id >= 0 && id != 105) {
            setAttribute(id, env.toStr(value));
            return 1;
        }
        return member(name, env) != NO_MEMBER ? 2 : super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (name) {
            case "getAttribute":
                return getAttribute(env.toStr(args, 0));
            case "setAttribute":
                setAttribute(env.toStr(args, 0), env.toStr(args, 1));
                return env.wrapVoid();
            case "removeAttribute":
                removeAttribute(env.toStr(args, 0));
                return env.wrapVoid();
            case "getElementsByTagName":
                return getElementsByTagName(env.toStr(args, 0));
        }
        return super.execDynamicMethod(name, args, env);
    }

    /** A handler attribute is the slot of its name: its code, or what a script set. */
    public Object getSlot(String name, DynEnv env) {
        int id = handlerId(name);
        return id >= 0 ? getDAttr(id) : super.getSlot(name, env);
    }

    public void setSlot(String name, Object value, DynEnv env) {
        int id = handlerId(name);
        if (id >= 0) {
            setDAttr(id, value, false);
        } else {
            super.setSlot(name, value, env);
        }
    }
}
