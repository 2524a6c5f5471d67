/*
 * Persists XADES signing options as entries in the OPTIONS_XADES section of the inherited settings
 * object, passing the constructor's file path to SignerSettings. Each getter reads one key and
 * falls back to false or 0 when the lookup yields null, so an unset key never causes an unboxing
 * error. Each setter writes its key with a descriptive text and saves at once, so every change is
 * persisted on its own. Most options come as pairs with ONE and DIR suffixes that are stored and
 * read independently.
 */
package org.milerex.xades;

import org.milerex.progress.SignerSettings;

public final class XadesOptions extends SignerSettings
{

    public XadesOptions(String filePath) {
		super(filePath);
	}
    
    
    public final boolean getOverwriteOne(){
    	// The key is looked up twice, once for the null check and again for the value that is then
    	// unboxed; an unset key gives false.
    	return (this.settings.getBoolean("OPTIONS_XADES", "OVERWRITE_ONE") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "OVERWRITE_ONE") : false;
    }
    public final void setOverwriteOne(boolean idx){
		this.settings.set("OPTIONS_XADES", "OVERWRITE_ONE", idx, "XADES OVERWRITE FILE IF DESTINATION EXIST");
        // Saving right after each set means calling several setters in a row saves the settings
        // once per call.
        this.settings.save();
    }
    
    public final boolean getOverwriteDir(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "OVERWRITE_DIR") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "OVERWRITE_DIR") : false;
    }
    public final void setOverwriteDir(boolean idx){
		// Shares its description text with OVERWRITE_ONE, but writes a separate key.
		this.settings.set("OPTIONS_XADES", "OVERWRITE_DIR", idx, "XADES OVERWRITE FILE IF DESTINATION EXIST");
        this.settings.save();
    }
    
    
    
    public final boolean getArchiveOne(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "ARCHIVE_ONE") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "ARCHIVE_ONE") : false;
    }
    public final void setArchiveOne(boolean idx){
		this.settings.set("OPTIONS_XADES", "ARCHIVE_ONE", idx, "ARCHIVE FILE ONE");
        this.settings.save();
    }
    
    public final boolean getArchiveDir(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "ARCHIVE_DIR") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "ARCHIVE_DIR") : false;
    }
    public final void setArchiveDir(boolean idx){
		this.settings.set("OPTIONS_XADES", "ARCHIVE_DIR", idx, "ARCHIVE FILE DIR");
        this.settings.save();
    }
    
    
    
    /**
     * Only a DIR variant exists for this option; there is no OVERSIGN_ONE key.
     */
    public final boolean getOversignDir(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "OVERSIGN_DIR") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "OVERSIGN_DIR") : false;
    }
    public final void setOversignDir(boolean idx){
		this.settings.set("OPTIONS_XADES", "OVERSIGN_DIR", idx, "OVERSIGN FILES IF THEY ARE ALREADY SIGNED");
        this.settings.save();
    }
    
    
    public final boolean getRoleOne(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "ROLE_ONE") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "ROLE_ONE") : false;
    }
    public final void setRoleOne(boolean idx){
		this.settings.set("OPTIONS_XADES", "ROLE_ONE", idx, "XADES FLAG FOR ADD ROLE");
        this.settings.save();
    }
    public final boolean getRoleDir(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "ROLE_DIR") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "ROLE_DIR") : false;
    }
    public final void setRoleDir(boolean idx){
		this.settings.set("OPTIONS_XADES", "ROLE_DIR", idx, "XADES FLAG FOR ADD ROLE");
        this.settings.save();
    }
    
    public final int getRoleValueOne(){
    	// Returns 0 when the lookup yields null, so an unset role value and one explicitly stored
    	// as 0 read the same.
    	return (this.settings.getInt("OPTIONS_XADES", "ROLE_VALUE_ONE") != null) ?
    			this.settings.getInt("OPTIONS_XADES", "ROLE_VALUE_ONE") : 0;
    }
    
    public final void setRoleValueOne(int idx){
		this.settings.set("OPTIONS_XADES", "ROLE_VALUE_ONE", idx, "XADES INDEX ROLE");
        this.settings.save();
    }
    
    public final int getRoleValueDir(){
    	return (this.settings.getInt("OPTIONS_XADES", "ROLE_VALUE_DIR") != null) ?
    			this.settings.getInt("OPTIONS_XADES", "ROLE_VALUE_DIR") : 0;
    }
    
    public final void setRoleValueDir(int idx){
		this.settings.set("OPTIONS_XADES", "ROLE_VALUE_DIR", idx, "XADES INDEX ROLE");
        this.settings.save();
    }
    
    public final boolean getExtendOne(){
    	return (this.settings.getBoolean("OPTIONS_XADES", "EXTEND_ONE") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "EXTEND_ONE") : false;
    }
    public final void setExtendOne(boolean idx){
		this.settings.set("OPTIONS_XADES", "EXTEND_ONE", idx, "FLAG FOR EXTENDING SIGNATURE");
        this.settings.save();
    }
    public final boolean getExtendDir(){
    	// As with the other boolean getters, an unset key and one stored as false look identical
    	// to callers.
    	return (this.settings.getBoolean("OPTIONS_XADES", "EXTEND_DIR") != null) ?
    			this.settings.getBoolean("OPTIONS_XADES", "EXTEND_DIR") : false;
    }
    public final void setExtendDir(boolean idx){
		this.settings.set("OPTIONS_XADES", "EXTEND_DIR", idx, "FLAG FOR EXTENDING SIGNATURE");
        this.settings.save();
    }
    

}
