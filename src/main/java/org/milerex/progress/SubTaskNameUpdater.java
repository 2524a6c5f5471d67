package org.milerex.progress;

final class SubTaskNameUpdater implements Runnable
{
	private TaskProgressDialog tpd;
	public void run ()
	{
		TaskProgressDialog.getSubTaskLabel(tpd).setText(TaskProgressDialog.getSubTaskName(tpd));
		//if the length of the text in the label is bigger than the label width
		if (TaskProgressDialog.getDialog(tpd)!=null 
				&& TaskProgressDialog.getDialog(tpd).isVisible()
				&&(TaskProgressDialog.getSubTaskLabel(tpd).getPreferredSize().width > TaskProgressDialog.getSubTaskLabel(tpd).getSize().width))
		{
			TaskProgressDialog.resizeDialog(tpd);
		}
	}
	
	public SubTaskNameUpdater(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
