/*
 * Implements the DOM table-row interface. Indices are worked out by identity search in a rows
 * collection: the nearest ancestor with name id 79 supplies the table-wide list, and the parent
 * section supplies the section list. Cells are the direct children that implement the cell
 * interface, and insertCell and deleteCell index into that list. Script members go through the
 * same property and method id dispatch used by TableElement.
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
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class TableRowElement extends DefaultHTMLElement implements HTMLTableRowElement
{
	public TableRowElement ( DDocument doc, int id )
	{
		super(doc,id);
	}

	/**
	 * Walks up to the first ancestor with name id 79 and casts it to HTMLTableElement. Returns -1
	 * when there is no such ancestor, or when that table's getRows does not list this row, as for
	 * a row placed directly under the table.
	 */
	public int getRowIndex(  )
	{
		DNode node = this;
		while( node != null && node.getNameId() != 79 )
			node = (DNode)node.getParentNode();
		if( node != null )
		{
			HTMLCollection rows = ((HTMLTableElement)node).getRows();
			int len = rows.getLength();
			for( int i = 0; i < len; ++i )
				if( rows.item(i) == this )
					return i;
		}
		return -1;
	}

	/**
	 * Returns -1 unless the parent is a section element.
	 */
	public int getSectionRowIndex(  )
	{
		final Node node = getParentNode();
		if( node instanceof HTMLTableSectionElement )
		{
			HTMLCollection rows = ((HTMLTableSectionElement)node).getRows();
			int len = rows.getLength();
			for( int i = 0; i < len; ++i )
				if( rows.item(i) == this )
					return i;
		}
		return -1;
	}

	public HTMLCollection getCells(  )
	{
		Vector cells = new Vector();
		NodeList chlds = getChildNodes();
		int len = chlds.getLength( );
		for( int i = 0; i < len; ++i )
		{
			Node node = chlds.item(i);
			if( node instanceof HTMLTableCellElement )
				cells.addElement(node);
		}
		return new VectorCollection(cells);
	}

	public HTMLElement insertCell ( int index )
	{
		// Index may run from 0 through the cell count; the new cell goes before the cell currently
		// at that position.
		HTMLCollection cells = getCells();
		if( index < 0 || index > cells.getLength() )
			return null;
		final TableCellElement elem = new TableCellElement(doc,81);
		insertBefore(elem,cells.item(index));
		return elem;
	}

	public void deleteCell ( int index )
	{
		HTMLCollection cells = getCells();
		// Indices outside 0 through count minus 1 are ignored without error.
		if( index < 0 || index >= cells.getLength() )
			return;
		final Node node = cells.item(index);
		node.getParentNode().removeChild(node);
	}

	public Object getDynamicValue ( String name, DynEnv env ) {
		int fid = memberId( name );
		// Method names return a wrapper for a later execDynamicMethod call; unknown names go to
		// the superclass.
		if( fid < 0 )
			return env.wrapMethod(this,name);
		else if( fid > 0 )
			return getProperty( fid, env );
		else return super.getDynamicValue(name,env);
	}

	public int setDynamicValue ( String name, Object value, DynEnv env ) {
		int fid = memberId( name );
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
			return getCells();
		case 2    :
			return env.wrapInt(getRowIndex());
		case 3    :
			return env.wrapInt(getSectionRowIndex());
		}
		return null;
	}

	private int setProperty ( int fid, Object value, DynEnv env )
	{
		// Every property id, and any other id, answers 2, so script assignment changes nothing.
		switch( fid ) {
		case 1    :
			return 2;
		case 2    :
			return 2;
		case 3    :
			return 2;
		}
		return 2;
	}

	private Object callMethod ( int fid, Object args[], DynEnv env )
	{
		switch( fid ) {
		case -1   : deleteCell(env.toInt(args,0)); break;
		case -2   : return insertCell(env.toInt(args,0));
		}
		return env.wrapVoid();
	}

	// Maps a script member name to a property id (> 0), a method id (< 0) or 0 if unknown.
	static private int memberId ( String name ) {
		int fid = 0;
		String member = null;
		// Example: "rowIndex" has length 8, gets that candidate, matches and maps to 2; any other
		// 8-character name maps to 0.
		switch( name.length() ) {
		case 5: 
			member = "cells"; fid = 1; break;
		case 8: 
			member = "rowIndex"; fid = 2; break;
		case 10: 
			switch( name.charAt(0) ) {
			case 'd': member = "deleteCell"; fid = -1; break;
			case 'i': member = "insertCell"; fid = -2; break;
			}
			break;
		case 15: 
			member = "sectionRowIndex"; fid = 3; break;
		}
		if( member != null && ( member == name || member.equals(name)) )
			return fid;
		else
			return 0;
	}
}
