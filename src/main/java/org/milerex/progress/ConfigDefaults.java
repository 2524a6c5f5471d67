/*
 * Writes the application's starting configuration into a DesktopSignerParams folder under the JVM
 * working directory. createDefaultIniFiles builds one ConfigFile for each .ini name, passes it a
 * run of setDefault calls and saves it before moving to the next file. It does this only on a run
 * where it has just created that folder. ensureProxyProperties writes a proxy.properties file with
 * four empty entries when no such file is present. That file goes into the same folder, so it can
 * be written only once the folder exists, for example after createDefaultIniFiles has run.
 */
package org.milerex.progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds only static members and no state besides the logger, so callers use it without creating an
 * instance.
 */
public class ConfigDefaults {

	/**
	 * Only ensureProxyProperties logs through this; createDefaultIniFiles writes nothing to the
	 * log itself.
	 */
	private static final Logger logger = Logger.getLogger( ConfigDefaults.class.getName() );

	/**
	 * Seeds thirteen .ini files in a fixed order, from activation.ini to xades_params.ini. Each
	 * setDefault call passes a group name, a key, a value (a String, an int, a boolean or null)
	 * and a label string or null. The method returns nothing and reports nothing back. A caller
	 * cannot learn from it whether the folder or any file was written.
	 */
	public static void createDefaultIniFiles() {
		// The base is the user.dir system property, which is the directory the JVM was started
		// from, not where the program is installed. Starting from another folder gives a
		// different, possibly empty DesktopSignerParams. mkdirs also creates missing parent
		// directories. It returns false when the folder already exists or cannot be made, and both
		// cases skip every file below.
		File fileIniDir = new File(System.getProperty("user.dir")
				+ File.separator + "DesktopSignerParams");
		// default ini files are written only when the directory is newly created
		if (fileIniDir.mkdirs()) {

			// One variable is reused for all files. Each block assigns a fresh ConfigFile for its
			// own path and calls save before the next assignment, so a file's settings must be set
			// before its save line.
			ConfigFile ini;

			// !!! ini from file : activation.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "activation.ini");
			// activation.ini holds only an ACTIVATION group, a host string and a port. The port is
			// the int -1 rather than a real port number.
			ini.setDefault("ACTIVATION", "server_host", "reg.signing-service.example",
					"Server address for registration");
			ini.setDefault("ACTIVATION", "server_port", -1,
					"Port of Server address");
			// Each save writes one file. Moving a setDefault call below its file's save would
			// leave it out of that file.
			ini.save();

			// !!! ini from file : asic_default.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "asic_default.ini");

			// asic_default.ini and asic_params.ini both point the signing and validating keystore
			// names at the same TrustedCerts.jks, given as a bare file name with no folder.
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");

			// The trust method, signature level, hash, CRL and role values in these files are
			// plain int codes. Their meaning lives in whatever code reads the files back, so keep
			// them in step with that code.
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			// The Java literal "C:\\" holds a single backslash, so the stored value is C:\ .
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			// OVERWRITE_ONE and OVERWRITE_DIR share the same label text. Only the key name tells
			// the single-file setting from the directory setting.
			ini.setDefault("OPTIONS", "OVERWRITE_ONE", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "OVERWRITE_DIR", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "oversign_dir", true, "Oversign option");
			ini.setDefault("OPTIONS", "asice_type", false,
					"Option ASICS or ASICE");
			// Settings come in pairs, one with _one and one with _dir: signature level 0, hash 1
			// and extend false. Changing one side does not change the other.
			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_DIR", false,
					"FLAG FOR EXTENDING SIGNATURE");

			// The TSA, OCSP and CRL groups repeat with the same keys and values in every signing
			// file below, except the encrypt files. Changing one of these defaults means editing
			// each copy.
			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.save();

			// !!! ini from file : asic_params.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "asic_params.ini");
			// asic_params.ini repeats asic_default.ini and adds a lowercase working_dir key in the
			// same WORKING_DIRECTORY group.
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			// WORKING_dir and working_dir differ only in case and are set as two separate keys.
			// Readers that look up either spelling get C:\ .
			ini.setDefault("WORKING_DIRECTORY", "working_dir", "C:\\",
					"WORKING DIRECTORY");
			ini.setDefault("OPTIONS", "OVERWRITE_ONE", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "OVERWRITE_DIR", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "oversign_dir", true, "Oversign option");
			ini.setDefault("OPTIONS", "asice_type", false,
					"Option ASICS or ASICE");
			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_DIR", false,
					"FLAG FOR EXTENDING SIGNATURE");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.save();

