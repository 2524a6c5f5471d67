/*
 * Table model whose rows and headers come from the constructor arrays, with every column typed as
 * String.
 */
package org.milerex.xades;

import javax.swing.table.DefaultTableModel;

final class CertificateTableModel extends DefaultTableModel
{

	private static final long serialVersionUID = 1L;

	private Class[] columnTypes = new Class[] { String.class, String.class, String.class };
	/**
	 * Left all false, so no cell in columns 0 to 2 can be edited; a higher column index throws
	 * here and in getColumnClass.
	 */
	private boolean[] editable = new boolean[3];

	CertificateTableModel(CertificateDialog dialog, Object[][] objects, Object[] columnNames)
	{
		super(objects, columnNames);
	}

	@Override
	public final Class getColumnClass(int columnIndex)
	{
		return this.columnTypes[columnIndex];
	}

	@Override
	public final boolean isCellEditable(int row, int column)
	{
		return this.editable[column];
	}

}
