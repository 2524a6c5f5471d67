/*
 * Resets the main progress bar to the range 0 to maximum with value zero, then builds the dialog.
 */
package org.milerex.progress;

final class ProgressInitializer implements Runnable
{
	private TaskProgressDialog tpd;
	private final int maximum;
	public void run()
	{
		TaskProgressDialog.getProgressBar(tpd).setMaximum(maximum);
		TaskProgressDialog.getProgressBar(tpd).setMinimum(0);
		TaskProgressDialog.getProgressBar(tpd).setValue(0);
		// The dialog is created only after the bar is configured, so it first appears at zero.
		TaskProgressDialog.createDialog(tpd);
	}
	
	public ProgressInitializer(TaskProgressDialog tpd, int maximum)
	{
		this.tpd=tpd;
		this.maximum=maximum;
	}
}
