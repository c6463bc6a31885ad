/*
 * Keeps a CSS declaration block as a singly linked list of CSSDecl nodes starting at firstDecl,
 * with declCount kept in step whenever nodes are linked or unlinked. Text is parsed into nodes
 * either as a whole block (CSSLex with a CSSInlineBuilder) or one property at a time
 * (CSSLookup.parseDeclaration). The nodes then replace the list, are appended to it, or are merged
 * into it by property id. Each addition, change or removal fires a mutation event on the owning
 * element, or through parentRule when there is no owner, so one of the two must be non-null on
 * those paths. Scripts reach the block through the dynamic get/set/exec methods, script_namedItem
 * and setSlot, which map names to signed indexes or property ids.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.MutationEvent;

public class DStyleDeclaration extends DynamicList implements CSSStyleDeclaration
{
    /**
     * Number of nodes reachable from firstDecl; getLength returns it directly, so every path that
     * links or unlinks a node adjusts it.
     */
    private int declCount = 0;
    /**
     * Head of the declaration list, null when the block is empty; setFirstDecl assigns it and
     * recounts declCount in one step.
     */
    CSSDecl firstDecl;
    private StormData data;
    private DCSSRule parentRule;
    /**
     * Element whose inline style this block is; when null, events and mutate go to parentRule
     * instead.
     */
    private DElement owner = null;

    protected DStyleDeclaration(DOM dom, DCSSRule rule, DElement element)
    {
        this.data = dom.getStormData();
        this.parentRule = rule;
        this.owner = element;
    }

    /**
     * Walks the list in order and writes each node as name, colon, value text and "; ", so the
     * result ends with a trailing space and an empty block gives "".
     */
    public String getCssText()
    {
        StringBuffer buf = new StringBuffer();
        for ( CSSDecl sp = firstDecl; sp != null; sp = sp.next )
        {
            buf.append(CSSLookup.getPropName(sp.id)).append(": ").append( sp.toString()).append("; ");
        }
        return buf.toString();
    }

    /**
     * The new text is fully parsed before anything is cleared. Old declarations are then dropped
     * without REMOVAL events, and each parsed node gets one ADDITION event from appendDecls.
     */
    public void setCssText( String value ) 
    {
        CSSInlineBuilder builder = new CSSInlineBuilder(data);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(builder);
        // The parsed declarations replace the existing ones.
        lex.parseInlineDeclaration(value);
        CSSDecl decl = builder.getDeclarations();
        // Zeroes declCount as well as the head, so appendDecls can count the parsed chain from
        // zero.
        setFirstDecl(null);
        if ( decl != null )
        {
            appendDecls(decl);
        }
    }

    /**
     * Gives null for an unknown name or an absent property, unlike removeProperty, which gives ""
     * in those cases.
     */
    public String getPropertyValue( String prop )
    {
        CSSDecl d = findDecl(prop);
        return (d == null) ? null : d.toString();
    }

	public CSSValue getPropertyCSSValue( String propertyName ) {
		return null;
	}

    /**
     * A negative id from CSSLookup means the name is unknown, and null is returned without walking
     * the list; otherwise the first node with that id is returned.
     */
    private CSSDecl findDecl(String name )
    {
        int id = CSSLookup.getPropNameId(name);
        if ( id < 0 ) return null;
        return findDeclById(id);
    }

    private CSSDecl findDeclById( int id )
    {
        CSSDecl sp = firstDecl;
        while ( sp != null )
        {
            if ( sp.id == id ) return sp;
            sp = sp.next;
        }
        return null;
    }

    /**
     * Gives a three-element array (value text, boxed type, raw value) for the named property, or
     * null when it is absent; updateCSSDecl writes the latter two back.
     */
    protected Object[] getCSSDeclFields( String propertyName )
    {
        CSSDecl declToEdit = findDecl(propertyName);
        if ( declToEdit != null )
        {
            return new Object[] { declToEdit.toString(), new Integer(declToEdit.type), declToEdit.value };
        }
        return null;
    }

    /**
     * Expects the property to be present; if findDecl returns null, the field write throws
     * NullPointerException. Edits the node in place, with no event and no change to declCount.
     */
    protected void updateCSSDecl( String propertyName, Object value, int type )
    {
        CSSDecl declToEdit = findDecl(propertyName);
        declToEdit.value = value;
        declToEdit.type = type;
    }

    /**
     * Returns the old value when a declaration was unlinked. Returns "" when the block is empty, the
     * name is unknown, or nothing matches. Only the first matching declaration is removed.
     */
    public String removeProperty( String propertyName )
    {
        if ( firstDecl == null ) return "";
        // The lookup overload used here takes a char buffer with offset and length.
        char[] buf = propertyName.toCharArray();
        int declId = CSSLookup.getPropNameId(buf, 0, buf.length);
        if ( declId < 0 )
        {
            return "";
        }

        CSSDecl declToEdit = firstDecl;
        // The head has no predecessor, so removing it advances firstDecl instead of relinking a
        // next pointer.
        if ( declToEdit.id == declId )
        {
            firstDecl = declToEdit.next;
            // Clears the removed node's link so it no longer holds the rest of the list.
            declToEdit.next = null;
            this.declCount--;
            dispatchDOMEvent(MutationEvent.REMOVAL,propertyName,null);
            return declToEdit.toString();
        }
        else
        {
            // Walks with the predecessor in hand, so its next can skip over the match.
            while ( declToEdit.next != null )
            {
                if ( declToEdit.next.id == declId )
                {
                    CSSDecl declToRemove = declToEdit.next;
                    declToEdit.next = declToRemove.next;
                    declToRemove.next = null;
                    this.declCount--;
                    dispatchDOMEvent(MutationEvent.REMOVAL,propertyName,null);
                    return declToRemove.toString();
                }
                declToEdit = declToEdit.next;
            }
        }

        return "";
    }

    public String getPropertyPriority( String propertyName ) 
    {
        return "";
    }

    public void setProperty( String propertyName, String value, String priority ) 
    {
        setPropertyImpl(propertyName,value,priority);
    }

    /**
     * Reports whether anything changed; setSlot falls back to its superclass on false. A null or
     * empty value removes the property and reports true even when nothing was there.
     */
    boolean setPropertyImpl( String propertyName, String value, String priority )
    {
        if ( (value == null) || (value.length() == 0) )
        {
            removeProperty(propertyName);
            return true;
        }

        int length = propertyName.length();
        // Name and value share one buffer, the name first and the value right after it. For
        // "width" and "10px" the buffer has 9 chars: name at offset 0 with length 5, value at
        // offset 5 with length 4.
        char[] buf = new char[length + value.length()];
        propertyName.getChars(0,length, buf, 0 );
        value.getChars(0, value.length(), buf, length);

        CSSDecl sp = CSSLookup.parseDeclaration(data, buf, 0, length, length, buf.length - length);
        // Null means the text did not parse; no event fires and false is returned.
        if ( sp == null ) return false;
        boolean retVal = false;
        while ( sp != null )
        {
            CSSDecl next = sp.next;
            // Each node is detached before storing, because storeDecl links and counts everything
            // chained after the node it is given; leaving the chain would store the later nodes
            // twice.
            sp.next = null;
            if ( storeDecl(sp) ) retVal = true;
            sp = next;
        }

        // One MODIFICATION event covers the whole call, carrying the name and value as passed in,
        // and fires only if at least one node changed.
        if ( retVal ) dispatchDOMEvent(MutationEvent.MODIFICATION,propertyName,value);
        return retVal;
    }

    public int getLength() 
    {
        return declCount;
    }

    /**
     * Linear walk; a negative or too-large index never reaches zero on a node, so it returns null.
     */
    public String item( int forIndex ) 
    {
        int index = forIndex;
        CSSDecl sp = firstDecl;
        while ( sp != null )
        {
            if ( index == 0 ) return CSSLookup.getPropName(sp.id);
            index--;
            sp = sp.next;
        }
        return null;

    }
   
	protected Object script_item(int i, DynEnv env) {
		return item(i);
	}
   
    public CSSRule getParentRule() 
    {
        return parentRule;
    }

    /**
     * Recounts by walking the new chain; fires no events.
     */
    void setFirstDecl( CSSDecl decl )
    {
        this.firstDecl = decl;
        declCount = 0;
        while ( decl != null )
        {
            declCount++;
            decl = decl.next;
        }
    }

    /**
     * Links the chain after the current tail, then counts each new node and fires an ADDITION per
     * node, with null value text when the node has no value.
     */
    private void appendDecls( CSSDecl decl )
    {
        if ( firstDecl != null )
        {
            CSSDecl sp = firstDecl;
            while ( sp.next != null ) sp = sp.next;
            sp.next = decl;
        }
        else
        {
            this.firstDecl = decl;
        }
            while ( decl != null )
            {
                declCount++;
                String val = null;
                if ( decl.value != null )
                {
                    val = decl.toString();
                }
                dispatchDOMEvent(MutationEvent.ADDITION,CSSLookup.getPropName(decl.id),val);
                decl = decl.next;
            }
    }

    /**
     * A node with the same id absorbs the new data through copyDataFrom, whose result is returned
     * and whose count stays unchanged. Otherwise the node is appended at the tail (or becomes the
     * head) and true is returned.
     */
    private boolean storeDecl( CSSDecl decl )
    {
        boolean retVal = false;
        if ( firstDecl != null )
        {
            CSSDecl sp = firstDecl;
            while ( sp != null )
            {
                if ( sp.sameId(decl) )
                {
                    retVal = sp.copyDataFrom(decl);
                    return retVal;
                }
                else if ( sp.next == null )
                {
                    sp.next = decl;
                    retVal = true;
                    break;
                }
                sp = sp.next;
            }
        }
        else
        {
            this.firstDecl = decl;
            retVal = true;
        }


        // Only reached for a newly linked node; counts it plus anything chained after it, which is
        // nothing when called from setPropertyImpl.
        while ( decl != null )
        {
            declCount++;
            decl = decl.next;
        }

        return retVal;
    }

    /**
     * Turns camelCase into lowercase hyphenated form: "borderTopWidth" finds its first capital at
     * 5, copies "border", then adds "-top" and "-width". Names without capitals come back
     * unchanged.
     */
    private String toCssName( String propName )
    {
        int len = propName.length();
        // find the first uppercase char
        int i = 0;
        for ( ; i != len; ++i )
        {
            char c = propName.charAt(i);
            if ( 'A' <= c && c <= 'Z' )
            {
                break;
            }
        }
        if ( i != len )
        {
            // Each char becomes at most a hyphen plus a letter, so twice the length always fits.
            char[] buf = new char[len * 2];
            int size = 0;
            // copy the part of propName before the uppercase char
            if ( i == 5 && propName.regionMatches(0, "pixel", 0, 5)) {
                // do not copy 'pixel' part of pixelWidth
            } else {
            propName.getChars(0, i, buf, size);
                size += i;
            }
            // lowercase each uppercase char, preceded by '-' unless at the start
            for ( ; i != len; ++i )
            {
                int c = propName.charAt(i);
                if ( 'A' <= c && c <= 'Z' )
                {
                    // No hyphen at the very start, so "Width" becomes "width", not "-width".
                    if ( size != 0 )
                    {
                        buf[size++] = '-';
                    }
                    c += 'a' - 'A';
                }
                buf[size++] = (char)c;
            }
            propName = new String(buf, 0, size);
        }
        return propName;
    }
    
    // Property ids read by the pixel/pos style names
    private final static int POS_BOTTOM = 29;
    /**
     * Compared directly with CSSDecl ids in findDeclById, so each must equal the id CSSLookup
     * gives the matching property.
     */
    private final static int POS_HEIGHT = 51;
    private final static int POS_LEFT = 52;
    private final static int POS_RIGHT = 86;
    private final static int POS_TOP = 94;
    private final static int POS_WIDTH = 100;
    
    /**
     * Length and one distinguishing char pick a candidate pixel/pos name, and a full equals
     * confirms it. A confirmed name reads the raw value; any other name goes through toCssName and
     * reads the value text. "pixelTop" has length 8 and 'T' at index 5, so it maps to the top id
     * with raw access.
     */
    protected Object script_namedItem(String name, DynEnv env) {
        // pixel*/pos* names return the raw numeric value of the property
        boolean rawAccess;
        int id = NOT_FOUND;
        String altName = null;
        
        switch (name.length()) {
            case 6:
                // posTop
                id = POS_TOP;
                altName = "posTop";
                break;
            case 7:
                // posLeft
                id = POS_LEFT;
                altName = "posLeft";
                break;
            case 8:
                // pixelTop
                // posRight
                // posWidth
                switch (name.charAt(5)) {
                    case 'd':
                        id = POS_WIDTH;
                        altName = "posWidth";
                        break;
                    case 'g':
                        id = POS_RIGHT;
                        altName = "posRight";
                        break;
                    case 'T':
                        id = POS_TOP;
                        altName = "pixelTop";
                        break;
                }
                break;
            case 9:
                // posBottom
                // posHeight
                // pixelLeft
                switch (name.charAt(7)) {
                    case 'o':
                        id = POS_BOTTOM;
                        altName = "posBottom";
                        break;
                    case 'h':
                        id = POS_HEIGHT;
                        altName = "posHeight";
                        break;
                    case 'f':
                        id = POS_LEFT;
                        altName = "pixelLeft";
                        break;
                }
                break;
            case 10:
                // pixelWidth
                // pixelRight
                switch (name.charAt(5)) {
                    case 'R':
                        id = POS_RIGHT;
                        altName = "pixelRight";
                        break;
                    case 'W':
                        id = POS_WIDTH;
                        altName = "pixelWidth";
                        break;
                }
                break;
            case 11:
                // pixelHeight
                // pixelBottom
                switch (name.charAt(5)) {
                    case 'B':
                        id = POS_BOTTOM;
                        altName = "pixelBottom";
                        break;
                    case 'H':
                        id = POS_HEIGHT;
                        altName = "pixelHeight";
                        break;
                }
                break;
        }

        // The switch only guesses from the length. "zIndex" also has length 6 and gets the top id,
        // but fails this check and is looked up as "z-index".
        if (altName != null && altName.equals(name)) {
            rawAccess = true;
        } else {
            id = CSSLookup.getPropNameId(toCssName(name));
            if ( id < 0 )
            {
                // Unknown property name: null rather than "".
                return null;
            }
            rawAccess = false;
        }
        
        CSSDecl d = findDeclById(id);

        Object result;
        if (rawAccess) {
            if (d == null || d.value == null) {
                // A missing declaration or missing value reads as the number 0.
                result = env.wrapInt(0);
            } else {
                // The raw value's text is handed to env.wrapDoubleOrString rather than going
                // through the declaration's own toString.
                result = env.wrapDoubleOrString(d.value.toString());
            }
        } else {
            
            if ( d == null )
            {
                // A known but unset property reads as "".
                result = "";
            }
            else
            {
                result = d.toString();
            }
        }
        return result;
    }

	/**
	 * The slot name is converted with toCssName, so "backgroundColor" sets "background-color".
	 * Only when setPropertyImpl reports no change (unparsable text, or a merge that changed
	 * nothing) does the value go to the superclass slot.
	 */
	public void setSlot(String slot, Object val, DynEnv env) {
        if (setPropertyImpl(toCssName(slot), env.toStr(val), "")) {
            return;
        }
        super.setSlot(slot, val, env);
    }
	
	public String toString() {
	    return "CssStyleDeclaration";
	}
	
	/**
	 * With an owner, builds a DMutationEvent from the owner's document carrying value, property
	 * name and change type, and dispatches it on the owner. Without an owner, the same data is
	 * forwarded to parentRule.
	 */
	protected final void dispatchDOMEvent(short type, String prop, String value)
	{
	    if (owner != null) {
	        DMutationEvent evt = (DMutationEvent)owner.doc.createDOMEvent(29 , owner);
	        evt.setMutationData(null, null, value,prop,type);
	        owner.dispatchEvent(evt);
	    } else {
	        parentRule.dispatchDOMEvent(type, prop, value);
	    }
	}
	
    /**
     * Routes a change notice to the owner's document, or to parentRule when there is no owner.
     */
    final void mutate() {
        if (owner != null) {
            owner.doc.mutate();
        } else {
            parentRule.mutate();
        }
    }
    
    
    //========================================================================
    // Dynamic Object Support (DOM exposed to Scripting)
    //========================================================================

    public Object getDynamicValue( String name, DynEnv env ) {
        // Negative index means a method, returned as a wrapped method object; positive means a
        // property read; zero falls through to the superclass.
        int index = dynamicIndex(name);
        if ( index < 0 ) {
            return env.wrapMethod(this, name);
        } else if ( index > 0 ) {
            return getDynamicProperty(index,env);
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue( String name, Object value, DynEnv env ) {
        // Method names return 2 without change; property names go to setDynamicProperty.
        int index = dynamicIndex(name);
        if ( index < 0 ) {
            return 2;
        } else if ( index > 0 ) {
            return setDynamicProperty(index,value,env);
        }
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod( String name, Object[] args, DynEnv env ) {
        // Only negative indexes are methods; property and unknown names go to the superclass.
        int index = dynamicIndex(name);
        if ( index < 0 ) {
            return callDynamicMethod(index, args, env);
        }
        return super.execDynamicMethod(name, args, env);
    }
    
    //----- Mutable/Immutable Properties -----

    private Object getDynamicProperty(int index, DynEnv env) {
        switch (index) {
            case CSS_TEXT: return getCssText();
            case PARENT_RULE: return getParentRule();
        }
        return null;
    }

    private int setDynamicProperty(int index, Object value, DynEnv env) {
        // Returns 2 for every index and changes nothing.
        return 2;
    }

    //----- Methods -----

    private Object callDynamicMethod(int index, Object[] args, DynEnv env) {
        // setProperty and any unmatched index both return env.wrapVoid().
        switch (index) {
            case GET_PROPERTY_VALUE: return getPropertyValue(env.toStr(args,0));
            case GET_PROPERTY_CSS_VALUE: return getPropertyCSSValue(env.toStr(args,0));
            case GET_PROPERTY_PRIORITY: return getPropertyPriority(env.toStr(args,0));
            case SET_PROPERTY: setProperty(env.toStr(args,0),env.toStr(args,1),env.toStr(args,2)); break;
            case REMOVE_PROPERTY: return removeProperty(env.toStr(args,0));
        }
        return env.wrapVoid();
    }

    //----- Names -----

    // Fields
    private final static int NOT_FOUND = 0;

    private final static int CSS_TEXT = 1;
    private final static int PARENT_RULE = 2;
    
    // Methods
    private final static int GET_PROPERTY_VALUE           = -1;
    private final static int GET_PROPERTY_CSS_VALUE       = -2;
    private final static int REMOVE_PROPERTY              = -3;
    private final static int GET_PROPERTY_PRIORITY        = -4;
    private final static int SET_PROPERTY                 = -5;

    /**
     * Guesses by length, using the char at index 11 for the two 19-char names ('C' in
     * getPropertyCSSValue, 'P' in getPropertyPriority), then confirms the full name.
     */
    private static int dynamicIndex(String name) {
        int index = NOT_FOUND;
        String altName = null;

        switch (name.length()) {
            case 7:
                // cssText
                index = CSS_TEXT;
                altName = "cssText";
                break;
            case 10:
                // parentRule
                index = PARENT_RULE;
                altName = "parentRule";
                break;
            case 11:
                // setProperty
                index = SET_PROPERTY;
                altName = "setProperty";
                break;
            case 14:
                // removeProperty
                index = REMOVE_PROPERTY;
                altName = "removeProperty";
                break;
            case 16:
                // getPropertyValue
                index = GET_PROPERTY_VALUE;
                altName = "getPropertyValue";
                break;
            case 19:
                // getPropertyCSSValue
                // getPropertyPriority
                switch (name.charAt(11)) {
                    case 'C':
                        index = GET_PROPERTY_CSS_VALUE;
                        altName = "getPropertyCSSValue";
                        break;
                    case 'P':
                        index = GET_PROPERTY_PRIORITY;
                        altName = "getPropertyPriority";
                        break;
                }
                break;
        }
        
        // The identity test is a fast path for the same string instance; equals confirms any other
        // string with the same text.
        if ( altName != null && (altName == name || altName.equals(name)) ) {
            return index;
        }

        return NOT_FOUND;
    }
}
