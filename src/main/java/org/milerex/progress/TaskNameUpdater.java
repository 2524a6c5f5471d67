package org.milerex.progress;

final class TaskNameUpdater implements Runnable
{
	private TaskProgressDialog tpd;
	public void run ()
	{
		TaskProgressDialog.getTaskLabel(tpd).setText(TaskProgressDialog.getTaskName(tpd));
		//if the length of the text in the label is bigger than the label width
		if (TaskProgressDialog.getDialog(tpd) != null 
				&& TaskProgressDialog.getDialog(tpd).isVisible()
				&& (TaskProgressDialog.getTaskLabel(tpd).getPreferredSize().width > TaskProgressDialog.getTaskLabel(tpd).getSize().width))
		{
			TaskProgressDialog.resizeDialog(tpd);
		}
	}
	
	public TaskNameUpdater(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