			// !!! ini from file : cards.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "cards.ini");

			// Both the value and the label are null here. Every cards.ini entry has a null label,
			// unlike the other files.
			ini.setDefault("common", "windows_system32_dir", null, null);
			// A semicolon-separated list of eight names. Each name matches a group set just below,
			// where that card's library file name is stored under card_pkcs11_dll.
			ini.setDefault("common", "card_types",
					"JCop;Charismathics;Datakey;Setec;Utimaco;Siemens;STIncard;Gemalto",
					null);

			// Most entries give a bare library file name with no folder.
			ini.setDefault("Siemens", "card_pkcs11_dll", "siecap11.dll", null);

			ini.setDefault("Charismathics", "card_pkcs11_dll", "cmP11.dll",
					null);

			ini.setDefault("Datakey", "card_pkcs11_dll", "dkck201.dll", null);

			// Setec is the only card whose library value is a full Windows path. The doubled
			// backslashes in the literal become single ones in the stored text.
			ini.setDefault("Setec", "card_pkcs11_dll",
					"c:\\Program Files\\SetWeb\\settoki.dll", null);

			ini.setDefault("Utimaco", "card_pkcs11_dll", "pkcs201n.dll", null);

			ini.setDefault("JCop", "card_pkcs11_dll", "cvP11.dll", null);
			// Only JCop and Gemalto also get a card_pkcs11_so key holding a .so name next to the
			// .dll name.
			ini.setDefault("JCop", "card_pkcs11_so", "libcvP11.so", null);

			ini.setDefault("STIncard", "card_pkcs11_dll", "bit4ipki.dll", null);

			ini.setDefault("Gemalto", "card_pkcs11_dll", "IDPrimePKCS11.dll",
					null);
			ini.setDefault("Gemalto", "card_pkcs11_so",
					"libidprimepkcs11.so", null);

			ini.save();

			// !!! ini from file : global.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "global.ini");

			// global.ini holds a single setting, the language code BG in the SETTINGS group.
			ini.setDefault("SETTINGS", "language", "BG",
					"the language to be used");

			ini.save();

			// !!! ini from file : pdf_default.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pdf_default.ini");
			// pdf_default.ini adds a TRUST_method key with the value 1. The pkcs7 files set the
			// same key to 3.
			ini.setDefault("TRUST_METHOD", "TRUST_method", 1, "TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			// Each PDF flag in this run sits in its own group, named like its key in capitals,
			// rather than sharing one OPTIONS group.
			ini.setDefault("PDF_OVERWRITE_ONE", "PDF_Overwrite_One", true,
					"PDF OVERWRITE FILE ONE");
			ini.setDefault("PDF_ARCHIVE_ONE", "PDF_Archive_One", false,
					"ARCHIVE PDF ONE");
			ini.setDefault("PDF_SIGNERROLE_ONE", "PDF_SignerRole_One", true,
					"PDF SIGNER ROLE ONE");
			// The signer role index starts at 0 for single-file signing, and the multi-file
			// setting below does the same.
			ini.setDefault("PDF_SIGNERROLE_VALUE_ONE",
					"PDF_Signer_Role_Value_One", 0,
					"PDF SIGNER ROLE VALUE ONE");

			ini.setDefault("PDF_OVERWRITE_MULTI", "PDF_Overwrite_Multi", true,
					"PDF OVERWRITE FILE MULTI");
			ini.setDefault("PDF_ARCHIVE_MULTI", "PDF_Archive_Multi", false,
					"ARCHIVE PDF MULTI");
			ini.setDefault("PDF_ADD_SIGNATURE_MULTI",
					"PDF_Add_Signature_Multi", false,
					"ADD SIGNATURE TO MULTI PDF");
			ini.setDefault("PDF_SIGNERROLE_MULTI", "PDF_SignerRole_Multi",
					true, "PDF SIGNER ROLE MULTI");
			ini.setDefault("PDF_SIGNERROLE_VALUE_MULTI",
					"PDF_Signer_Role_Value_Multi", 0,
					"PDF SIGNER ROLE VALUE MULTI");

			// pdf files add the same sign_level, hash and extend pairs under OPTIONS, listed with
			// the _dir keys first.
			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_DIR", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");

