/*
 * Signs the contents of a source folder on a background thread, either into one .asice container
 * for the whole folder or into one container per regular file. The constructor stores the
 * settings, builds the output suffix and loads a localized message bundle. run picks the path by
 * useAsice and delegates to SigningService after a certificate check. Both paths show a wait
 * cursor and, in a finally block, close all card connections, restore the cursor and remove the
 * security provider by name.
 */
package org.milerex.asic;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;
import org.milerex.signer.CardConnector;

public class SigningThread extends Thread {
    private static final Logger logger = Logger.getLogger(SigningThread.class.getName());
    private File sourceFolder;
    private String outputFolder;
    /**
     * Holds either an underscore followed by the trimmed user suffix, "_signed", or an empty
     * string, so it can be appended directly before an extension.
     */
    private String fileSuffix;
    private boolean includeSigned;
    private JPanel parentPanel;
    private X509Certificate certificate;
    private Provider provider;
    private boolean overwrite;
    private boolean useAsice;
    private String signatureLevel;
    private String digestAlgorithm;
    private int slotId;
    private String libraryPath;
    private KeyStore.PrivateKeyEntry privateKeyEntry;
    private CardConnector cardConnector;
    /**
     * Stays null when the properties file cannot be read, and every getString call below depends
     * on it.
     */
    private ResourceBundle messages;

