/*
 * Table model built from the given rows and column names that reports String as the class of both
 * columns.
 */
package org.milerex.asic;

import javax.swing.table.DefaultTableModel;

final class SignatureTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * getColumnClass indexes this directly, one entry per column.
	 */
	private Class[] columnClasses = {
		String.class, String.class };

	SignatureTableModel(SignatureVerifyPanel parent, Object[][] data,
			Object[] columnNames) {
		super(data, columnNames);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final Class getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

}
