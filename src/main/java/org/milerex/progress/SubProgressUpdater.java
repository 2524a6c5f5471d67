/*
 * Copies the current sub-task worked count into the secondary progress bar's value when run.
 */
package org.milerex.progress;

final class SubProgressUpdater implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		TaskProgressDialog.getSubProgressBar(tpd).setValue(TaskProgressDialog.getSubWorked(tpd));
	}
	public SubProgressUpdater(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
