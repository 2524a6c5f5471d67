/*
 * Handles a cancel action by marking the dialog canceled and disabling its cancel button so it
 * cannot be pressed again.
 */
package org.milerex.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener
{
	private TaskProgressDialog tpd;
	public void actionPerformed(ActionEvent e)
	{
		tpd.setCanceled(true);
		TaskProgressDialog.getCancelButton(tpd).setEnabled(false);
	}
	public CancelListener(TaskProgressDialog tpd)
	{
		this.tpd=tpd;
	}
}
