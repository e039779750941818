/*
 * Holds one INI section as a HashMap of key to value strings; IniParser does all parsing and
 * empty-section removal, and keySet hands out the map's live view.
 */
package com.selnebex.ini;

import java.util.HashMap;
import java.util.Set;

class IniSection
{
	private HashMap<String,String> mKVS = new HashMap<String,String>();

	public IniSection()
	{

	}

	public boolean isEmpty()
	{
		return mKVS.isEmpty();
	}

	public boolean containsKey( String key )
	{
		return mKVS.containsKey( key );
	}

	public String get( String key )
	{
		return mKVS.get( key );
	}

	public void put( String key, String value )
	{
		mKVS.put( key, value );
	}

	public void remove( String key )
	{
		mKVS.remove( key );
	}

	public Set<String> keySet()
	{
		return mKVS.keySet();
	}
}
