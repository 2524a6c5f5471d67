/*
 * Prepares the dialog for a new sub-task on the Swing event thread, reading and changing its
 * components only through TaskProgressDialog's static accessors. While the sub-task bar is not yet
 * in the panel, it re-adds every row in one column with the sub-task label and bar below the main
 * bar, then grows the dialog if the panel no longer fits. Once the bar is in the panel, later runs
 * skip the rebuild and only reset the sub-task bar's range and label text.
 */
package org.milerex.progress;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

final class SubTaskStarter implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		Dimension preferredSize;
		if (!TaskProgressDialog.getPanel(tpd).isAncestorOf(TaskProgressDialog.getSubProgressBar(tpd)))
		{
			// GridBagConstraints.RELATIVE puts each component in the row after the last one added,
			// so the sub-task rows can land between the main bar and the time-left label only by
			// clearing the panel and adding the whole column again in order.
			TaskProgressDialog.getPanel(tpd).removeAll();
			// Row 0 stays free for the top component that beginTask places there.
			TaskProgressDialog.getPanel(tpd).add(
				TaskProgressDialog.getTaskLabel(tpd),
				new GridBagConstraints(
					0,
					1,
					1,
					1,
					0,
					0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(5, 10, 0, 10),
					0,
					0));
			TaskProgressDialog.getPanel(tpd).add(
				TaskProgressDialog.getProgressBar(tpd),
				new GridBagConstraints(
					0,
					GridBagConstraints.RELATIVE,
					1,
					1,
					1,
					0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(5, 10, 10, 10),
					40,
					0));
			TaskProgressDialog.getPanel(tpd).add(
				TaskProgressDialog.getSubTaskLabel(tpd),
				new GridBagConstraints(
					0,
					GridBagConstraints.RELATIVE,
					1,
					1,
					1,
					0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0, 10, 5, 10),
					40,
					0));
			TaskProgressDialog.getPanel(tpd).add(
				TaskProgressDialog.getSubProgressBar(tpd),
				new GridBagConstraints(
					0,
					GridBagConstraints.RELATIVE,
					1,
					1,
					1,
					0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0, 10, 20, 10),
					40,
					0));
			// The negative top inset pulls the time-left label 10 pixels up toward the bar above
			// it.
			TaskProgressDialog.getPanel(tpd).add(
				TaskProgressDialog.getTimeLeftLabel(tpd),
				new GridBagConstraints(
					0,
					GridBagConstraints.RELATIVE,
					1,
					1,
					0,
					0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(-10, 10, 10, 10),
					0,
					0));
			if (tpd.cancellable)
			{
				TaskProgressDialog.getPanel(tpd).add(
					TaskProgressDialog.getCancelButton(tpd),
					new GridBagConstraints(
						0,
						GridBagConstraints.RELATIVE,
						1,
						1,
						0,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE,
						new Insets(0, 10, 10, 10),
						0,
						0));
			}
			if (tpd.displayTimeLeft)
			{
				TaskProgressDialog.getTimeLeftLabel(tpd).setFont(new Font("Dialog", Font.PLAIN, 10));
			}
			// Layout is recomputed first so the preferred size read next counts the new rows.
			TaskProgressDialog.getPanel(tpd).validate();
			preferredSize = TaskProgressDialog.getPanel(tpd).getPreferredSize();
			Dimension size = TaskProgressDialog.getPanel(tpd).getSize();
			// Either dimension being too small is enough, e.g. a preferred height of 180 against a
			// current 120.
			if (preferredSize.width > size.width || preferredSize.height > size.height)
			{
				TaskProgressDialog.resizeDialog(tpd);
			}
		}
		// This runs for every sub-task, so each later sub-task gets its own range from 0 to its
		// total.
		TaskProgressDialog.getSubProgressBar(tpd).setMinimum(0);
		TaskProgressDialog.getSubProgressBar(tpd).setMaximum(TaskProgressDialog.getSubTotalWork(tpd));
		TaskProgressDialog.getSubTaskLabel(tpd).setText(TaskProgressDialog.getSubTaskName(tpd));
	}
	
	public SubTaskStarter(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
