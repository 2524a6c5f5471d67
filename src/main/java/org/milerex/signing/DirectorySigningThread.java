/*
 * Signs each PDF of a directory with a smart-card key on a separate thread, writing each result to
 * an output directory under a derived name, optionally zipped. The constructor fixes all signing
 * parameters and loads the PDFMessages bundle for the current language. run checks the signing
 * certificate, then for each listed file skips invalid, encrypted or already signed PDFs (unless
 * oversign is set) and existing targets (unless overwriting is allowed) before calling PdfSigner.
 * Progress goes to a cancellable TaskProgressDialog and a summary box follows; at the end card
 * connections are closed, the provider is removed from Security and the panel's cursor is reset.
 */
package org.milerex.signing;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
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

/**
 * Signs every PDF file of a directory with the key of the smart card (the signing twin of DirectoryExtendingThread).
 */
public class DirectorySigningThread extends Thread {
   private static final Logger logger = Logger.getLogger(DirectorySigningThread.class.getName());
   private File directory;
   private JPanel parentPanel;
   private String outputDirectory;
   private Provider provider;
   private String suffix;
   private String signerRole;
   private boolean zipOutput;
   private boolean oversign;
   private boolean overwriteExisting;
   private X509Certificate certificate;
   private String signatureLevel;
   private String hashAlgorithm;
   private int slot;
   private String libraryPath;
   private KeyStore.PrivateKeyEntry privateKeyEntry;
   private ResourceBundle messages;

   public DirectorySigningThread(SignerPanel panelLock, File dir, String outDir, Provider pkcs, String sufix, String role, boolean isZipped,
                      boolean isOversign, boolean overwriteExistingFiles, X509Certificate cert, String level, String hash, int slotId,
                      String libPath, KeyStore.PrivateKeyEntry entry, CardConnector connector) {
      directory = dir;
      parentPanel = panelLock;
      outputDirectory = outDir;
      provider = pkcs;
      // A blank suffix becomes "_signed" only when output and source directories have the same
      // path (compared ignoring case), so output written beside a source gets a different name;
      // otherwise it stays empty. A given suffix is trimmed and prefixed with '_', e.g. " v2 "
      // gives "_v2".
      if (sufix == null || sufix.trim().equalsIgnoreCase("")) {
         if (dir.getAbsolutePath().equalsIgnoreCase(outputDirectory)) {
            suffix = "_signed";
         } else {
            suffix = "";
         }
      } else {
         suffix = '_' + sufix.trim(); //add '_' before the sufix
      }
      signerRole = role;
      zipOutput = isZipped;
      oversign = isOversign;
      overwriteExisting = overwriteExistingFiles;
      certificate = cert;
      signatureLevel = level;
      hashAlgorithm = hash;
      slot = slotId;
      libraryPath = libPath;
      privateKeyEntry = entry;
      LocaleProvider locale = new LocaleProvider();
      Reader pdfReader = null;

      try {
         // The language code is "en" or "bg", selecting PDFMessages_en or PDFMessages_bg from the
         // languages folder of user.dir, read as UTF-8.
         String messagesPath = System.getProperty("user.dir") + "/languages/PDFMessages_" + locale.getLocale().getLanguage() + ".properties";
         pdfReader = new BufferedReader(new InputStreamReader(new FileInputStream(messagesPath), Charset.forName("UTF-8")));
         messages = new PropertyResourceBundle(pdfReader);
      } catch (IOException e) {
         logger.error(e.getMessage(), e);
      } finally {
         // The reader is closed whether or not the bundle loaded; PropertyResourceBundle has read
         // all entries in its constructor.
         try {
            if (pdfReader != null) {
               pdfReader.close();
            }
         } catch (IOException e) {
            logger.error(e.getMessage());
         }

      }

   }