			ini.save();

			// !!! ini from file : pdf_encrypt.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pdf_encrypt.ini");

			// pdf_encrypt.ini carries no trust, TSA, OCSP or CRL settings. It has only the working
			// folder and eight archive and overwrite flags in OPTIONS_PDF. Each of the four cases,
			// one or dir and ENC or DEC, gets archive false and overwrite true.
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			ini.setDefault("OPTIONS_PDF", "ARCHIVE_ONE_ENC", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_PDF", "OVERWRITE_ONE_ENC", true,
					"PDF OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_PDF", "ARCHIVE_DIR_ENC", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_PDF", "OVERWRITE_DIR_ENC", true,
					"PDF OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_PDF", "ARCHIVE_ONE_DEC", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_PDF", "OVERWRITE_ONE_DEC", true,
					"PDF OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_PDF", "ARCHIVE_DIR_DEC", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_PDF", "OVERWRITE_DIR_DEC", true,
					"PDF OVERWRITE FILE IF DESTINATION EXIST");

			ini.save();

			// !!! ini from file : pdf_params.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pdf_params.ini");

			// pdf_params.ini follows pdf_default.ini, plus the lowercase working_dir key.
			ini.setDefault("TRUST_METHOD", "TRUST_method", 1, "TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			ini.setDefault("WORKING_DIRECTORY", "working_dir", "C:\\",
					"WORKING DIRECTORY");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			// Unlike pdf_default.ini, PDF_Overwrite_One starts as false here, while
			// PDF_Overwrite_Multi stays true.
			ini.setDefault("PDF_OVERWRITE_ONE", "PDF_Overwrite_One", false,
					"PDF OVERWRITE FILE ONE");
			ini.setDefault("PDF_ARCHIVE_ONE", "PDF_Archive_One", false,
					"ARCHIVE PDF ONE");
			ini.setDefault("PDF_SIGNERROLE_ONE", "PDF_SignerRole_One", true,
					"PDF SIGNER ROLE ONE");
			ini.setDefault("PDF_SIGNERROLE_VALUE_ONE",
					"PDF_Signer_Role_Value_One", 0,
					"PDF SIGNER ROLE VALUE ONE");

