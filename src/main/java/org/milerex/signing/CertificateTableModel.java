/*
 * Read-only table model: each of its three columns reports String and no cell is editable, while
 * rows and headers come from the constructor.
 */
package org.milerex.signing;

import javax.swing.table.DefaultTableModel;

final class CertificateTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;
	
	private Class[] columnClasses = {
			String.class, String.class, String.class
		};
	
	/**
	 * Every entry defaults to false; a column index past 2 throws.
	 */
	private boolean[] cellEditable = new boolean[3];

	CertificateTableModel(CertificateDialog cd, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}
	
	public final Class getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}
	
	public final boolean isCellEditable(int row, int column) {
		return cellEditable[column];
	}
}
