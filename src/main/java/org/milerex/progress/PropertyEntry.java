package org.milerex.progress;

/**
 * Class representing an entry in a properties store in the ConfigFile class.
 *
 */
final class PropertyEntry
{

	/**
    * properties store in which this entry is created.
    */
   private ConfigFile store;

	/**
	 * Entry key.
	 */
	private String key;

	/**
	 * Entry value.
	 */
	private String value;

	/**
	 * Entry comment.
	 */
	private String comment;

	/**
	 * Default Constructor for class PropertyEntry.
	 *
	 * @param store
	 * 			  properties store in which this entry is created
	 * @param key
	 * 			  entry key
	 * @param value
	 * 			  entry value
	 * @param comment
	 * 			  entry comment
	 */
	public PropertyEntry(ConfigFile store, String key, String value, String comment)
	{
		super();

      this.store=store;
		this.key = key;
		this.value = value;
		// The comment is held decoded and is encoded again only in toString.
		this.comment = ConfigFile.decode(this.store,comment);
	}

	/**
	 * Resolves the first symbol in the entry value, for example entry values of type code{%NAME%}, from the store's
	 * properties.
	 * @return value of the property entry with the first symbol substituted
	 */
	public final String getResolvedValue()
	{
		String tmpValue = this.value;
		int posToken = tmpValue.indexOf("%");

		// Only the first %NAME% pair is replaced. For example, "%HOME%/certs" with HOME=/u gives
		// "/u/certs". An unknown name or a lone % leaves the value unchanged, and a replacement
		// that contains % is not resolved again.
		if (posToken >= 0 && tmpValue.indexOf("%", posToken + 1) >= 0)
		{
			int posTokenEnd = tmpValue.indexOf("%", posToken + 1);
			String propertyName = tmpValue.substring(posToken + 1, posTokenEnd);
         String propertyValue;
         if ((propertyValue = this.store.properties.getProperty(propertyName)) != null)
			{
				tmpValue = tmpValue.substring(0, posToken) + propertyValue + tmpValue.substring(posTokenEnd + 1);
			}
		}

		return tmpValue;
	}

	/**
	 * @return string representation (key = value) of the property entry, preceded by its encoded comment.
	 */
	@Override
	public final String toString()
	{
		String out = "";

		if (comment != null)
		{
			out += ConfigFile.encode(this.store,comment);
		}

		// Key and value are written as they are, joined by " = ".
		out += key + " = " + value;

		return out;
	}
}