   public synchronized void run() {
      PdfSigner pdfSigner = new PdfSigner();
      // Nothing is signed unless PdfSigner accepts the certificate; otherwise only an "Invalid
      // certificate" box is shown, and the cleanup at the end still runs.
      if (pdfSigner.checkSigningCertificate(certificate)) {
         int cntSigned = 0;
         FileFilter allPdfs = new PdfFileFilter(this);
         File[] pdfFiles = directory.listFiles(allPdfs);
         // listFiles returns null when the directory can't be read; an empty array lets the rest
         // run and report zero files.
         if (pdfFiles == null) {
            logger.error("all pdfs is null");
            pdfFiles = new File[0];
         }
         TaskProgressDialog dialog = new TaskProgressDialog(parentPanel, messages.getString("msg42"));
         // The task length is the number of listed files, and each branch below calls worked(1)
         // once per file, so the bar reaches its end.
         dialog.beginTask(messages.getString("msg42_1"), pdfFiles.length, true);

         for (File f : pdfFiles) {
            logger.info("SOURCE FILE NAME : " + f.getAbsolutePath());
            // On cancel, a partial summary (total files and the count signed so far) is shown and
            // the loop stops before the current file.
            if (dialog.isCanceled()) {
               logger.info("Signing canceled by the user");
               String errorText1 = String.format("%-60s \t\n\n", messages.getString("msg43"));
               String errorText2 = errorText1 + messages.getString("msg44") + pdfFiles.length + "\n";
               String errorText3 = errorText2 + messages.getString("msg48") + cntSigned + "\n";
               JOptionPane.showMessageDialog(parentPanel, errorText3, messages.getString("msg50"), JOptionPane.INFORMATION_MESSAGE);
               break;
            }

            String pdfFilePath = f.getAbsolutePath();
            // A result of -2 is shown to the user with the file name, -1 is only logged; either
            // way the file is skipped. Any other value goes on to the checks below.
            switch (PdfInspector.checkPdfValidity(pdfFilePath)) {
               case -2:
                  JOptionPane.showMessageDialog(parentPanel, messages.getString("msg56") + f.getName(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                  dialog.worked(1);
                  continue;
               case -1:
                  logger.error("NOT CORRECT PDF FILE: " + f.getName());
                  dialog.worked(1);
                  continue;
               default:
                  break;
            }

            if (PdfInspector.isPdfEncrypted(pdfFilePath)) {
               JOptionPane.showMessageDialog(parentPanel, messages.getString("msg57") + f.getName(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
               dialog.worked(1);
            } else if (PdfInspector.countSignatures(pdfFilePath) > 0 && !oversign) {
               logger.info("THIS PDF FILE IS ALREADY SIGNED : " + pdfFilePath);
               dialog.worked(1);
            } else {
               File targetOutputFile;
               // Zip names are cut at the first ".pdf" of the lower-cased name, e.g. "Report.PDF"
               // with suffix "_signed" gives "Report_signed.zip". Other names are cut at the first
               // dot (character 46) and keep the rest, e.g. "letter.pdf" gives
               // "letter_signed.pdf".
               if (zipOutput) {
                  targetOutputFile = new File(outputDirectory + File.separator + f.getName().substring(0, f.getName().toLowerCase().indexOf(".pdf")) + suffix + ".zip");
               } else {
                  targetOutputFile = new File(outputDirectory + File.separator + f.getName().substring(0, f.getName().indexOf(46)) + suffix + f.getName().substring(f.getName().indexOf(46)));
               }

               // An existing target is left alone unless overwriting is enabled.
               if (targetOutputFile.exists() && !overwriteExisting) {
                  dialog.worked(1);
               } else {
                  try {
                     pdfSigner.signPdf(f, targetOutputFile, zipOutput, signerRole, signatureLevel, hashAlgorithm, slot, libraryPath, privateKeyEntry);
                  } catch (IOException e) {
                     // A failed file is logged and skipped, and the loop goes on with the next
                     // one.
                     logger.error("NOT SIGNED: " + f.getName());
                     dialog.worked(1);
                     continue;
                  }
                  dialog.worked(1);
                  // A file counts as signed only if a non-empty output exists after signPdf
                  // returns.
                  if (targetOutputFile.exists() && targetOutputFile.length() > 0L) {
                     ++cntSigned;
                  }
               }
            }
         }

         // After a cancel the partial summary was already shown, so this one is only for a
         // completed run.
         if (!dialog.isCanceled()) {
            String summary = messages.getString("msg44") + pdfFiles.length + "\n";
            String message = summary + messages.getString("msg48") + cntSigned + "\n";
            JOptionPane.showMessageDialog(parentPanel, message, messages.getString("msg50"), JOptionPane.INFORMATION_MESSAGE);
         }
         // Shown whenever no file was counted as signed, even after a cancel or when the directory
         // held no PDFs.
         if (cntSigned == 0) {
            JOptionPane.showMessageDialog(parentPanel, messages.getString("msg64"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
         }
      } else {
         JOptionPane.showMessageDialog(parentPanel, "Invalid certificate", messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
      }
      // Reached on every path through run: card connections close, the provider passed in is
      // unregistered by name, and the panel's cursor returns to the default.
      CardConnector.closeAll();
      Security.removeProvider(provider.getName());
      parentPanel.setCursor(Cursor.getDefaultCursor());
   }
}
