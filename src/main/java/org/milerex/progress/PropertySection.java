package org.milerex.progress;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Configuration file part: a named [Section] holding its entries in insertion order.
 *
 */
final class PropertySection
{

	/**
    * properties store which this section belongs to.
    */
   private ConfigFile store;

    /**
    * section name.
    */
	private String name;

	/**
	 * section comment.
	 */
	private String comment;

	/**
	 * entries in this section.
	 */
	private LinkedHashMap<String, PropertyEntry> entries;

	/**
	 * Default Constructor for class PropertySection.
	 *
    * @param store
    *         properties store which this section belongs to
	 * @param name
	 * 			  section name
	 */
	public PropertySection(ConfigFile store, String name)
	{
		super();

      this.store=store;
		this.name = name;
		// Insertion order sets the write order in toString. Putting an existing key replaces its
		// entry but keeps its first position.
		entries = new LinkedHashMap<String, PropertyEntry>();
	}

	/**
	 * Default Constructor for class PropertySection.
	 *
    * @param store
    *         properties store which this section belongs to
	 * @param name
	 * 			  section name
	 * @param comment
	 * 			  section comment
	 */
	public PropertySection(ConfigFile store, String name, String comment)
	{
		super();

      this.store=store;
		this.name = name;
		// The comment is held decoded and is encoded again when written.
		this.comment = ConfigFile.decode(this.store, comment);
		entries = new LinkedHashMap<String, PropertyEntry>();
	}

	/**
	 * Remove entry if existing.
	 * @param key
	 * 			  entry key
	 */
	public final void removeEntry(String key)
	{
		if (entries.containsKey(key))
		{
			entries.remove(key);
		}
	}

	/**
	 * Put a new entry into the section.
	 *
	 * @param key
	 * 			  entry key
	 * @param value
	 * 			  entry value
	 * @param comment
	 * 			  entry comment
	 */
	public final void putEntry(String key, String value, String comment)
	{
		entries.put(key, new PropertyEntry(this.store, key, value, comment));
	}

	/**
	 * Get an entry by key name.
    * @param key entry key
    * @return PropertyEntry
	 */
	public final PropertyEntry getEntry(String key)
	{
		// Returns null when the key is absent.
		PropertyEntry entry = null;

		if (entries.containsKey(key) == true)
		{
			entry = this.entries.get(key);
		}

		return entry;
	}

	/**
	 * @return properties section as a string.
	 */
	@Override
	public final String toString()
	{
		StringBuffer out = new StringBuffer();

		if (comment != null)
		{
			out.append(ConfigFile.encode(this.store, comment));
		}

		// Lines always end in CRLF, whatever the platform.
		out.append("[").append(name).append("]\r\n");

		Set entrySet;
		Iterator itrEntrySet;

		// A LinkedHashMap never returns a null key set or iterator, so every entry is written.
		if (((entrySet = entries.keySet()) != null) && ((itrEntrySet = entrySet.iterator()) != null))
		{
			while (itrEntrySet.hasNext())
			{
				out.append(entries.get(itrEntrySet.next()).toString()).append("\r\n");
			}
		}

		return out.toString();
	}
}
