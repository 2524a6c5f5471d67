/*
 * Table model for the certificate list that reports every column as String and never lets a cell
 * be edited.
 */
package org.milerex.pkcs7;

import javax.swing.table.DefaultTableModel;

final class CertificateTableModel extends DefaultTableModel
{
   private Class[]   columnTypes = new Class [] { String.class, String.class, String.class };
   /**
    * A new boolean array starts all false, so none of the three columns is editable, and a column
    * index past 2 throws.
    */
   private boolean[] cellEditable = new boolean [3];
   
   CertificateTableModel(CertificateDialog dialog, Object[][] aData, Object[] aColumnNames)
   {
      super(aData, aColumnNames);
   }
   
   public final Class getColumnClass(int columnIndex)
   {
       return columnTypes[columnIndex];
   }
   
   public final boolean isCellEditable(int rowIndex, int columnIndex)
   {
       return cellEditable[columnIndex];
   }
}
