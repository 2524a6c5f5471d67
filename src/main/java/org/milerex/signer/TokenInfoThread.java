/*
 * Reads a token's info on its own thread, so a caller can join with a time limit and then check
 * the result, the error and the loading flag.
 */
package org.milerex.signer;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

final class TokenInfoThread extends Thread
{
	private TokenInfo	tokenInfo;

	private boolean		loading	= false;

	private Token		token		= null;

	private TokenException error;

	public TokenInfoThread(Token token)
	{
		this.token = token;
	}

	/**
	 * Gets the token info.
	 *
	 * @return the tokenInfo
	 */
	public final TokenInfo getTokenInfo()
	{
		return tokenInfo;
	}

	/**
	 * Checks if is loading.
	 *
	 * @return the loading
	 */
	public final boolean isLoading()
	{
		return loading;
	}

	/**
	 * @return the error
	 */
	public final TokenException getError()
	{
		return error;
	}

	@Override
	public final void run()
	{
		try
		{
			// If getTokenInfo never returns, loading stays true, which lets a caller tell a hung
			// read from a failed one.
			this.loading = true;
			tokenInfo = this.token.getTokenInfo();
			this.loading = false;
		}
		catch (TokenException e)
		{
			this.loading = false;
			this.error = e;
			CardConnector.log.error(e.getMessage());
		}
	}
}
