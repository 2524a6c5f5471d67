/*
 * Read-only table model for signature rows: data and headers come from the constructor, and no
 * cell can be edited.
 */
package org.milerex.signing;

import javax.swing.table.DefaultTableModel;

final class SignatureTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	SignatureTableModel(PdfVerifyPanel panel, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
