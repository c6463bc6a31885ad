package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A list of nodes taken at the time it was made: child lists, the document's
 * collections and the attributes of an element. Items are found by name through
 * their <code>id</code> or <code>name</code> attribute, or for attributes their name.
 */
public class DNodeList extends DynamicList implements NodeList, HTMLCollection, NamedNodeMap {
    final Vector nodes;

    DNodeList(Vector nodes) {
        this.nodes = nodes;
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    public Node namedItem(String name) {
        for (int i = 0; i < nodes.size(); i++) {
            Object n = nodes.elementAt(i);
            if (n instanceof DElement && (name.equals(((DElement) n).getAttribute(50))
                                          || name.equals(((DElement) n).getAttribute(63)))) {
                return (Node) n;
            }
        }
        return null;
    }

    public Node getNamedItem(String name) {
        for (int i = 0; i < nodes.size(); i++) {
            Node n = (Node) nodes.elementAt(i);
            if (name.equalsIgnoreCase(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    public Node setNamedItem(Node arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, null);
    }

    public Node removeNamedItem(String name) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, null);
    }

    public Node getNamedItemNS(String namespaceURI, String localName) {
        return getNamedItem(localName);
    }

    public Node setNamedItemNS(Node arg) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, null);
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, null);
    }

    protected Object script_item(int i, DynEnv env) {
        return item(i);
    }

    protected Object script_namedItem(String name, DynEnv env) {
        return namedItem(name);
    }
}
