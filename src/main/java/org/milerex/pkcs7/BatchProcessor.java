/*
 * Runs a background pass that signs, and optionally encrypts or zips, each entry of sourceFile
 * that a FileOnlyFilter accepts, writing the results into outputDir. The constructor captures
 * every option and tries to load a localized message bundle. run then checks the certificate with
 * CadesSigner, walks the listing under a cancellable TaskProgressDialog, hands each file to
 * CadesSigner.signFile and counts the outcomes for a summary dialog. Files already ending in .p7m
 * or .p7s count as skipped and are passed on only when copyUnprocessed is set. Card connections
 * and the security provider are released after the valid and the invalid branch alike.
 */
package org.milerex.pkcs7;

import java.awt.Cursor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;
import org.milerex.signer.CardConnector;

public class BatchProcessor extends Thread
{
    private static final Logger LOG = Logger.getLogger(BatchProcessor.class.getName());
    private File sourceFile;
    private String outputDir;
    private String suffix;
    private X509Certificate certificate;
    private Provider provider;
    private boolean encrypt;
    private boolean zip;
    private boolean copyUnprocessed;
    private boolean overwrite;
    private JPanel parentPanel;
    private String encryptionAlgorithm;
    private String digestAlgorithm;
    private int keySize;
    private String password;
    private KeyStore.PrivateKeyEntry privateKeyEntry;
    private CardConnector signer;
    /**
     * Default bundle, kept whenever the language file in the constructor cannot be opened or
     * parsed.
     */
    private ResourceBundle messages = FileUtil.KEYS;
    
    
    public BatchProcessor(File sourceFile, String suffixName, X509Certificate certificate, Provider provider, boolean encrypt, boolean zip, boolean copyUnprocessed, boolean overwrite, String outputDir, JPanel parentPanel,
            String encryptionAlgorithm, String digestAlgorithm, int keySize, String password, KeyStore.PrivateKeyEntry privateKeyEntry, CardConnector signer)
    {
        this.sourceFile = sourceFile;
        this.outputDir = outputDir;
        
        // Without an explicit suffix, output written back into the source folder gets "_signed"
        if ((suffixName == null) || (suffixName.trim().equalsIgnoreCase(""))) {
            // Compares path strings ignoring case, so a relative or differently spelled form of
            // the same folder counts as different and gets no suffix.
            if (this.sourceFile.getAbsolutePath().equalsIgnoreCase(this.outputDir)) {
                suffix = "_signed";
            } else {
                suffix = "";
            }
        } else {
            // A given suffix is trimmed and prefixed with an underscore, e.g. " v2 " becomes
            // "_v2".
            suffix = ("_" + suffixName.trim());
        }
        
        this.certificate = certificate;
        this.provider = provider;
        this.encrypt = encrypt;
        this.zip = zip;
        this.copyUnprocessed = copyUnprocessed;
        this.parentPanel = parentPanel;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.digestAlgorithm = digestAlgorithm;
        this.overwrite = overwrite;
        this.keySize = keySize;
        this.password = password;
        this.privateKeyEntry = privateKeyEntry;
        this.signer = signer;
        
        Reader reader = null;
        LocaleProvider localeProvider = new LocaleProvider();
        
        try {
            // Resolved from the working directory and the locale's language code, e.g.
            // languages/PKCS7Messages_en.properties for English.
            String file = System.getProperty("user.dir") + "/languages/PKCS7Messages_" + localeProvider.getLocale().getLanguage() + ".properties";
            reader = FileUtil.openReader(file);
            // Replaces the default only after the whole file has parsed; any IOException leaves
            // FileUtil.KEYS in place.
            messages = new PropertyResourceBundle(reader);
        } catch (FileNotFoundException ex) {
            LOG.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            LOG.error(ex.getMessage(), ex);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ex) {
                LOG.error(ex.getMessage());
            }
        }
    }
    
    
    public void run()
    {
        CadesSigner cades = new CadesSigner();
        
        // With an invalid certificate no file is touched and only a warning is shown.
        if (cades.validateCertificate(certificate)) {
            File[] filesAndDirs = this.sourceFile.listFiles(new FileOnlyFilter(this));
            int totalDIR = 0;
            
            // listFiles gives null when sourceFile is not a readable directory; that case is
            // logged and treated as zero files, so the summary reports 0.
            if (filesAndDirs != null)
                totalDIR = filesAndDirs.length;
            else {
                LOG.error("filesAndDirs is null");
            }
            
            int skipped = 0;
            int processed = 0;
            parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            TaskProgressDialog dlg = new TaskProgressDialog(parentPanel, this.messages.getString("msg25"));
            // The progress total is the number of listed entries; an entry left out by continue
            // does not tick the dialog.
            dlg.beginTask(this.messages.getString("msg25_1"), totalDIR, true);
            String ext = "";
            
            // Used only for non-zip names; zipped output always ends in .zip.
            if (this.encrypt) {
                ext = ".p7m";
            } else {
                ext = ".p7s";
            }
            File[] files = filesAndDirs != null ? filesAndDirs : new File[0];
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File fDIR = files[i];
                
                // Checked before each entry, so a cancel takes effect after the current file
                // finishes.
                if (dlg.isCanceled()) {
                    break;
                }
                
                // Case-insensitive test on the full path, e.g. "DOC.P7S" is treated as already
                // signed.
                if ((fDIR.getAbsolutePath().toLowerCase().endsWith(".p7m")) || (fDIR.getAbsolutePath().toLowerCase().endsWith(".p7s"))) {
                    skipped++;
                    
                    if (this.copyUnprocessed) {
                        String outputFileName = "";
                        
                        if (this.zip) {
                            // Cuts the name at its first dot, e.g. "a.b.p7s" with suffix "_x"
                            // becomes "a_x.zip".
                            outputFileName = this.outputDir + File.separator + fDIR.getName().substring(0, fDIR.getName().indexOf('.')) + this.suffix + ".zip";
                        }
                        else if (fDIR.getAbsoluteFile().getParentFile().getName().equalsIgnoreCase(new File(this.outputDir).getAbsoluteFile().getName())) {
                            // When the source file's parent folder has the same name as the output
                            // folder, the copy goes one level up, e.g. source ".../out/a.p7s" with
                            // outputDir "C:/work/out" writes "C:/work/a.p7s".
                            outputFileName = new File(new File(this.outputDir).getAbsoluteFile().getParent() + File.separator + fDIR.getName()).getAbsolutePath();
                        } else {
                            outputFileName = new File(this.outputDir + File.separator + fDIR.getName()).getAbsolutePath();
                        }
                        // An existing target is deleted when overwrite is set; otherwise the entry
                        // is left alone and counted neither as processed nor as progress.
                        if (new File(outputFileName).exists()) {
                            if (this.overwrite) {
                                new File(outputFileName).delete();
                            }
                            else {
                                continue;
                            }
                        }
                        
                        // Already-signed files go through signFile with the same options as any
                        // other file.
                        cades.signFile(fDIR, new File(outputFileName), this.zip, this.encrypt, this.encryptionAlgorithm, this.digestAlgorithm, this.keySize, this.password, this.privateKeyEntry);
                        File flSign = new File(outputFileName);
                        
                        // Success is judged by a non-empty output file on disk, not by any result
                        // from signFile.
                        if ((flSign.exists()) && (flSign.length() > 0L)) {
                            processed++;
                        }
                    }
                }
                else {
                    String outputFileName = "";
                    
                    if (this.zip) {
                        // Zip names drop everything from the first dot, e.g. "report.tar.gz" with
                        // "_signed" becomes "report_signed.zip".
                        if (fDIR.getName().indexOf('.') != -1) {
                            outputFileName = this.outputDir + File.separator + fDIR.getName().substring(0, fDIR.getName().indexOf('.')) + this.suffix + ".zip";
                        } else {
                            outputFileName = this.outputDir + File.separator + fDIR.getName() + this.suffix + ".zip";
                        }
                    } else if (fDIR.getName().indexOf('.') != -1) {
                        // Keeps the last extension and appends the signature one, e.g. "data.pdf"
                        // with "_x" and no encryption becomes "data_x.pdf.p7s".
                        outputFileName = this.outputDir + File.separator + fDIR.getName().substring(0, fDIR.getName().lastIndexOf('.')) + this.suffix + fDIR.getName().substring(fDIR.getName().lastIndexOf('.')) + ext;
                    } else {
                        outputFileName = this.outputDir + File.separator + fDIR.getName() + this.suffix + ext;
                    }
                    
                    if (new File(outputFileName).exists()) {
                        if (this.overwrite) {
                            new File(outputFileName).delete();
                        }
                        else {
                            continue;
                        }
                    }
                            
                    cades.signFile(fDIR, new File(outputFileName), this.zip, this.encrypt, this.encryptionAlgorithm, this.digestAlgorithm, this.keySize, this.password, this.privateKeyEntry);
                    File flSign = new File(outputFileName);
                    
                    if ((flSign.exists()) && (flSign.length() > 0L)) {
                        processed++;
                    }
                }
                dlg.worked(1);
                // Also true while processed is still 0, so garbage collection is requested after
                // every entry until the first success, then every 1000 successes.
                if (processed % 1000 == 0) {
                    System.gc();
                }
            }
            // Summary lines: entries listed, entries skipped as already signed, and outputs that
            // ended up non-empty.
            String msg = this.messages.getString("msg26") + "............" + totalDIR + "\n\r" + this.messages.getString("msg27") + "........................" + skipped + "\n\r" + this.messages.getString("msg28") + "..................................." + processed;
            
            JOptionPane.showMessageDialog(this.parentPanel, msg, this.messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
            this.parentPanel.setCursor(Cursor.getDefaultCursor());
        }
        else {
            JOptionPane.showMessageDialog(this.parentPanel, "Invalid certificate", this.messages.getString("title1"), JOptionPane.WARNING_MESSAGE);
        }
        // Reached after both branches, so card sessions are closed and the provider is removed by
        // name even when the certificate was rejected.
        CardConnector.closeAll();
        Security.removeProvider(this.provider.getName());
    }
}
