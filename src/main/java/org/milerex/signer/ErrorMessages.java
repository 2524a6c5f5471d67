/*
 * Loads the localized error texts once, when the class is first initialized, and keeps them in a
 * public static array. The file is chosen by the language code of the locale from LocaleProvider
 * and read from the languages folder under the working directory. Read and close failures are
 * logged, not rethrown.
 */
package org.milerex.signer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * The Class ErrorMessages.
 */
public class ErrorMessages
{

	/** The Constant log. */
	private static final Logger log = Logger.getLogger(ErrorMessages.class.getName());

	/** The error messages. */
	public static String[] errorMessages = null;

	// Load the error messages for the current locale
	static
	{
		org.milerex.locale.LocaleProvider localeProvider =
				new org.milerex.locale.LocaleProvider();
		Reader reader = null;
		ResourceBundle rBundle = null;
		try
		{
			// For a locale whose language is "en", this gives user.dir +
			// "/languages/Errors_en.properties".
			String errorFilePath =
					System.getProperty("user.dir") + "/languages/" + "Errors_"
							+ localeProvider.getLocale().getLanguage()
							+ ".properties";
			// The Reader form of PropertyResourceBundle takes its characters from this reader, so
			// the file is decoded as UTF-8.
			reader =
					new BufferedReader(
							new InputStreamReader(
									new FileInputStream(
											errorFilePath),
									Charset.forName("UTF-8")));

			rBundle = new PropertyResourceBundle(reader);
		}
		catch (FileNotFoundException e)
		{
			log.error(e.getMessage(), e);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The bundle has already loaded every property, so closing the reader here does not
			// affect it.
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException e)
			{
				log.error(e.getMessage());
			}
		}

		// The array order follows this key list, so index 0 is errJavaException and index 28 is
		// errSmartCardLocked. Inserting or reordering keys shifts every later index, and a key
		// missing from the file makes getString throw MissingResourceException.
		errorMessages =
				new String[]
							{
								rBundle.getString("errJavaException"),
								rBundle.getString("errFilesSetNoAllRead"),
								rBundle.getString("errFilesSetNotAllSigned"),
								rBundle.getString("errNoFileSigned"),
								rBundle.getString("errUidMissing"),
								rBundle.getString("errFileSrcDirMissing"),
								rBundle.getString("errFileMissing"),
								rBundle.getString("errSrcDirMissing"),
								rBundle.getString("errDstDirMissing"),
								rBundle.getString("errConfigFileMissing"),
								rBundle.getString("errCardReaderMissing"),
								rBundle.getString("errSmartCardMissing"),
								rBundle.getString("errNoCmdLineParams"),
								rBundle.getString("errUnknownCmdLineParam"),
								rBundle.getString("errNoCertSelected"),
								rBundle.getString("errUserSignCancel"),
								rBundle.getString("errSCManagerNotRunning"),
								rBundle.getString("errParsingPKCS11Config"),
								rBundle.getString("errSmartCardLogin"),
								rBundle.getString("errErrorReadingFile"),
								rBundle.getString("errOutOfMemoryReadingFile"),
								rBundle.getString("errFileListMissing"),
								rBundle.getString("errCreateDirectory"),
								rBundle.getString("errPDFFormat"),
								rBundle.getString("errPrivateKey"),
								rBundle.getString("errNoTSAResponse"),
								rBundle.getString("errNoCertValidationMethod"),
								rBundle.getString("errNoCRLFileSpecified"),
								rBundle.getString("errSmartCardLocked")
							};
	}
}
