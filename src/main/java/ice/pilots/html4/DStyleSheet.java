/*
 * Represents one CSS style sheet with the fixed type "text/css", a media list and a rule list,
 * linked to whatever holds it: an owner node, a parent sheet or an owner rule. Rule insertion and
 * deletion are handed to the DRuleList. Change notices and mutation events travel upward, trying
 * the owner node first, then the parent sheet, then the owner rule. With none of these set, both
 * are dropped.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet
    implements StyleSheet, CSSStyleSheet
{
    private DNode ownerNode;
    private DCSSRule ownerRule;
    private DStyleSheet parentSheet;
    private String href;
    private String title;
    int defaultNamespace;
    private boolean disabled;
    DMediaList mediaList;
    private DRuleList ruleList;

    /**
     * A new sheet starts enabled, with empty media and rule lists; href stays null until setHref.
     */
    protected DStyleSheet( int defaultNamespace, DNode ownerNode, DStyleSheet parentSheet, DCSSRule ownerRule )
    {
        this.disabled = false;
        this.defaultNamespace = defaultNamespace;
        this.ownerNode = ownerNode;
        this.parentSheet = parentSheet;
        this.ownerRule = ownerRule;
        this.mediaList = new DMediaList();
        this.ruleList = new DRuleList();
    }

    public DStyleSheet( String title, int defaultNamespace, DNode ownerNode, DStyleSheet parentSheet, DCSSRule ownerRule )
    {
        this(defaultNamespace, ownerNode, parentSheet, ownerRule);
        this.title = title;
    }

    public String getType() 
    {
        return "text/css";
    }

    public boolean getDisabled() 
    {
        return this.disabled;
    }

    /**
     * Marks the document changed before dispatching, and does so even when the flag keeps its
     * value; the event type 25 goes out only when an owner node is present.
     */
    public void setDisabled( boolean disabled ) 
    {
        this.disabled = disabled;

            mutate();
                                                                               
            if ( ownerNode != null )
                {
                    DMutationEvent evt = (DMutationEvent)ownerNode.doc.createDOMEvent(25 );
                    ownerNode.dispatchEvent(evt);
                }


    }

    public Node getOwnerNode() 
    {
        return ownerNode;
    }

    public StyleSheet getParentStyleSheet() 
    {
        return parentSheet;
    }

    public String getHref() 
    {
        return href;
    }

    void setHref( String value )
    {
        href = value;
    }

    public String getTitle() 
    {
        return title;
    }

    void setTitle( String value )
    {
        title = value;
    }

    public MediaList getMedia() 
    {
        return mediaList;
    }

    public CSSRule getOwnerRule()
    {
        return ownerRule;
    }

    final public CSSRuleList getCssRules() 
    {
        return ruleList;
    }

    protected DRuleList getDCssRules()
    {
        return ruleList;
    }
    
    public int insertRule( String rule, int index )
    {
        return ruleList.insertRule(rule,index);
    }

    public void deleteRule( int index )
    {
        ruleList.deleteRule(index);
    }

/**
 * Gives the same list object as getCssRules.
 */
public CSSRuleList getRules() {
	return ruleList;
}
    /**
     * Only the first non-null link in order (owner node, parent sheet, owner rule) is notified.
     */
    final void mutate() {
        if (ownerNode != null) {
            ownerNode.getOwnerDDocument().mutate();
        } else if (parentSheet != null) {
            parentSheet.mutate();
        } else if (ownerRule != null) {
            ownerRule.mutate();
        }
    }
    
    /**
     * Uses the same link order as mutate; only an owner node builds an actual event, while the
     * other links forward the data.
     */
    protected final void dispatchDOMEvent(short type, String prop, String value)
    {
        if (ownerNode != null) {
            DMutationEvent evt = (DMutationEvent)ownerNode.doc.createDOMEvent(29 , ownerNode);
            evt.setMutationData(null, null, value,prop,type);
            ownerNode.dispatchEvent(evt);
        } else if (parentSheet != null ){
            parentSheet.dispatchDOMEvent(type,prop,value);
        } else if ( ownerRule != null ) {
            ownerRule.dispatchDOMEvent(type,prop,value);
        }
    }
    
}
