/*
 * Reads an INI-style text file into named sections of key/value strings, lets callers query and
 * edit them, and writes them back to the same file with save. Keys read before any bracketed
 * header go into the section named by the empty string. Most methods also accept a full key
 * "section/key", which splitFullKey turns into a section and key pair and formatFullKey builds
 * back; a full key without a slash means the empty-named section. Sections left with no keys are
 * dropped after loading and after removeKey.
 */
package com.selnebex.ini;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class IniParser
{
	/**
	 * Section order is not kept, so save writes named sections in hash order, not in file order.
	 */
	private HashMap<String,IniSection> mSections = new HashMap<String,IniSection>();
	/**
	 * The file read by the constructor and overwritten by save.
	 */
	private String mFilename;

	public IniParser( String filename ) throws FileNotFoundException, IOException
	{
		mFilename = filename;

		BufferedReader input = new BufferedReader( new FileReader( filename ) );

		// Registered up front so keys before the first header have a home; it is dropped below if
		// none arrive.
		IniSection currentSection = new IniSection();
		mSections.put( "", currentSection );

		String line;
		while( null != (line = input.readLine()) )
		{

			// Everything from the first '#' on is a comment, so values cannot contain '#': "port =
			// 80 # http" becomes "port = 80".
			line = line.replaceAll( "#.*", "" ).trim();

			if( line.isEmpty() )
			{
				continue;
			}
			else if( line.length() > 2 && line.startsWith( "[" ) && line.endsWith( "]" ) )
			{
				// A repeated header carries on with the keys already read for that section.
				String section = line.substring( 1, line.length()-1 );
				currentSection = mSections.containsKey( section ) ? mSections.get( section ) : new IniSection();
				mSections.put( section, currentSection );
			}
			else
			{
				// Splits at the first '=' only, so "url=a=b" gives key "url" and value "a=b"; a
				// line like "[]" or plain text has no '=' and is dropped.
				String parts[] = line.split( "=", 2 );

				if( parts.length != 2 )
				{
					continue;
				}

				String key = parts[0].trim();
				String value = parts[1].trim();

				// Empty keys or values are ignored, and a repeated key keeps the last value read.
				if( !key.isEmpty() && !value.isEmpty() )
					currentSection.put( key, value );
			}
		}

		input.close();

		Set<String> sectionNames = mSections.keySet();
		// Names are gathered first and removed in a second loop, because removing from the map
		// while iterating its key set would throw ConcurrentModificationException.
		HashSet<String> emptySections = new HashSet<String>();

		for( String sectionName : sectionNames )
		{
			if( sectionIsEmpty( sectionName ) )
				emptySections.add( sectionName );
		}

		for( String sectionName : emptySections )
			removeSection( sectionName );
	}

	public boolean containsSection( String section )
	{
		if( mSections.containsKey( section ) )
			return true;

		return false;
	}

	public boolean containsKey( String section, String key )
	{

		if( !containsSection( section ) )
			return false;

		return mSections.get( section ).containsKey( key );
	}

	public boolean containsKey( String key )
	{
		String parts[] = splitFullKey( key );
		return containsKey( parts[0], parts[1] );
	}

	public String get( String section, String key )
	{
		if( containsKey( section, key ) )
			return mSections.get( section ).get( key );

		// A missing key yields the empty string, not null, so it can't be told from a stored empty
		// value without containsKey.
		return "";
	}

	public String get( String key )
	{
		String parts[] = splitFullKey( key );
		return get( parts[0], parts[1] );
	}

	/**
	 * Creates the section on first use; an empty value is stored here but would be skipped when
	 * the saved file is read again.
	 */
	public void put( String section, String key, String value )
	{
		IniSection currentSection;
		if( mSections.containsKey( section ) )
		{
			currentSection = mSections.get( section );
		}
		else
		{
			currentSection = new IniSection();
			mSections.put( section, currentSection );
		}

		currentSection.put( key, value );
	}

	public void put( String key, String value )
	{
		String parts[] = splitFullKey( key );
		put( parts[0], parts[1], value );
	}

	public void removeSection( String section )
	{

		if( containsSection( section ) )
		{
			mSections.remove( section );
		}

	}

	public void removeKey( String section, String key )
	{

		if( containsKey( section, key ) )
		{
			mSections.get( section ).remove( key );

			// Keeps the load-time rule that no section is left without keys.
			if( sectionIsEmpty( section ) )
			{
				removeSection( section );
			}
		}

	}

	public void removeKey( String fullKey )
	{
		if( containsKey( fullKey ) )
		{

			String parts[] = splitFullKey( fullKey );
			removeKey( parts[0], parts[1] );

		}

	}

	public void save() throws IOException
	{
		// The empty-named section is written first so its keys stay above every header when read
		// back; each section ends with a blank line and the whole file is replaced.
		String contents = "";
		if( containsSection( "" ) )
		{
			contents += writeSection( "" );
		}

		for( String section : mSections.keySet() )
		{
			if( section.equals( "" ) )
				continue;

			contents += writeSection( section );
		}

		FileWriter writer = new FileWriter( mFilename );
		writer.write( contents );
		writer.close();
	}

	public Set<String> keySet()
	{
		HashSet<String> fullKeys = new HashSet<String>();

		for( String section : mSections.keySet() )
		{
			for( String key : mSections.get( section ).keySet() )
			{
				fullKeys.add( formatFullKey( section, key ) );
			}
		}

		return fullKeys;
	}

	/**
	 * Returns the map's live key view, so removing a name from it removes that section.
	 */
	public Set<String> getSectionNames()
	{
		return mSections.keySet();
	}

	/**
	 * Returns a copy of the key names, or null when the section does not exist.
	 */
	public Set<String> getSectionKeys( String section )
	{
		HashSet<String> keys = new HashSet<String>();

		if( !mSections.containsKey( section ) )
			return null;

		for( String key : mSections.get( section ).keySet() )
		{
			keys.add( key );
		}

		return keys;
	}

	public Set<String> getSectionKeysFull( String section )
	{
		HashSet<String> fullKeys = new HashSet<String>();

		Set<String> keys = getSectionKeys( section );

		if( keys == null )
			return null;

		for( String key : keys )
		{
			fullKeys.add( formatFullKey( section, key ) );
		}

		return fullKeys;
	}

	private String formatFullKey( String section, String key )
	{
		if( "".equals( section ) )
			return key;
		else
			return section + "/" + key;
	}

	/**
	 * Splits at the first '/', so "a/b/c" gives section "a" and key "b/c", and "/x" gives section
	 * "" and key "x".
	 */
	private String[] splitFullKey( String key )
	{
		String parts[] = new String[2];

		if( key.contains( "/" ) )
			parts = key.split( "/", 2 );
		else
		{
			parts[0] = "";
			parts[1] = key;
		}

		return parts;
	}

	/**
	 * A section that does not exist also counts as empty.
	 */
	private boolean sectionIsEmpty( String section )
	{
		if( containsSection( section ) )
		{
			if( mSections.get( section ).isEmpty() )
				return true;

			return false;
		}

		return true;
	}

	private String writeSection( String section )
	{

		String contents = "";

		if( !containsSection( section ) )
			return contents;

		IniSection sectionHashMap = mSections.get( section );

		if( section != "" )
			contents += "[" + section + "]\n";

		for( String key : sectionHashMap.keySet() )
		{
			String value = sectionHashMap.get( key );
			contents += key + "=" + value + "\n";
		}

		if( contents.length() > 0 )
			contents += "\n";

		return contents;

	}
}
