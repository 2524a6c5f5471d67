/*
 * Gives typed access to signer options held in the inherited settings store, each addressed by a
 * section and key pair. Getters read a boolean or integer and fall back to false or 0 whenever the
 * store returns null. Every setter writes the value together with a descriptive label and then
 * calls save at once, so each change persists by itself and several changes in a row mean several
 * saves. Options come as One and Multi variants, plus a One and Dir pair for extending.
 */
package org.milerex.signing;

import org.milerex.progress.SignerSettings;

public final class SignerOptions extends SignerSettings {
   /**
    * Passes the properties file name to SignerSettings; every accessor below works through the
    * inherited settings object.
    */
   public SignerOptions(String initialPropertiesFileName) {
      super(initialPropertiesFileName);
  
   }

   public final boolean isArchiveOne() {
      // getBoolean is called twice, once to test for null and once to unwrap, and a null result
      // yields false, so an unset flag reads as off.
      return this.settings.getBoolean("PDF_ARCHIVE_ONE", "PDF_Archive_One") != null?this.settings.getBoolean("PDF_ARCHIVE_ONE", "PDF_Archive_One").booleanValue():false;
   }

   public final void setArchiveOne(boolean isArchiveOne) {
      // The string after the value is a label passed with it; save follows straight away, so the
      // new value persists on this call.
      this.settings.setBoolean("PDF_ARCHIVE_ONE", "PDF_Archive_One", isArchiveOne, "ARCHIVE PDF ONE");
      this.settings.save();
   }

   public final boolean isOverwriteOne() {
      return this.settings.getBoolean("PDF_OVERWRITE_ONE", "PDF_Overwrite_One") != null?this.settings.getBoolean("PDF_OVERWRITE_ONE", "PDF_Overwrite_One").booleanValue():false;
   }

   public final void setOverwriteOne(boolean isOverwriteOne) {
      this.settings.setBoolean("PDF_OVERWRITE_ONE", "PDF_Overwrite_One", isOverwriteOne, "PDF OVERWRITE FILE ONE");
      this.settings.save();
   }

   public final boolean isArchiveMulti() {
      // Same null-to-false fallback as the other flags; the section and key differ only in letter
      // case and must stay unchanged to reach the same entry.
      return this.settings.getBoolean("PDF_ARCHIVE_MULTI", "PDF_Archive_Multi") != null?this.settings.getBoolean("PDF_ARCHIVE_MULTI", "PDF_Archive_Multi").booleanValue():false;
   }
   
   public final void setArchiveMulti(boolean isArchiveMulti) {
      // Saving here and in every other setter means a form writing all options triggers one save
      // per option.
      this.settings.setBoolean("PDF_ARCHIVE_MULTI", "PDF_Archive_Multi", isArchiveMulti, "ARCHIVE PDF MULTI");
      this.settings.save();
   }
   
   public final boolean isAddSignatureMulti() {
      return this.settings.getBoolean("PDF_ADD_SIGNATURE_MULTI", "PDF_Add_Signature_Multi") != null?this.settings.getBoolean("PDF_ADD_SIGNATURE_MULTI", "PDF_Add_Signature_Multi").booleanValue():false;
   }

   public final void setAddSignatureMulti(boolean isAddSignature) {
      this.settings.setBoolean("PDF_ADD_SIGNATURE_MULTI", "PDF_Add_Signature_Multi", isAddSignature, "ADD SIGNATURE TO MULTI PDF");
      this.settings.save();
   }

   public final boolean isOverwriteMulti() {
      return this.settings.getBoolean("PDF_OVERWRITE_MULTI", "PDF_Overwrite_Multi") != null?this.settings.getBoolean("PDF_OVERWRITE_MULTI", "PDF_Overwrite_Multi").booleanValue():false;
   }

   public final void setOverwriteMulti(boolean isOverwriteMulti) {
      this.settings.setBoolean("PDF_OVERWRITE_MULTI", "PDF_Overwrite_Multi", isOverwriteMulti, "PDF OVERWRITE FILE MULTI");
      this.settings.save();
   }