			ini.setDefault("PDF_OVERWRITE_MULTI", "PDF_Overwrite_Multi", true,
					"PDF OVERWRITE FILE MULTI");
			ini.setDefault("PDF_ARCHIVE_MULTI", "PDF_Archive_Multi", false,
					"ARCHIVE PDF MULTI");
			ini.setDefault("PDF_ADD_SIGNATURE_MULTI",
					"PDF_Add_Signature_Multi", false,
					"ADD SIGNATURE TO MULTI PDF");
			ini.setDefault("PDF_SIGNERROLE_MULTI", "PDF_SignerRole_Multi",
					true, "PDF SIGNER ROLE MULTI");
			ini.setDefault("PDF_SIGNERROLE_VALUE_MULTI",
					"PDF_Signer_Role_Value_Multi", 0,
					"PDF SIGNER ROLE VALUE MULTI");

			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_DIR", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");

			ini.save();

			// !!! ini from file : pkcs7_default.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pkcs7_default.ini");
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			// The pkcs7 files give TRUST_method the value 3, matching the signing and validating
			// trust codes.
			ini.setDefault("TRUST_METHOD", "TRUST_method", 3, "TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.setDefault("OPTIONS", "OVERWRITE_ONE", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "ARCHIVE_ONE", false,
					"ARCHIVE FILE ONE");
			// ATTACHED_ONE and ATTACHED_DIR start as true, and OVERSIGN_DIR uses uppercase, unlike
			// the lowercase oversign_dir in the asic files.
			ini.setDefault("OPTIONS", "ATTACHED_ONE", true,
					"CREATE ATTACHED TYPE UPON SIGNING");

			ini.setDefault("OPTIONS", "OVERWRITE_DIR", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "ARCHIVE_DIR", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS", "ATTACHED_DIR", true,
					"CREATE ATTACHED TYPE UPON SIGNING");
			ini.setDefault("OPTIONS", "OVERSIGN_DIR", true,
					"OVERSIGN FILES IF THEY ARE ALREADY SIGNED");
			// In pkcs7_default.ini the single-file signature level starts at 1. The other files,
			// including pkcs7_params.ini, use 0.
			ini.setDefault("OPTIONS", "sign_level_one", 1, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_DIR", false,
					"FLAG FOR EXTENDING SIGNATURE");

			ini.save();

			// !!! ini from file : pkcs7_encrypt.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pkcs7_encrypt.ini");

			// pkcs7_encrypt.ini mirrors pdf_encrypt.ini under an OPTIONS_PKCS7 group, listing the
			// one-file keys before the dir keys.
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			ini.setDefault("OPTIONS_PKCS7", "ARCHIVE_ONE_ENC", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_PKCS7", "OVERWRITE_ONE_ENC", true,
					"PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_PKCS7", "ARCHIVE_ONE_DEC", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_PKCS7", "OVERWRITE_ONE_DEC", true,
					"PKCS7 OVERWRITE FILE IF DESTINATION EXIST");

			ini.setDefault("OPTIONS_PKCS7", "ARCHIVE_DIR_ENC", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_PKCS7", "OVERWRITE_DIR_ENC", true,
					"PKCS7 OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_PKCS7", "ARCHIVE_DIR_DEC", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_PKCS7", "OVERWRITE_DIR_DEC", true,
					"PKCS7 OVERWRITE FILE IF DESTINATION EXIST");

			ini.save();

			// !!! ini from file : pkcs7_params.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "pkcs7_params.ini");

			// pkcs7_params.ini repeats the pkcs7 trust, TSA, OCSP, CRL and options entries, plus
			// the lowercase working_dir key.
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "TRUST_method", 3, "TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			ini.setDefault("WORKING_DIRECTORY", "working_dir", "C:\\",
					"WORKING DIRECTORY");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.setDefault("OPTIONS", "OVERWRITE_ONE", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "ARCHIVE_ONE", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS", "ATTACHED_ONE", true,
					"CREATE ATTACHED TYPE UPON SIGNING");

			ini.setDefault("OPTIONS", "OVERWRITE_DIR", true,
					"OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS", "ARCHIVE_DIR", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS", "ATTACHED_DIR", true,
					"CREATE ATTACHED TYPE UPON SIGNING");
			ini.setDefault("OPTIONS", "OVERSIGN_DIR", true,
					"OVERSIGN FILES IF THEY ARE ALREADY SIGNED");

			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");
			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");

			ini.save();

			// !!! ini from file : xades_default.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "xades_default.ini");
			// The xades files keep their file-handling flags in OPTIONS_XADES. Only the level,
			// hash and sign type pairs go under OPTIONS.
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");

			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.setDefault("OPTIONS_XADES", "OVERWRITE_ONE", true,
					"XADES OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_XADES", "ARCHIVE_ONE", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_XADES", "ROLE_ONE", true,
					"XADES FLAG FOR ADD ROLE");
			// ROLE_VALUE_ONE is an int index that starts at 0, while ROLE_ONE turns role adding
			// on.
			ini.setDefault("OPTIONS_XADES", "ROLE_VALUE_ONE", 0,
					"XADES INDEX ROLE");

			ini.setDefault("OPTIONS_XADES", "OVERWRITE_DIR", true,
					"XADES OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_XADES", "ARCHIVE_DIR", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_XADES", "OVERSIGN_DIR", true,
					"OVERSIGN FILES IF THEY ARE ALREADY SIGNED");

			ini.setDefault("OPTIONS_XADES", "ROLE_DIR", true,
					"XADES FLAG FOR ADD ROLE");
			ini.setDefault("OPTIONS_XADES", "ROLE_VALUE_DIR", 0,
					"XADES INDEX ROLE");

			// Detached signing starts off for both single files and folders.
			ini.setDefault("OPTIONS_XADES", "DETACHED_ONE", false,
					"XADES FLAG FOR DETACHED SIGNATURE");
			ini.setDefault("OPTIONS_XADES", "DETACHED_DIR", false,
					"XADES FLAG FOR DETACHED SIGNATURE");

			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			// xades files add sign_type_one and sign_type_dir, both 0, and set no extend key under
			// OPTIONS.
			ini.setDefault("OPTIONS", "sign_type_one", 0, "Signature type");

			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "sign_type_dir", 0, "Signature type");

			ini.save();

			// !!! ini from file : xades_params.ini
			ini = new ConfigFile(System.getProperty("user.dir")
					+ File.separator + "DesktopSignerParams" + File.separator
					+ "xades_params.ini");
			// xades_params.ini repeats xades_default.ini, plus the lowercase working_dir key and
			// an EXTEND_ONE key.
			ini.setDefault("TRUST_METHOD", "jks_file_signing",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "jks_file_validating",
					"TrustedCerts.jks", "TRUSTED CERTIFICATES FILE NAME");
			ini.setDefault("TRUST_METHOD", "trust_method_signing", 3,
					"TRUST METHOD");
			ini.setDefault("TRUST_METHOD", "trust_method_validating", 3,
					"TRUST METHOD");
			ini.setDefault("WORKING_DIRECTORY", "WORKING_dir", "C:\\",
					"WORKING DIRECTORY NAME");
			ini.setDefault("WORKING_DIRECTORY", "working_dir", "C:\\",
					"WORKING DIRECTORY");

			ini.setDefault("TSA", "ts_security", false, "Using or not secure TS");
			ini.setDefault("TSA", "TSA_url_signing",
					"http://tsa.signing-service.example", "TSA URL");
			ini.setDefault("TSA", "TSA_signing", false, "ADD TSA DURING SIGNING");

			ini.setDefault("OCSP", "OCSP_check_validating", false,
					"DO OCSP CHECK");

			ini.setDefault("CRL", "CRL_method_validating", 1, "DO CRL CHECK");

			ini.setDefault("OPTIONS_XADES", "OVERWRITE_ONE", true,
					"XADES OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_XADES", "ARCHIVE_ONE", false,
					"ARCHIVE FILE ONE");
			ini.setDefault("OPTIONS_XADES", "ROLE_ONE", true,
					"XADES FLAG FOR ADD ROLE");
			ini.setDefault("OPTIONS_XADES", "ROLE_VALUE_ONE", 0,
					"XADES INDEX ROLE");

			ini.setDefault("OPTIONS_XADES", "OVERWRITE_DIR", true,
					"XADES OVERWRITE FILE IF DESTINATION EXIST");
			ini.setDefault("OPTIONS_XADES", "ARCHIVE_DIR", false,
					"ARCHIVE FILE DIR");
			ini.setDefault("OPTIONS_XADES", "OVERSIGN_DIR", true,
					"OVERSIGN FILES IF THEY ARE ALREADY SIGNED");
			ini.setDefault("OPTIONS_XADES", "ROLE_DIR", true,
					"XADES FLAG FOR ADD ROLE");
			ini.setDefault("OPTIONS_XADES", "ROLE_VALUE_DIR", 0,
					"XADES INDEX ROLE");

			ini.setDefault("OPTIONS_XADES", "DETACHED_ONE", false,
					"XADES FLAG FOR DETACHED SIGNATURE");
			ini.setDefault("OPTIONS_XADES", "DETACHED_DIR", false,
					"XADES FLAG FOR DETACHED SIGNATURE");
			// Here EXTEND_ONE is placed in OPTIONS_XADES, not in OPTIONS as in the asic, pdf and
			// pkcs7 files. A reader must look under this group to find it.
			ini.setDefault("OPTIONS_XADES", "EXTEND_ONE", false,
					"FLAG FOR EXTENDING SIGNATURE");

			ini.setDefault("OPTIONS", "sign_level_one", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_one", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "sign_type_one", 0, "Signature type");

			ini.setDefault("OPTIONS", "sign_level_dir", 0, "Signature level");
			ini.setDefault("OPTIONS", "hash_dir", 1, "Hash algorithm");
			ini.setDefault("OPTIONS", "sign_type_dir", 0, "Signature type");

			// This last save ends the block. Nothing is written for any file when the folder
			// already existed at the start.
			ini.save();

		}
	}

	/**
	 * Writes proxy.properties only when the path is not already a regular file. An existing file
	 * is neither read nor changed. The result is true on every path, so it carries no status.
	 */
	public static boolean ensureProxyProperties() {
	      // A fresh, empty Properties object, so only the four keys below are written.
	      Properties properties = new Properties();
	      // This resolves against user.dir in the same way as the ini folder. If
	      // DesktopSignerParams is missing, opening the stream below fails.
	      File fileObj = new File(System.getProperty("user.dir") + File.separator  + "DesktopSignerParams" + File.separator + "proxy.properties");

	      // If the properties file does not exist, create it with empty proxy settings
	      if (!fileObj.isFile()) {
	        // Starts as null so the finally block can tell whether the stream was ever opened.
	        FileOutputStream fileOut = null;
	        try {
	          // All four keys get empty strings, so the file has host, port, user and pass lines
	          // with nothing after the equals sign.
	          properties.setProperty("host", "");
	          properties.setProperty("port", "");
	          properties.setProperty("user", "");
	          properties.setProperty("pass", "");

	          // Creates the file, or truncates it if it exists. A missing parent folder, or a
	          // directory at this path, throws FileNotFoundException, which is an IOException and
	          // lands in the catch below.
	          fileOut = new FileOutputStream(fileObj);
	          // store writes a comment line for the empty comment and a timestamp line, then the
	          // entries. It does not close the stream, which is why the finally block closes it.
	          properties.store(fileOut, "");
	        } catch (IOException ex) {
	          // Logs the message with the stack trace, then returns. The finally block still runs
	          // first and closes any stream that was opened.
	          logger.error(ex.getMessage(), ex);
	          return true;
	        } finally {
	          // When the open failed, fileOut is still null and there is nothing to close.
	          if (fileOut != null) {
	            try {
	              fileOut.close();
	            } catch (IOException ex) {
	              // Only the message is logged for a close failure, without the stack trace. The
	              // method still goes on to return.
	              logger.error(ex.getMessage());
	            }
	          }
	        }
	        // Reached after a successful write.
	        return true;
	      }

	      // Reached when proxy.properties already exists as a file.
	      return true;
	    }	
	
}
