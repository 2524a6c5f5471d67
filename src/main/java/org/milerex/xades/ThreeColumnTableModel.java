/*
 * Table model over the caller's rows and headers that reports three String columns and keeps every
 * cell read-only.
 */
package org.milerex.xades;

import javax.swing.table.DefaultTableModel;

final class ThreeColumnTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	private Class[] columnClasses = { String.class, String.class, String.class };
	/**
	 * Java fills a new boolean array with false, so isCellEditable refuses edits in all three
	 * columns.
	 */
	private boolean[] cellEditable = new boolean[3];

	ThreeColumnTableModel(XadesSignPanel clazz, Object[][] data,
			Object[] columnNames) {
		super(data, columnNames);
	}

	@Override
	public final Class getColumnClass(int columnIndex) {
		// An index above 2 throws ArrayIndexOutOfBoundsException, since only three classes are
		// listed.
		return this.columnClasses[columnIndex];
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return cellEditable[column];
	}
}
