/*
 * Table model for the directory table: each of the three columns reports String as its class.
 * Since editableColumns is a new boolean array whose entries default to false, no cell can be
 * edited by the user, and values change only through setValueAt calls in code.
 */
package org.milerex.app;

import javax.swing.table.DefaultTableModel;

/**
 * Model of this table
 *
 */
final class EncryptDirectoryTableModel extends DefaultTableModel
{
  private static final long serialVersionUID = 1L;
  private Class[] columnClasses= {String.class, String.class, String.class};
  private boolean[] editableColumns= new boolean[3];

  EncryptDirectoryTableModel(final EncryptDirectoryPanel parent, final Object[][] data, final Object[] headers)
  {
    super(data, headers);
  }

  @Override
  public final Class getColumnClass(final int columnIndex)
  {
    return columnClasses[columnIndex];
  }

  @Override
  public final boolean isCellEditable(final int row, final int column)
  {
    return editableColumns[column];
  }
}
