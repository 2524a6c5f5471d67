package org.milerex.progress;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out all files except for directories and those type
 * extensions that it knows about.
 */
public final class CertFileFilter extends FileFilter
{

	/**
	 * extensions allowed.
	 */
	private Hashtable extensions = null;

	/**
	 * description of type allowed.
	 */
	private String description = null;

	/**
	 * full description.
	 */
	private String cachedDescription = null;

	/**
	 * Flag for show extensions in description.
	 */
	private boolean showExtensions = true;

	/**
	 * Default Constructor for class CertFileFilter.
	 */
	public CertFileFilter()
	{
		// The table is created here, so accept and getDescription can read it before any extension
		// is added.
		super();

		extensions = new Hashtable();
	}

	/**
	 * Return true if this file should be shown in the directory pane, false if it shouldn't.
	 *
	 * @param file
	 * 			  Pathname of the file
	 */
	@Override
	public final boolean accept(File file)
	{
		if (file != null)
		{
			// Directories always pass so the chooser can still move through folders.
			if (file.isDirectory())
			{
				return true;
			}

			String extension = null;

			// Matching ignores case because getExtension and addExtension both lower-case. A file
			// without an extension never passes.
			if (((extension = getExtension(file)) != null) && extensions.get(getExtension(file)) != null)
			{
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Return the extension portion of the file's name.
	 *
	 * @param file
	 * 			  Pathname of the file
	 * @return File name extension
	 */
	private static String getExtension(File file)
	{
		if (file != null)
		{
			String filename = file.getName();
			int i = filename.lastIndexOf('.');

			// i > 0 gives a leading-dot name such as ".profile" no extension, and a trailing dot
			// is rejected too. For example, "cert.PEM" yields "pem".
			if ((i > 0) && (i < (filename.length() - 1)))
			{
				return filename.substring(i + 1).toLowerCase();
			}
		}

		return null;
	}

	/**
	 * Adds a filetype "dot" extension to filter against.
	 *
	 * For example: the following code will create a filter that filters out all files except those that end in ".jpg"
	 * and ".tif":
	 *
	 *      [CODE:JAVA]
	 *         CertFileFilter filter = new CertFileFilter();
	 *        filter.addExtension("jpg");
	 *        filter.addExtension("tif");
	 *      [/CODE]
	 *
	 * @param extension
	 * 			  File name extension
	 */
	public final void addExtension(String extension)
	{
		if (extensions == null)
		{
			extensions = new Hashtable(5);
		}

		// The value is only a marker. Adding the same extension twice keeps one key. Clearing the
		// cache makes getDescription rebuild the text.
		extensions.put(extension.toLowerCase(), this);
		cachedDescription = null;
	}

	/**
	 * Returns the human readable description of this filter.
	 * @return Description of this file filter
	 */
	@Override
	public final String getDescription()
	{
		if (cachedDescription == null)
		{
			if ((description != null) && !showExtensions)
			{
				cachedDescription = description;
				return cachedDescription;
			}

			// For example, description "Certs" with pem and crt gives "Certs (.pem, .crt)". The
			// order follows Hashtable key enumeration, not the order of addition. With no
			// extensions it is "Certs ()".
			cachedDescription = (description == null) ? "(" : description + " (";

			// build the description from the extension list
			Enumeration extensionsEnum = extensions.keys();

			if (extensionsEnum.hasMoreElements())
			{
				cachedDescription += "." + extensionsEnum.nextElement();

				while (extensionsEnum.hasMoreElements())
				{
					cachedDescription += ", ." + extensionsEnum.nextElement();
				}
			}

			cachedDescription += ")";
		}

		return cachedDescription;
	}

	/**
	 * Sets the human readable description of this filter. For example: filter.setDescription("Gif and JPG Images");
	 *
	 * @param description
	 * 			  description of the filter
	 */
	public final void setDescription(String description)
	{
		this.description = description;
		cachedDescription = null;
	}
}
