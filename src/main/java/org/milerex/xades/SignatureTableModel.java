/*
 * Table model with two columns whose class is always reported as String, so a JTable renders and
 * edits their cells as text.
 */
package org.milerex.xades;

import javax.swing.table.DefaultTableModel;

final class SignatureTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	private Class[] columnClasses = new Class[] { String.class, String.class };
    
    SignatureTableModel(Object[][] rows, Object[] columnNames) {
		super(rows, columnNames);
	}
    @Override
    public final Class getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }
}
