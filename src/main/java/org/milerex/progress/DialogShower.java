/*
 * Sizes, configures and shows the progress dialog: a set preferred size wins, otherwise the dialog
 * is resized to fit its contents, and modality is applied before showing.
 */
package org.milerex.progress;

import javax.swing.JOptionPane;

final class DialogShower implements Runnable
{
	private TaskProgressDialog tpd;
	public void run()
	{
		if (tpd.preferedSize != null)
		{
			TaskProgressDialog.getDialog(tpd).setSize(tpd.preferedSize);
		}
		else
		{
			TaskProgressDialog.resizeDialog(tpd);
		}
		TaskProgressDialog.getDialog(tpd).setModal(tpd.modal);
		com.asprise.util.ui.progress.h.a(
			TaskProgressDialog.getDialog(tpd),
			JOptionPane.getFrameForComponent(TaskProgressDialog.getParentComponent(tpd)));
		// Showing comes last because on a modal dialog setVisible blocks until the dialog closes.
		TaskProgressDialog.getDialog(tpd).setVisible(true);
		
	}
	public DialogShower(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
