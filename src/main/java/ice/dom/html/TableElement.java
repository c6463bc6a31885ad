/*
 * Implements the DOM table interface over the child-node tree. Caption and sections are found by
 * scanning direct children by interface type and, for sections, by name id. The create, set and
 * delete methods insert, replace or remove those children. Rows are collected across the section
 * children, in child order, and insertRow and deleteRow work through that flat list and each row's
 * parent. Script access maps a name through memberId to a property id (above 0) or a method id
 * (below 0); id 0 falls back to the superclass.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.storm.DynEnv;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class TableElement extends DefaultHTMLElement implements HTMLTableElement
{

	public TableElement ( DDocument doc, int id )
	{
		super(doc,id);
	}

	public HTMLTableCaptionElement getCaption(  )
	{
		NodeList chlds = getChildNodes();
		int len = chlds.getLength();
		for( int i = 0; i < len; ++i )
		{
			DNode node = (DNode)chlds.item(i);
			if( node instanceof HTMLTableCaptionElement )
				return (HTMLTableCaptionElement)node;
		}
		return null;
	}

	public void setCaption ( HTMLTableCaptionElement caption )
	{
		// An existing caption is replaced in place; otherwise the new one is inserted before the
		// node held in the inherited field first.
		HTMLTableCaptionElement cap = getCaption();
		if( cap != null )
			replaceChild(caption,cap);
		else
			insertBefore(caption,first);
	}

	public HTMLTableSectionElement getTHead(  )
	{
		NodeList chlds = getChildNodes();
		int len = chlds.getLength( );
		for( int i = 0; i < len; ++i )
		{
			DNode node = (DNode)chlds.item(i);
			// Name id 85 tells the head apart from other sections; createTHead builds its section
			// with the same id.
			if( node instanceof HTMLTableSectionElement &&
					node.getNameId() == 85 )
				return (HTMLTableSectionElement)node;
		}
		return null;
	}

	/**
	 * Puts the new section before the foot if there is one, else before the first body section, so
	 * getRows lists its rows ahead of theirs.
	 */
	private void insertTableSection ( HTMLTableSectionElement item )
	{
		HTMLTableSectionElement tf = getTFoot();
		if( tf != null )
			insertBefore(item,tf);
		else
		{
			HTMLCollection cols = getTBodies();
			insertBefore(item,cols.item(0));
		}
	}

	public void setTHead ( HTMLTableSectionElement thead )
	{
		HTMLTableSectionElement hs = getTHead();
		if( hs != null )
			replaceChild(thead,hs);
		else
			insertTableSection(thead);
	}

	public HTMLTableSectionElement getTFoot(  )
	{
		NodeList chlds = getChildNodes();
		int len = chlds.getLength();
		for( int i = 0; i < len; ++i )
		{
			DNode node = (DNode)chlds.item(i);
			if( node instanceof HTMLTableSectionElement &&
					node.getNameId() == 83 )
				return (HTMLTableSectionElement)node;
		}
		return null;
	}

	/**
	 * With no foot yet, the new one goes before the first body section rather than at the end.
	 */
	public void setTFoot ( HTMLTableSectionElement tfoot )
	{
		HTMLTableSectionElement tf = getTFoot();
		if( tf != null )
			replaceChild(tfoot,tf);
		else
		{
			HTMLCollection cols = getTBodies();
			insertBefore(tfoot,cols.item(0));
		}
	}

	/**
	 * Rows directly under this element are skipped. Example: a head with one row followed by a
	 * body with two rows gives index 0 to the head row and indices 1 and 2 to the body rows.
	 */
	public HTMLCollection getRows(  )
	{
		Vector rows = new Vector();
		NodeList chlds = getChildNodes();
		int len = chlds.getLength( );
		for( int i = 0; i < len; ++i )
		{
			Node node = chlds.item(i);
			if( node instanceof HTMLTableSectionElement )
			{
				HTMLCollection cols = ((HTMLTableSectionElement)node).getRows();
				for( int j = 0; j < cols.getLength( ); ++j )
					rows.addElement( cols.item(j) );
			}
		}
		return new VectorCollection(rows);
	}

	public HTMLCollection getTBodies(  )
	{
		Vector tbodies = new Vector();
		NodeList chlds = getChildNodes();
		int len = chlds.getLength( );
		for( int i = 0; i < len; ++i )
		{
			DNode node = (DNode)chlds.item(i);
			// Name id 80 marks body sections, the same id insertRow uses when it creates one.
			if( node instanceof HTMLTableSectionElement &&
					node.getNameId() == 80 )
				tbodies.addElement(node);
		}
		return new VectorCollection(tbodies);

	}

	public HTMLElement createTHead(  )
	{
		HTMLElement elem = getTHead();
		if( elem == null )
		{
			elem = new TableSectionElement(doc,85);
			insertTableSection((HTMLTableSectionElement)elem);
		}
		return elem;
	}

	public void deleteTHead(  )
	{
		HTMLTableSectionElement thead = getTHead();
		if( thead != null )
			removeChild(thead);
	}

	public HTMLElement createTFoot(  )
	{
		HTMLElement elem = getTFoot();
		if( elem == null )
		{
			elem = new TableSectionElement(doc,83);
			HTMLCollection cols = getTBodies();
			insertBefore(elem,cols.item(0));
		}
		return elem;
	}

	public void deleteTFoot(  )
	{
		HTMLTableSectionElement tfoot = getTFoot();
		if( tfoot != null )
			removeChild(tfoot);
	}

	public HTMLElement createCaption(  )
	{
		HTMLElement elem = getCaption();
		if( elem == null )
		{
			elem = new TableCaptionElement(doc,16);
			insertBefore(elem,first);
		}
		return elem;
	}

	public void deleteCaption(  )
	{
		HTMLTableCaptionElement hc = getCaption();
		if( hc != null )
			removeChild(hc);
	}

	/**
	 * Accepts 0 through the row count and returns null outside that range. An index equal to the
	 * count appends to the last row's parent; any other index inserts before the row now at that
	 * index, in that row's parent. Example: with one head row and two body rows, insertRow(1)
	 * starts the body and insertRow(3) ends it.
	 */
	public HTMLElement insertRow ( int index )
	{
		HTMLCollection rows = getRows();
		int len = rows.getLength();
		if( index > len || index < 0 )
			return null;
		TableRowElement elem = new TableRowElement(doc,87);
		if( len == 0 )
			if( getNameId() == 79 )
			{
				Node node = new TableSectionElement(doc,80);
				node.appendChild(elem);
				appendChild(node);
			}
			else
				appendChild(elem);
		else
			if( len == index )
			{
				Node node = rows.item(len-1);
				node.getParentNode().appendChild(elem);
			}
			else
			{
				Node node = rows.item(index);
				Node parent = node.getParentNode();
				parent.insertBefore(elem,node);
			}
		return elem;
	}

	public void deleteRow ( int index )
	{
		HTMLCollection rows = getRows();
		int len = rows.getLength();
		// Out-of-range indices are ignored; the row is removed from its own section, not from this
		// element.
		if( index >= len || index < 0 )
			return;
		Node row = rows.item(index);
		Node parent = row.getParentNode();
		parent.removeChild(row);
	}

	public Object getDynamicValue ( String name, DynEnv env ) {
		int fid = memberId( name );
		// A method name yields a wrapper from env.wrapMethod; the actual call arrives later
		// through execDynamicMethod.
		if( fid < 0 )
			return env.wrapMethod(this,name);
		else
		if( fid > 0 )
			return getProperty(fid,env);
		return super.getDynamicValue(name,env);
	}

	public int setDynamicValue ( String name, Object value, DynEnv env ) {
		int fid = memberId( name );
		// Assigning to a method name is refused with code 2, the same code setProperty gives for
		// rows and tBodies.
		if( fid < 0 )
			return 2;
		else
		if( fid > 0 )
			return setProperty(fid,value,env);
		return super.setDynamicValue(name,value,env);

	}

	public Object execDynamicMethod ( String name, Object args[], DynEnv env ) {
		int fid = memberId(name);
		if( fid < 0 )
			return callMethod(fid,args,env);
		return super.execDynamicMethod(name, args, env);
	}

	//--------------------------- privates -------------------------

	private Object getProperty ( int fid, DynEnv env )
	{
		switch( fid ) {
		case 1    :
			return getCaption();
		case 2    :
			return getRows();
		case 3    :
			return getTBodies();
		case 4    :
			return getTFoot();
		case 5    :
			return getTHead();
		}
		return null;
	}

	private int setProperty ( int fid, Object value, DynEnv env )
	{
		switch( fid ) {
		case 1    :
			// env.toNative converts the script value before the cast; a value of another type
			// makes the cast throw ClassCastException.
			setCaption((HTMLTableCaptionElement)env.toNative(value));
			return 1;
		case 2    :
			return 2;
		case 3    :
			return 2;
		case 4    :
			setTFoot((HTMLTableSectionElement)env.toNative(value));
			return 1;
		case 5    :
			setTHead((HTMLTableSectionElement)env.toNative(value));
			return 1;
		}
		return 2;
	}

	private Object callMethod ( int fid, Object args[], DynEnv env )
	{
		// Create methods and insertRow return the element; the delete methods fall through to
		// env.wrapVoid(). Index arguments come from args position 0 via env.toInt.
		switch( fid ) {
		case -1   : return createCaption();
		case -2   : return createTFoot();
		case -3   : return createTHead();
		case -4   : deleteCaption(); break;
		case -5   : deleteRow(env.toInt(args,0)); break;
		case -6   : deleteTFoot(); break;
		case -7   : deleteTHead(); break;
		case -8   : return insertRow(env.toInt(args,0));
		}
		return env.wrapVoid();
	}

	// Maps a script member name to a property id (> 0), a method id (< 0) or 0 if unknown.
	static private int memberId ( String name ) {
		int fid = 0;
		String member = null;
		// Length picks a candidate, and one character separates names of equal length; the full
		// comparison below rejects anything else. Example: "tHead" has 'H' at index 1 and maps to
		// 5, while "tXead" gets no candidate and maps to 0.
		switch( name.length() ) {
		case 4: 
			member = "rows"; fid = 2; break;
		case 5: 
			switch( name.charAt(1) ) {
			case 'F': member = "tFoot"; fid = 4; break;
			case 'H': member = "tHead"; fid = 5; break;
			}
			break;
		case 7: 
			switch( name.charAt(0) ) {
			case 'c': member = "caption"; fid = 1; break;
			case 't': member = "tBodies"; fid = 3; break;
			}
			break;
		case 9: 
			switch( name.charAt(0) ) {
			case 'i': member = "insertRow"; fid = -8; break;
			case 'd': member = "deleteRow"; fid = -5; break;
			}
			break;
		case 11: 
			switch( name.charAt(0) ) {
			case 'c':
				// Index 10 is the last character: 't' ends createTFoot and 'd' ends createTHead.
				switch( name.charAt(10) ) {
				case 't': member = "createTFoot"; fid = -2; break;
				case 'd': member = "createTHead"; fid = -3; break;
				}
				break;
			case 'd':
				switch( name.charAt(10) ) {
				case 't': member = "deleteTFoot"; fid = -6; break;
				case 'd': member = "deleteTHead"; fid = -7; break;
				}
				break;
			}
			break;
		case 13: 
			switch( name.charAt(0) ) {
			case 'c': member = "createCaption"; fid = -1; break;
			case 'd': member = "deleteCaption"; fid = -4; break;
			}
			break;
		}
		if( member != null && ( member == name || member.equals(name)) )
			return fid;
		else
			return 0;
	}
}
