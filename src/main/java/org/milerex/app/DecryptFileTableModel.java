/*
 * Table model for the decryption panel's file table: both columns report String as their class and
 * no cell can be edited, so paths and sizes change only through setValueAt calls in code.
 */
package org.milerex.app;

import javax.swing.table.DefaultTableModel;

final class DecryptFileTableModel extends DefaultTableModel {

    
	private static final long serialVersionUID = 1L;
	private Class[] columnTypes = new Class[] { String.class, String.class };
	private boolean[] cellEditable = new boolean[] { false, false };

	DecryptFileTableModel(final DecryptFilePanel decryptPanel,
			final Object[][] data, final Object[] columnNames) {

		super(data, columnNames);
	}

	@Override
	public final Class getColumnClass(final int columnIndex) {

		return columnTypes[columnIndex];
	}

	@Override
	public final boolean isCellEditable(final int row,
			final int columnIndex) {

		return cellEditable[columnIndex];
	}
}
