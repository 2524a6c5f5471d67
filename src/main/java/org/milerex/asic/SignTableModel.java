/*
 * Swing table model for three columns of rows, where each column reports String as its class and
 * no cell can be edited.
 */
package org.milerex.asic;

import javax.swing.table.DefaultTableModel;

final class SignTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;
    private Class[] columnClasses = {String.class, String.class, String.class};
    /**
     * Java fills a new boolean array with false, so every cell stays read-only; a column index
     * above 2 throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] editableColumns = new boolean[3];

    SignTableModel(SignPanel dirPanel, Object[][] data, Object[] columns) {
        super(data, columns);
    }

    public final Class getColumnClass(int columnIndex) {
        return this.columnClasses[columnIndex];
    }

    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return this.editableColumns[columnIndex];
    }
}
