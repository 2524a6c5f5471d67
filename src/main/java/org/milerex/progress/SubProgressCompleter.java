/*
 * Fills the secondary progress bar by setting its value to whatever maximum it currently has.
 */
package org.milerex.progress;

final class SubProgressCompleter implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		TaskProgressDialog.getSubProgressBar(tpd).setValue(TaskProgressDialog.getSubProgressBar(tpd).getMaximum());
	}
	public SubProgressCompleter(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
