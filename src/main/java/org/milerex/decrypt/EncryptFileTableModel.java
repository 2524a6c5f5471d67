/*
 * Table model for the file panel whose four columns all report String as their class and whose
 * cells are never editable.
 */
package org.milerex.decrypt;

import javax.swing.table.DefaultTableModel;

final class EncryptFileTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private Class[] columnClasses;
	private boolean[] editableColumns;
	
	EncryptFileTableModel(EncryptFilePanel parent, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
		this.columnClasses = new Class[] { String.class, String.class, String.class, String.class };
	    // A new boolean array is all false, so isCellEditable is false for every column; both
	    // lookups index four-entry arrays, so column indexes must be 0 to 3.
	    this.editableColumns = new boolean[columnClasses.length];
	}
	
	public final Class getColumnClass(int column) {
		return this.columnClasses[column];
	}
	
	  @Override   
	public final boolean isCellEditable(int row, int column) {   
		return this.editableColumns[column];   
	}
}
