/*
 * Saves the selected certificate source as the trust method for the dialog's mode, then closes the
 * dialog.
 */
package org.milerex.xades;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmListener implements ActionListener
{
	private CertificateDialog dialog;

	ConfirmListener(CertificateDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// stores the selected trust method in the options
		
		
		boolean signing = this.dialog.mode.equalsIgnoreCase("signing");
		
		// Store gives 1, the European list 2 and anything else 3, so with no radio button selected
		// the file method is saved.
		if (signing )
		{
			if (this.dialog.storeRadio.isSelected())
		    {
				this.dialog.options.setTrustMethodSigning(1);
		    }
			else if (this.dialog.europeRadio.isSelected())
			{
				this.dialog.options.setTrustMethodSigning(2);
			}
			else
			{
				this.dialog.options.setTrustMethodSigning(3);
			}
			
		}
		else
		{
			
			if (this.dialog.storeRadio.isSelected())
		    {
				this.dialog.options.setTrustMethodValidating(1);
		    }
			else if (this.dialog.europeRadio.isSelected())
			{
				this.dialog.options.setTrustMethodValidating(2);
			}
			else
			{
				this.dialog.options.setTrustMethodValidating(3);
			}
			
			
		}
		
		// Disposing closes the window; the new value stays in the shared options object.
		dialog.dispose();
	}
}
