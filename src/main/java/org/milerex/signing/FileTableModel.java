/*
 * Read-only table model: rows and column names come from the constructor, and isCellEditable
 * refuses every cell.
 */
package org.milerex.signing;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

final class FileTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	FileTableModel(JPanel owner, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
