/*
 * Pushes the current worked count to the main progress bar and requests closing once the work
 * reaches the total. When enabled, it also shows an estimate of the time left.
 */
package org.milerex.progress;

final class ProgressUpdater implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		TaskProgressDialog.getProgressBar(tpd).setValue(TaskProgressDialog.getWorked(tpd));
		// Uses >= so that work overshooting the total still closes the dialog.
		if (TaskProgressDialog.getWorked(tpd) >= TaskProgressDialog.getTotalWork(tpd))
		{
			TaskProgressDialog.requestClose(tpd);
		}
		// Both counts must be positive, which avoids dividing by zero and estimating with no data.
		if (tpd.displayTimeLeft
				&& TaskProgressDialog.getTotalWork(tpd) > 0
				&& TaskProgressDialog.getWorked(tpd) > 0)
		{
			// Average time per unit so far times the remaining units; e.g. 10000 ms elapsed with
			// 25 of 100 done gives 400 ms × 75 = 30000 ms.
			long estimatedTimeLeft =
				(long) (((double) (System.currentTimeMillis() - TaskProgressDialog.getStartTime(tpd))
					/ TaskProgressDialog.getWorked(tpd))
					* (TaskProgressDialog.getTotalWork(tpd) - TaskProgressDialog.getWorked(tpd)));
			String msg = "Време до завършване на процеса: " + com.asprise.util.ui.progress.g.a(estimatedTimeLeft);
			TaskProgressDialog.getTimeLeftLabel(tpd).setText(msg);
			//if the length of the text in the label is bigger than the label width
			if (TaskProgressDialog.getDialog(tpd)!=null && TaskProgressDialog.getDialog(tpd).isVisible()
					&&(TaskProgressDialog.getTimeLeftLabel(tpd).getPreferredSize().width
							> TaskProgressDialog.getTimeLeftLabel(tpd).getSize().width))
			{
				TaskProgressDialog.resizeDialog(tpd);
			}			
		}
	}
	
	public ProgressUpdater(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
