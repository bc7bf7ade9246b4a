/*
 * Looks up strings across an ordered list of ResourceTable sources and returns the first non-null
 * hit, so the earliest-added table wins when several hold the same id. A miss in every table
 * throws RuntimeException rather than returning null. Several methods are alternate names for
 * getString, findSource or addSource.
 */
package unnamed;

import java.util.Vector;

public final class ResourceSet
{
	private Vector sources;

	public ResourceSet()
	{
			this.sources = new Vector();
	}

	public final void addSource(ResourceTable table)
	{
		this.sources.addElement(table);
	}
	
	public final String getString(short resourceId)
	{
		Object value;
		
		for (int i=0; i < sources.size(); i++)
		{
			if ((value = ((ResourceTable) sources.elementAt(i)).getItem(resourceId)) != null)
			{
				// The cast throws ClassCastException if the table holds a non-string for this id.
				return (String) value;
			}
		}
		
		throw new RuntimeException("Resource introuvable:" + resourceId);
	}	

	/**
	 * Other names the screens use for getString.
	 */
	public final String getItem(short resourceId)
	{
		return getString(resourceId);
	}

	public final String getText(short resourceId)
	{
		return getString(resourceId);
	}

	public final String get(short resourceId)
	{
		return getString(resourceId);
	}

	public final String boxId(short resourceId)
	{
		return getString(resourceId);
	}

	public final ResourceTable findSource(short resourceId)
	{
		for (int i=0; i < sources.size(); i++)
		{
			if (((ResourceTable) sources.elementAt(i)).getItem(resourceId) != null)
			{
				return (ResourceTable) sources.elementAt(i);
			}
		}
		
		throw new RuntimeException("Resource introuvable:" + resourceId);
	}
	
	/**
	 * Empties each table, then drops the list, so any later lookup or add on this set throws
	 * NullPointerException.
	 */
	public final void clearSources()
	{
		for (int i=0; i < sources.size(); i++)
		{
			((ResourceTable) sources.elementAt(i)).clearItems();
		}
		sources = null;
	}

	// The other names callers use for the table lookup and for adding a table.

	public final ResourceTable getTable(short resourceId)
	{
		return findSource(resourceId);
	}

	public final void add(ResourceTable table)
	{
		addSource(table);
	}

	public final void addResources(ResourceTable table)
	{
		addSource(table);
	}

	public final void load(ResourceTable table)
	{
		addSource(table);
	}

	public final void addProvider(ResourceTable table)
	{
		addSource(table);
	}
}
