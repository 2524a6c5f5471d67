/*
 * Keeps every cell read-only, because the two editableColumns flags start false and nothing
 * changes them, so the file row cannot be edited.
 */
package org.milerex.pkcs7;

import javax.swing.table.DefaultTableModel;

final class VerifyFileTableModel extends DefaultTableModel {
	
	private static final long serialVersionUID = 1L;
	private boolean[] editableColumns = new boolean[2];

	VerifyFileTableModel(SignatureVerifierPanel panel, Object[][] data,
			Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return this.editableColumns[column];
	}
}
