/*
 * Table model for the single-PDF file table. Both columns report String as their class, and
 * isCellEditable returns false for both, so users cannot edit cells in place.
 */
package org.milerex.app;

import javax.swing.table.DefaultTableModel;

final class FileTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private Class[] columnTypes = new Class[] { String.class, String.class };
	private boolean[] editableColumns = new boolean[] { false, false };

	FileTableModel(EncryptFilePanel findPanel, Object[][] objects, Object[] columns) {
		super(objects, columns);
	}

	@Override
	public final Class getColumnClass(int columnIndex) {
		return columnTypes[columnIndex];
	}

	@Override
	public final boolean isCellEditable(int row, int col) {
		return editableColumns[col];
	}
}
