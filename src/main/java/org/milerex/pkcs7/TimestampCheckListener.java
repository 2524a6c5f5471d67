/*
 * When the secure timestamp checkbox becomes checked, opens a small credentials window prefilled
 * with the user and password saved in the dialog's settings. The labels come from the dialog's
 * message bundle. The window's OK button hands the panel and window to TimestampTestListener,
 * which stores the credentials; its cancel button gets a CloseFrameListener.
 */
package org.milerex.pkcs7;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.milerex.ui.CredentialsPanel;

final class TimestampCheckListener implements ActionListener {

	private TimestampDialog dialog;

	TimestampCheckListener(TimestampDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {

		AbstractButton abstractButton = (AbstractButton) e.getSource();
		// Unchecking opens nothing; the checkbox state itself is saved only when
		// TimestampOkListener runs.
		if (abstractButton.isSelected()) {
			JFrame frame = new JFrame(dialog.messages.getString("tsframe_10"));
			frame.setBounds(new Rectangle(10, 10, 280, 150));
			frame.getContentPane().setLayout(null);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setResizable(false);
			final CredentialsPanel credentialsPanel = new CredentialsPanel(
					dialog.messages.getString("tsframe_11"),
					dialog.messages.getString("tsframe_12"),
					dialog.settings.getTsUser(),
					dialog.settings.getTsPass());
			credentialsPanel.setBounds(0, 0, 255, 65);
			frame.getContentPane().add(credentialsPanel);
			final JButton okTestButton = new JButton(
					dialog.messages.getString("tsframe_13"));
			okTestButton.setBounds(110, 80, 65, 30);
			okTestButton.addActionListener(new TimestampTestListener(
					dialog, credentialsPanel, frame));
			frame.getContentPane().add(okTestButton);

			final JButton cancelTestButton = new JButton(
					dialog.messages.getString("tsframe_14"));
			cancelTestButton.setBounds(180, 80, 65, 30);
			cancelTestButton
					.addActionListener(new CloseFrameListener(dialog, frame));
			frame.getContentPane().add(cancelTestButton);
			// Centered on the timestamp dialog; under the null layout, every child relies on the
			// bounds set above.
			frame.setLocationRelativeTo(dialog);
			frame.setVisible(true);
		}
	}

}
