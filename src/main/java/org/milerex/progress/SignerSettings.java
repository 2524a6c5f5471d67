/*
 * Reads and writes the signer's options through one ConfigFile opened on the path given to the
 * constructor, grouped under the sections OPTIONS, TSA, OCSP, CRL, TRUST_METHOD and
 * WORKING_DIRECTORY. Each getter turns a null lookup into a fixed default, so callers get a
 * primitive or a known string even when a key is unset. Each setter stores one key and calls save
 * right away, so every change reaches the file on its own. The disable methods remove a key rather
 * than store a value.
 */
package org.milerex.progress;

import java.io.File;

import org.apache.log4j.Logger;

public class SignerSettings {

	private static final Logger logger = Logger.getLogger(SignerSettings.class.getName());
	
	/**
	 * Protected so subclasses can use the same ConfigFile; every accessor below reads and writes
	 * through this one instance.
	 */
	protected ConfigFile settings;

	public SignerSettings(String filePath) {
		File settingsFile = new File(filePath);
		// A missing file is only logged, not thrown; the ConfigFile is still created on the same
		// path, so the getters then run against whatever that object holds.
		if (!settingsFile.exists()) {
			logger.error("THIS FILE : " + settingsFile.getAbsolutePath() + " DOES NOT EXIST");
		}
		this.settings = new ConfigFile(filePath);
	}
	
	/*------------------------------------------- SIGNATURE TYPE -------------------------------------------*/
	
	/*---------usual signing------*/
	/**
	 * get file signature type.
	 * @return
	 */
	public final int getSignTypeOne() {
		// The null check must come before the value is returned, because unboxing a null Integer
		// into the int result would throw a NullPointerException; the lookup runs twice, once for
		// the check and once for the value, and an unset key yields 0.
		return this.settings.getInt("OPTIONS", "sign_type_one") != null ? this.settings.getInt("OPTIONS", "sign_type_one") : 0;
	}

	/**
	 * set file signature type.
	 * @param sign_type_one - file signature type.
	 */
	public final void setSignTypeOne(int sign_type_one){
		// The fourth argument, "Signature type", is passed with the value and is shared with the
		// directory setting; save runs after every single change.
		this.settings.setValue("OPTIONS", "sign_type_one", sign_type_one, "Signature type");
		this.settings.save();
	}

	/*-----------directory signing----------*/
	/**
	 * get directory signature type.
	 * @return
	 */
	public final int getSignTypeDir() {
		// Same pattern as the file setting but under its own key, sign_type_dir, so the file and
		// directory choices are kept apart and both default to 0.
		return this.settings.getInt("OPTIONS", "sign_type_dir") != null ? this.settings.getInt("OPTIONS", "sign_type_dir") : 0;
	}

	/**
	 * set directory signature type.
	 * @param sign_type_dir - directory signature type.
	 */
	public final void setSignTypeDir(int sign_type_dir){
		this.settings.setValue("OPTIONS", "sign_type_dir", sign_type_dir, "Signature type");
		this.settings.save();
	}

	/*------------------------------------------ SIGNATURE LEVEL -------------------------------------------*/

	/*---------usual signing------*/
	/**
	 * get file signature level.
	 * @return
	 */
	public final int getSignLevelOne() {
		// File signature level; 0 when the key is unset.
		return this.settings.getInt("OPTIONS", "sign_level_one") != null ? this.settings.getInt("OPTIONS", "sign_level_one") : 0;
	}

	/**
	 * set file signature level.
	 * @param sign_level_one - file signature level.
	 */
	public final void setSignLevelOne(int sign_level_one){
		this.settings.setValue("OPTIONS", "sign_level_one", sign_level_one, "Signature level");
		this.settings.save();
	}

	/*-----------directory signing----------*/
	/**
	 * get directory signature level.
	 * @return
	 */
	public final int getSignLevelDir() {
		// Directory signature level, kept under its own key with the same default of 0.
		return this.settings.getInt("OPTIONS", "sign_level_dir") != null ? this.settings.getInt("OPTIONS", "sign_level_dir") : 0;
	}

