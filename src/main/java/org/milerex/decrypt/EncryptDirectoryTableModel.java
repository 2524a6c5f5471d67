package org.milerex.decrypt;

import javax.swing.table.DefaultTableModel;

/**
 * <p>
 * Read-only table model with four string columns.
 * </p>
 * 
 */
final class EncryptDirectoryTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Column types.
	 */
    private Class<?>[] columnTypes = new Class<?>[] {
        String.class, String.class, String.class, String.class
    };
    
    /**
     * Column editable.
     */
    private boolean[] columnEditable = new boolean[] {
         false, false, false, false
    };

    /**
     * Constructor.
     * @param panel the owning directory panel
     */
	EncryptDirectoryTableModel(EncryptDirectoryPanel panel, Object[][] rows, Object[] headers) {
		super(rows, headers);
	}

	/**
	 * Get the column class.
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public final Class<?> getColumnClass(int columnIndex) {
        // Only four types exist, so a model built with more than four headers throws
        // ArrayIndexOutOfBoundsException here.
        return columnTypes[columnIndex];
    }
	
	/**
	 * Is the cell editable.
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public final boolean isCellEditable(int row, int col) {
        // Every column is read-only, so the user can edit no cell.
        return columnEditable[col];
    }
}
