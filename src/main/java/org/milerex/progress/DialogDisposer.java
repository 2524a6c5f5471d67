/*
 * Runnable that disposes the progress dialog's window, releasing its native screen resources.
 */
package org.milerex.progress;

final class DialogDisposer implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		TaskProgressDialog.getDialog(tpd).dispose();
	}
	public DialogDisposer(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