	/**
	 * set directory signature level.
	 * @param sign_level_dir - directory signature level.
	 */
	public final void setSignLevelDir(int sign_level_dir){
		this.settings.setValue("OPTIONS", "sign_level_dir", sign_level_dir, "Signature level");
		this.settings.save();
	}

	/*------------------------------------------- HASH ALGORITHM -------------------------------------------*/

	/*---------usual signing------*/
	/**
	 * get file signature hash algorithm.
	 * @return
	 */
	public final int getHashOne() {
		// File hash algorithm choice as an int; 0 when unset.
		return this.settings.getInt("OPTIONS", "hash_one") != null ? this.settings.getInt("OPTIONS", "hash_one") : 0;
	}


	/**
	 * set file signature hash algorithm.
	 * @param hash_one - file signature hash algorithm.
	 */
	public final void setHashOne(int hash_one){
		this.settings.setValue("OPTIONS", "hash_one", hash_one, "Hash algorithm");
		this.settings.save();
	}

	/*-----------directory signing----------*/
	/**
	 * get directory signature hash algorithm.
	 * @return
	 */
	public final int getHashDir() {
		// Directory hash algorithm under its own key; 0 when unset.
		return this.settings.getInt("OPTIONS", "hash_dir") != null ? this.settings.getInt("OPTIONS", "hash_dir") : 0;
	}


	/**
	 * set directory signature hash algorithm.
	 * @param hash_dir - directory signature hash algorithm.
	 */
	public final void setHashDir(int hash_dir){
		this.settings.setValue("OPTIONS", "hash_dir", hash_dir, "Hash algorithm");
		this.settings.save();
	}

	/*----------------------------------------- TSA -----------------------------------------*/

	/*---------Signing------*/
	public final boolean isTsaSigning() {
		// Guards against unboxing null into the boolean result; an unset key reads as false.
		return this.settings.getBoolean("TSA", "TSA_signing") != null ? this.settings.getBoolean("TSA", "TSA_signing") : false;
	}

	/**
	 *
	 * @param TSA_signing
	 */
	public final void setTsaSigning(boolean TSA_signing){
		this.settings.setValue("TSA", "TSA_signing", TSA_signing, "ADD TSA DURING SIGNING");
		this.settings.save();
	}

	public final void disableTsaSigning(){
		// Deletes the key instead of writing false, then saves; isTsaSigning then reads false
		// whenever the lookup returns null.
		this.settings.removeValue("TSA", "TSA_signing");
		this.settings.save();
	}

	public final String getTsaUrlSigning() {
		// Yields null when the URL is unset, unlike ts_user and ts_pass below, which fall back to
		// an empty string, so callers must check for null here.
		return this.settings.getString("TSA", "TSA_url_signing") != null 
				? this.settings.getString("TSA", "TSA_url_signing") : null;
	}

	/**
	 *
	 * @param TSA_url_signing
	 */
	public final void setTsaUrlSigning(String TSA_url_signing){
		this.settings.setValue("TSA", "TSA_url_signing", TSA_url_signing, "TSA URL");
		this.settings.save();
	}
	
	/*---------Security------*/
	
	public final boolean isTsSecurity() {
		// Whether the timestamp server is used with credentials; false when unset.
		return this.settings.getBoolean("TSA", "ts_security") != null ? this.settings.getBoolean("TSA", "ts_security") : false;
	}
	
	public final void setTsSecurity(boolean isTsSecurity) {
		this.settings.setValue("TSA", "ts_security", isTsSecurity, "Using or not secure TS");
		this.settings.save();
	}
	
	/*---------User Name------*/
	
	public final String getTsUser() {
		// Unset user name comes back as "" rather than null.
		return this.settings.getString("TSA", "ts_user") != null ? this.settings.getString("TSA", "ts_user") : "";
	}
	
	public final void setTsUser(String tSUserName) {
		this.settings.setValue("TSA", "ts_user", tSUserName, "TS username");
		this.settings.save();
	}
	
    /*---------Password------*/
	
	public final String getTsPass() {
		// The password is stored and returned as a plain string in the TSA section; "" when unset.
		return this.settings.getString("TSA", "ts_pass") != null ? this.settings.getString("TSA", "ts_pass") : "";
	}
	
