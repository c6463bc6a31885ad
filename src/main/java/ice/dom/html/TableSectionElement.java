/*
 * A table section whose getRows lists only direct row children, in child order. Because it extends
 * TableElement, it inherits that class's caption, section and row methods and its script dispatch,
 * and insertRow and deleteRow then work on these rows.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;

import java.util.Vector;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class TableSectionElement extends TableElement implements HTMLTableSectionElement
{
	public TableSectionElement ( DDocument doc, int id )
	{
		super(doc,id);
	}

	public HTMLCollection getRows()
	{
		Vector rows = new Vector();
		NodeList chlds = getChildNodes();
		int len = chlds.getLength();
		for( int i = 0; i < len; ++i) {
			DNode node = (DNode)chlds.item(i);
			if( node instanceof HTMLTableRowElement )
						rows.addElement(node);
				}
		return new VectorCollection(rows);
	}
}
