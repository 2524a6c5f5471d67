/*
 * Table model for the panel's table. It reports every column as String and makes no cell editable,
 * so only code changes the cells.
 */
package org.milerex.app;

import javax.swing.table.DefaultTableModel;

final class DecryptDirectoryTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("rawtypes")
	private Class[] columnClasses = new Class[] {
			String.class, String.class, String.class };
	private boolean[] editableColumns = new boolean[] { false, false, false };
	
	DecryptDirectoryTableModel(DecryptDirectoryPanel dp, Object[][] data, Object[] column) {
		super(data, column);
	}

	@Override
	public final Class getColumnClass(int columnIndex) {
		// Both arrays have three entries, so a column index of 3 or more throws.
		return columnClasses[columnIndex];
	}
	
	@Override
	public final boolean isCellEditable(int row, int columnIndex) {
		return editableColumns[columnIndex];
	}
}