	public final void setTsPass(String tSPassword) {
		this.settings.setValue("TSA", "ts_pass", tSPassword, "TS password");
		this.settings.save();
	}

	/*----------------------------------------- VALIDATING OCSP -----------------------------------------*/

	public final boolean isOcspCheckValidating() {
		// OCSP checking during validation; false when unset.
		return this.settings.getBoolean("OCSP", "OCSP_check_validating") != null ? this.settings.getBoolean("OCSP", "OCSP_check_validating") : false;
	}

	/**
	 *
	 * @param oCSP_check_validating
	 */
	public final void setOcspCheckValidating(boolean oCSP_check_validating){
		this.settings.setValue("OCSP", "OCSP_check_validating", oCSP_check_validating, "DO OCSP CHECK");
		this.settings.save();
	}

	public final void disableOcspCheck(){
		// Removes the key rather than storing false; the getter then reads false when the lookup
		// returns null.
		this.settings.removeValue("OCSP", "OCSP_check_validating");
		this.settings.save();
	}

	/*----------------------------------------- VALIDATING CRL METHOD -----------------------------------------*/

	public final int getCrlMethodValidating() {
		// CRL method as an int in its own CRL section; 0 when unset.
		return this.settings.getInt("CRL", "CRL_method_validating") != null ? this.settings.getInt("CRL", "CRL_method_validating") : 0;
	}

	/**
	 *
	 * @param cRL_method_validating
	 */
	public final void setCrlMethodValidating(int cRL_method_validating){
		this.settings.setValue("CRL", "CRL_method_validating", cRL_method_validating, "CRL METHOD");
		this.settings.save();
	}

	/*----------------------------------------- TRUST METHOD SIGNING -----------------------------------------*/

	public final int getTrustMethodSigning() {
		// Unlike the other int settings, an unset trust method defaults to 1, not 0.
		return this.settings.getInt("TRUST_METHOD", "trust_method_signing") != null ? this.settings.getInt("TRUST_METHOD", "trust_method_signing") : 1;
	}

	/**
	 *
	 * @param trust_method_signing
	 */
	public final void setTrustMethodSigning(int trust_method_signing){
		this.settings.setValue("TRUST_METHOD", "trust_method_signing", trust_method_signing, "TRUST METHOD");
		this.settings.save();
	}

	/**
	 * Only a getter exists here for the signing JKS path; null when unset.
	 */
	public final String getJksFileSigning() {
		return this.settings.getString("TRUST_METHOD", "jks_file_signing") != null ? this.settings.getString("TRUST_METHOD", "jks_file_signing") : null;
	}

	/*----------------------------------------- TRUST METHOD VALIDATING -----------------------------------------*/

	public final int getTrustMethodValidating() {
		// Separate key from the signing trust method, with the same default of 1.
		return this.settings.getInt("TRUST_METHOD", "trust_method_validating") != null ? this.settings.getInt("TRUST_METHOD", "trust_method_validating") : 1;
	}

	/**
	 *
	 * @param trust_method_validating
	 */
	public final void setTrustMethodValidating(int trust_method_validating){
		this.settings.setValue("TRUST_METHOD", "trust_method_validating", trust_method_validating, "TRUST METHOD");
		this.settings.save();
	}

	/**
	 * Only a getter for the validating JKS path; null when unset.
	 */
	public final String getJksFileValidating() {
		return this.settings.getString("TRUST_METHOD", "jks_file_validating") != null ? this.settings.getString("TRUST_METHOD", "jks_file_validating") : null;
	}

	/*----------------------------------------- OTHER -----------------------------------------*/

	public final String getWorkingDir() {
		// Null when unset, so callers must handle a missing working directory.
		return this.settings.getString("WORKING_DIRECTORY", "working_dir") != null ? this.settings.getString("WORKING_DIRECTORY", "working_dir") : null;
	}

	public final void setWorkingDir(String working_dir){
		this.settings.setValue("WORKING_DIRECTORY", "working_dir", working_dir, "WORKING DIRECTORY");
		this.settings.save();
	}
}
