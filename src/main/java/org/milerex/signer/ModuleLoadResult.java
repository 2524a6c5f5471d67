package org.milerex.signer;

/**
 * The Class ModuleLoadResult.
 */
public final class ModuleLoadResult
{

	/** The valid. */
	private boolean valid;

	/** The message. */
	private String message;

	/**
	 * Instantiates a new module load result.
	 *
	 * @param valid
	 *            the valid
	 * @param message
	 *            the message
	 */
	public ModuleLoadResult(boolean valid, String message)
	{
		this.valid = valid;
		this.message = message;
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
	 * Gets the message.
	 *
	 * @return the message
	 */
	public final String getMessage()
	{
		return message;
	}

}