    public SigningThread(File sourceFolder, String fileSuffix, boolean overwrite, boolean includeSigned, String outputFolder, final JPanel parentPanel, final X509Certificate certificate, final Provider provider, final boolean useAsice, final String signatureLevel, final String digestAlgorithm, final int slotId, final String libraryPath, final KeyStore.PrivateKeyEntry privateKeyEntry, final CardConnector cardConnector) {
        super();
        this.sourceFolder = sourceFolder;
        // The output folder string is compared with the source folder's absolute path, ignoring
        // case. For example, the suffix " v2 " becomes "_v2", while a blank suffix with equal
        // paths gives "_signed".
        this.outputFolder = outputFolder;
        // A given suffix wins; otherwise "_signed" only when writing back into the source folder
        this.fileSuffix = ((fileSuffix != null && !fileSuffix.trim().equalsIgnoreCase("")) ? ("_" + fileSuffix.trim()) : (this.sourceFolder.getAbsolutePath().equalsIgnoreCase(this.outputFolder) ? "_signed" : ""));
        this.includeSigned = includeSigned;
        this.parentPanel = parentPanel;
        this.certificate = certificate;
        this.provider = provider;
        this.overwrite = overwrite;
        this.useAsice = useAsice;
        this.signatureLevel = signatureLevel;
        this.digestAlgorithm = digestAlgorithm;
        this.slotId = slotId;
        this.libraryPath = libraryPath;
        this.privateKeyEntry = privateKeyEntry;
        this.cardConnector = cardConnector;
        final LocaleProvider localeProvider = new LocaleProvider();
        Reader reader = null;
        try {
            // Built from the working directory and the locale's language code, so the language
            // "en" resolves to languages/ASiCMessages_en.properties under user.dir.
            final String path = System.getProperty("user.dir") + "/languages/" + "ASiCMessages" + "_" + localeProvider.getLocale().getLanguage() + ".properties";
            // The reader is assigned inline so the finally block can close it.
            // PropertyResourceBundle has already read the whole stream by then.
            this.messages = new PropertyResourceBundle(reader = ParamsReaders.openReader(path));
        }
        catch (IOException e) {
            // A failure is only logged, and construction still completes.
            SigningThread.logger.error(e.getMessage(), e);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (IOException ex) {
                SigningThread.logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void run() {
        // true builds a single container for the whole folder; false signs each file separately.
        if (this.useAsice) {
            this.parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                String dest = null;
                final SigningService ss = new SigningService();
                // When the check fails, dest stays null, so after the invalid-certificate dialog
                // the code below also logs the missing destination and shows the msg16 error with
                // "null" appended.
                if (ss.verifyCertificate(this.certificate)) {
                    final Calendar calendar = Calendar.getInstance();
                    // Container is named after the current day, month and year
                    dest = this.outputFolder + File.separator + calendar.get(Calendar.DAY_OF_MONTH) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR) + this.fileSuffix + ".asice";
                    // An existing container for today is kept unless overwrite is set. The return
                    // still passes through the finally block.
                    if (new File(dest).exists() && !this.overwrite) {
                        JOptionPane.showMessageDialog(this.parentPanel, this.messages.getString("msg11") + dest + this.messages.getString("msg14") + "\n" + this.messages.getString("msg15"), this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    ss.signDirectory(this.sourceFolder, dest, this.signatureLevel, this.digestAlgorithm, this.privateKeyEntry, this.libraryPath, this.slotId);
                }
                else {
                    JOptionPane.showMessageDialog(this.parentPanel, "Invalid certificate", this.messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
                }
                File file = null;
                if (dest != null) {
                    file = new File(dest);
                }
                else {
                    SigningThread.logger.error("No file destination");
                }
                // Success is judged only by a non-empty file at dest, not by anything
                // signDirectory returns.
                if (file != null && file.exists() && file.length() > 0L) {
                    JOptionPane.showMessageDialog(this.parentPanel, this.messages.getString("msg17") + dest, this.messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                    JOptionPane.showMessageDialog(this.parentPanel, this.messages.getString("msg16") + dest, this.messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                }
            }
            finally {
                CardConnector.closeAll();
                this.parentPanel.setCursor(Cursor.getDefaultCursor());
                // Takes the provider out of the JVM-wide list, so later signing through this
                // provider name needs it registered again.
                Security.removeProvider(this.provider.getName());
            }
        }
        else {
            this.signFolder();
        }
    }

    private void signFolder() {
        // Keeps only regular files and does not descend into subfolders. listFiles returns null if
        // sourceFolder is not a readable directory.
        final File[] files = this.sourceFolder.listFiles(new FileOnlyFilter(this));
        int totalCount = 0;
        int signedCount = 0;
        int containerCount = 0;
        if (files != null) {
            totalCount = files.length;
        }
        else {
            SigningThread.logger.error("files and dirs is null");
        }
        this.parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            final TaskProgressDialog progressDialog = new TaskProgressDialog(this.parentPanel, this.messages.getString("msg25"));
            // Sets the progress range to the file count, or zero when the listing failed.
            progressDialog.beginTask(this.messages.getString("msg25_1"), totalCount, true);
            final SigningService ss = new SigningService();
            if (ss.verifyCertificate(this.certificate)) {
                // A null listing is replaced by an empty array, so the loop is skipped and the
                // summary reports zeros.
                for (final File file : files != null ? files : new File[0]) {
                    if (progressDialog.isCanceled()) {
                        break;
                    }
                    // Splits at the first dot. For example, "report.final.pdf" with suffix
                    // "_signed" gives "report_signed.final.pdf" plus the extension, and a name
                    // without a dot gets the suffix at its end.
                    int dotPos = file.getName().indexOf('.');
                    if (dotPos < 0)
                        dotPos = file.getName().length();
                    // run reaches this method only when useAsice is false, so here the extension
                    // is always ".asics".
                    final File dest = new File(this.outputFolder + File.separator + file.getName().substring(0, dotPos) + this.fileSuffix + file.getName().substring(dotPos) + (this.useAsice ? ".asice" : ".asics"));
                    // Files that already are containers are counted, and they are signed again
                    // only when includeSigned is set.
                    if (file.getName().endsWith(".asics") || file.getName().endsWith(".asice")) {
                        ++containerCount;
                        if (this.includeSigned) {
                            // An existing output is deleted first when overwrite is set. Otherwise
                            // the file is skipped, and progress does not advance for it.
                            if (dest.exists()) {
                                if (!this.overwrite) {
                                    continue;
                                }
                                dest.delete();
                            }
                            ss.signFile(file, dest.getAbsolutePath(), this.signatureLevel, this.digestAlgorithm, this.privateKeyEntry, this.libraryPath, this.slotId);
                        }
                    }
                    else {
                        if (dest.exists()) {
                            if (!this.overwrite) {
                                continue;
                            }
                            dest.delete();
                        }
                        ss.signFile(file, dest.getAbsolutePath(), this.signatureLevel, this.digestAlgorithm, this.privateKeyEntry, this.libraryPath, this.slotId);
                    }
                    // Counts this file as signed whenever a non-empty output exists at dest after
                    // the step.
                    if (dest.exists() && dest.length() > 0L) {
                        ++signedCount;
                    }
                    // Advances the progress once per file that was not skipped by continue.
                    progressDialog.worked(1);
                }
                // Three lines report the total of regular files, those already containers, and
                // those with a non-empty output.
                final String summaryMessage = this.messages.getString("msg26") + " . . . . . . . . . . . . . . " + totalCount + "\n\r" + this.messages.getString("msg27") + "  . . . . . . . . . . . . . . . . . " + containerCount + "\n\r" + this.messages.getString("msg28") + " . . . . . . . . . . . . . . . . . . . . . " + signedCount;
                JOptionPane.showMessageDialog(this.parentPanel, summaryMessage, this.messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                JOptionPane.showMessageDialog(this.parentPanel, "Invalid certificate", this.messages.getString("msg29"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
        finally {
            // Runs on every exit, including cancellation and exceptions thrown by signFile.
            CardConnector.closeAll();
            this.parentPanel.setCursor(Cursor.getDefaultCursor());
            Security.removeProvider(this.provider.getName());
        }
    }
}
