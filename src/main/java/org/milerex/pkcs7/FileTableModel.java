package org.milerex.pkcs7;

import javax.swing.table.DefaultTableModel;

/**
 * The Class FileTableModel.
 */
final class FileTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	/** The editable columns. */
	private boolean[] editableColumns = new boolean[3];

	/**
	 * Instantiates a new file table model.
	 *
	 * @param data
	 *            the data
	 * @param columnNames
	 *            the column names
	 */
	FileTableModel(final SignerPanel signerPanel, final Object[][] data, final Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public final boolean isCellEditable(final int row, final int column) {
		return this.editableColumns[column];
	}
}// FileTableModel
