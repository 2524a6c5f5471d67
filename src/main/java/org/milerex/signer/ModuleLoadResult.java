package org.milerex.signer;

/**
 * The Class ModuleLoadResult.
 */
public final class ModuleLoadResult
{

	/** The valid. */
	private boolean valid;

	/** The library's absolute path. */
	private String path;

	/**
	 * Instantiates a new module load result.
	 *
	 * @param valid
	 *            the valid
	 * @param path
	 *            the library's absolute path
	 */
	public ModuleLoadResult(boolean valid, String path)
	{
		// Both fields are set only here, so a result never changes after it is built.
		this.valid = valid;
		this.path = path;
	}

	/**
	 * Checks if is valid.
	 *
	 * @return the valid
	 */
	public final boolean isValid()
	{
		return valid;
	}

	/**
	 * Gets the library's absolute path.
	 *
	 * @return the path
	 */
	public final String getPath()
	{
		return path;
	}

}
