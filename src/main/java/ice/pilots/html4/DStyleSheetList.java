/*
 * Keeps style sheets in insertion order in a growable array, read by index through StyleSheetList
 * and the script item hook.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList extends DynamicList
    implements StyleSheetList
{
    /**
     * Slots 0 to count-1 hold sheets; every slot after them is null.
     */
    private DStyleSheet[] items;
    private int capacity;
    private int count;

    DStyleSheetList()
    {
        this.capacity = 8;
        this.count = 0;
        this.items = new DStyleSheet[capacity];
    }

    /**
     * Nulls the used slots so the sheets are no longer referenced, but keeps the current capacity.
     */
    void clear()
    {
        for( int i = 0; i < count; i++ )
        {
            items[i] = null;
        }
        count = 0;
    }

    void addStyleSheet( DStyleSheet newStyleSheet )
    {
        // Doubles when full: the ninth add grows the array from 8 to 16 slots.
        if( count == capacity )
        {
            capacity *= 2;
            DStyleSheet[] newItems = new DStyleSheet[capacity];
            System.arraycopy(items, 0, newItems, 0, count);
            items = newItems;
        }
        items[count++] = newStyleSheet;
    }

    /**
     * Removes the first occurrence by identity, shifts later sheets left by one and nulls the
     * freed last slot; an absent sheet leaves the list unchanged.
     */
    void removeStyleSheet( DStyleSheet styleSheet )
    {
        int i = 0;

        for( i = 0; (i < count) && (items[i] != styleSheet); i++ );

        if( i < count )
        {
            for( ; i < (count - 1); i++ )
            {
                items[i] = items[i+1];
            }

            items[i] = null;

            count--;
        }
    }

    public int getLength()
    {
        return count;
    }

    public StyleSheet item( int index )
    {
        // Out-of-range indexes, including negative ones, give null.
        if( (index < 0) || (index >= count) )
        {
            return null;
        }
        else
        {
            return items[index];
        }
    }
    
	protected Object script_item(int i, DynEnv env) {
		return item(i);
	}
	    
    /**
     * Lookup by name always gives null.
     */
    protected Object script_namedItem(String name, DynEnv env) {
        return null;
    }
}
