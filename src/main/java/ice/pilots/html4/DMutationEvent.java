/*
 * Carries the data of a mutation event: the related node, the old and new value, the attribute
 * name and the kind of change. DElement.changed creates it as event 28, fills it through
 * setMutationData with the attribute node and the values as strings (null for none), then hands it
 * to the document.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * A change of the tree, an attribute or a style property.
 */
public class DMutationEvent extends DOMEvent implements MutationEvent {
    private Node relatedNode;
    private String prevValue;
    private String newValue;
    private String attrName;
    private short attrChange;

    DMutationEvent(int typeId) {
        super(typeId);
    }

    /** Sets the data in the order of initMutationEvent; <code>change</code> is 1 modified, 2 added, 3 removed. */
    public void setMutationData(Node related, String prev, String value, String name, short change) {
        relatedNode = related;
        prevValue = prev;
        newValue = value;
        attrName = name;
        attrChange = change;
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    public String getPrevValue() {
        return prevValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getAttrName() {
        return attrName;
    }

    public short getAttrChange() {
        return attrChange;
    }

    /**
     * Sets type and flags through initEvent first, then the mutation data, so one call prepares an
     * event made by a script.
     */
    public void initMutationEvent(String type, boolean canBubble, boolean cancelable, Node related,
                                  String prev, String value, String name, short change) {
        initEvent(type, canBubble, cancelable);
        setMutationData(related, prev, value, name, change);
    }
}
