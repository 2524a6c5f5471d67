/*
 * Table model for two String-typed columns in which no cell is editable, because editableColumns
 * starts all false and is never set.
 */
package org.milerex.pkcs7;

import javax.swing.table.DefaultTableModel;

final class SignFileTableModel extends DefaultTableModel
{
    private Class[] columnClasses = { String.class, String.class };
    private boolean[] editableColumns = new boolean[2];

    SignFileTableModel(SignPanel signPanel, Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    /**
     * Only indexes 0 and 1 are valid; a higher column index throws ArrayIndexOutOfBoundsException.
     */
    public final Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public final boolean isCellEditable(int row, int column)
    {
        return editableColumns[column];
    }
}
