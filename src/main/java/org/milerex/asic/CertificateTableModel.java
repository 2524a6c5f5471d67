/*
 * Table model that shows rows and headers given at construction, with three columns that all
 * report String as their class and never allow cell editing.
 */
package org.milerex.asic;

import javax.swing.table.DefaultTableModel;

final class CertificateTableModel extends DefaultTableModel {
   private static final long serialVersionUID = 1L;
   private Class[] columnClasses = new Class[] { String.class, String.class, String.class };
   private boolean[] editableColumns = new boolean[] { false, false, false };

   /**
    * A columnIndex of three or more throws ArrayIndexOutOfBoundsException, so column count must
    * match these arrays.
    */
   public final Class getColumnClass(int columnIndex) {
      return columnClasses[columnIndex];
   }

   public final boolean isCellEditable(int rowIndex, int columnIndex) {
      return editableColumns[columnIndex];
   }

   CertificateTableModel(CertificateDialog dialog, Object[][] objects, Object[] objectArray) {
      super(objects, objectArray);
   }
}