   public final boolean isSignerRoleOne() {
      return this.settings.getBoolean("PDF_SIGNERROLE_ONE", "PDF_SignerRole_One") != null?this.settings.getBoolean("PDF_SIGNERROLE_ONE", "PDF_SignerRole_One").booleanValue():false;
   }

   public final void setSignerRoleOne(boolean isSignerRoleOne) {
      this.settings.setBoolean("PDF_SIGNERROLE_ONE", "PDF_SignerRole_One", isSignerRoleOne, "PDF SIGNER ROLE ONE");
      this.settings.save();
   }

   public final int getSignerRoleValueOne() {
      // A null integer maps to 0, so an unset role value and an explicit 0 look the same to
      // callers.
      return this.settings.getInteger("PDF_SIGNERROLE_VALUE_ONE", "PDF_Signer_Role_Value_One") != null?this.settings.getInteger("PDF_SIGNERROLE_VALUE_ONE", "PDF_Signer_Role_Value_One").intValue():0;
   }

   public final void setSignerRoleValueOne(int signerRoleValueOne) {
      // Stores the integer under its section and key with a label, then saves immediately like the
      // boolean setters.
      this.settings.setInteger("PDF_SIGNERROLE_VALUE_ONE", "PDF_Signer_Role_Value_One", signerRoleValueOne, "PDF SIGNER ROLE VALUE ONE");
      this.settings.save();
   }

   public final boolean isSignerRoleMulti() {
      return this.settings.getBoolean("PDF_SIGNERROLE_MULTI", "PDF_SignerRole_Multi") != null?this.settings.getBoolean("PDF_SIGNERROLE_MULTI", "PDF_SignerRole_Multi").booleanValue():false;
   }

   public final void setSignerRoleMulti(boolean isSignerRoleMulti) {
      this.settings.setBoolean("PDF_SIGNERROLE_MULTI", "PDF_SignerRole_Multi", isSignerRoleMulti, "PDF SIGNER ROLE MULTI");
      this.settings.save();
   }

   public final int getSignerRoleValueMulti() {
      // The Multi role value is kept under its own section, separate from the One value, so the
      // two can differ.
      return this.settings.getInteger("PDF_SIGNERROLE_VALUE_MULTI", "PDF_Signer_Role_Value_Multi") != null?this.settings.getInteger("PDF_SIGNERROLE_VALUE_MULTI", "PDF_Signer_Role_Value_Multi").intValue():0;
   }

   public final void setSignerRoleValueMulti(int signerRoleValueMulti) {
      this.settings.setInteger("PDF_SIGNERROLE_VALUE_MULTI", "PDF_Signer_Role_Value_Multi", signerRoleValueMulti, "PDF SIGNER ROLE VALUE MULTI");
      this.settings.save();
   }

   public final boolean isExtendOne() {
      // Unlike the PDF_ flags, the two extend flags share one OPTIONS section and are told apart
      // only by the keys EXTEND_ONE and EXTEND_DIR.
      return this.settings.getBoolean("OPTIONS", "EXTEND_ONE") != null?this.settings.getBoolean("OPTIONS", "EXTEND_ONE").booleanValue():false;
   }

   public final void setExtendOne(boolean isExtendOne) {
      // Both extend setters pass the same label text; only the key separates the two stored
      // entries.
      this.settings.setBoolean("OPTIONS", "EXTEND_ONE", isExtendOne, "FLAG FOR EXTENDING SIGNATURE");
      this.settings.save();
   }

   public final boolean isExtendDir() {
      return this.settings.getBoolean("OPTIONS", "EXTEND_DIR") != null?this.settings.getBoolean("OPTIONS", "EXTEND_DIR").booleanValue():false;
   }

   public final void setExtendDir(boolean isExtendDir) {
      // Writes under EXTEND_DIR, so it never changes the value isExtendOne reads.
      this.settings.setBoolean("OPTIONS", "EXTEND_DIR", isExtendDir, "FLAG FOR EXTENDING SIGNATURE");
      this.settings.save();
   }
}
