/*
 * Runs a batch pass on a background thread that extends already-signed PDF files in one directory,
 * writing each result into an output directory under a name built from the source name and a
 * suffix. The constructor fixes all options and loads localized message texts from a UTF-8
 * properties file under the working directory. run filters the directory listing and checks each
 * file's validity, encryption and signature count through PdfInspector. It hands eligible files to
 * PdfSigner.extendPdf while advancing a cancellable progress dialog, then reports the counts in
 * message dialogs.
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
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.TaskProgressDialog;

public class DirectoryExtendingThread extends Thread {
   private static final Logger logger = Logger.getLogger(DirectoryExtendingThread.class.getName());
   private File directory;
   private JPanel parentPanel;
   private String outputDirectory;
   private String suffix;
   private boolean zipOutput;
   private String signatureLevel;
   private boolean overwriteExisting;
   /**
    * Localized texts looked up by keys such as msg42 or title2; left null when the properties file
    * cannot be read.
    */
   private ResourceBundle messages;

   public DirectoryExtendingThread(JPanel panelLock, File dir, String outDir, String sufix, boolean isZipped, String level,
                             boolean overwriteExistingFiles) {
      directory = dir;
      parentPanel = panelLock;
      outputDirectory = outDir;
      // A blank suffix becomes "_extended" only when the source directory path equals the output
      // path (ignoring case), so results get names that differ from their sources; otherwise the
      // suffix is empty. A given suffix such as " v2 " is trimmed and becomes "_v2".
      if (sufix == null || sufix.trim().equalsIgnoreCase("")) {
         if (dir.getAbsolutePath().equalsIgnoreCase(outputDirectory)) {
            suffix = "_extended";
         } else {
            suffix = "";
         }
      } else {
         suffix = '_' + sufix.trim(); //add '_' before the sufix
      }
      zipOutput = isZipped;
      signatureLevel = level;
      overwriteExisting = overwriteExistingFiles;
      LocaleProvider locale = new LocaleProvider();
      Reader pdfReader = null;

      try {
         // The file name follows the locale language, so the language "en" gives
         // languages/PDFMessages_en.properties under the working directory.
         String messagesPath = System.getProperty("user.dir") + "/languages/PDFMessages_" + locale.getLocale().getLanguage() + ".properties";
         pdfReader = new BufferedReader(new InputStreamReader(new FileInputStream(messagesPath), Charset.forName("UTF-8")));
         messages = new PropertyResourceBundle(pdfReader);
      } catch (IOException e) {
         // The failure is only logged, so construction still completes.
         logger.error(e.getMessage(), e);
      } finally {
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
      // A null or empty output directory shows the msg41 error and processes nothing.
      if (outputDirectory != null && !outputDirectory.equalsIgnoreCase("")) {
         PdfSigner pdfSigner = new PdfSigner();
         // If prepareVerifier fails, an "Invalid certificate" notice is shown and the loop never
         // runs.
         if (pdfSigner.prepareVerifier()) {
            int cntSigned = 0;
            FileFilter allPdfs = new PdfFileFilter(this);
            File[] pdfFiles = directory.listFiles(allPdfs);
            TaskProgressDialog dialog = new TaskProgressDialog(parentPanel, messages.getString("msg42"));
            // listFiles returns null when the path is not a readable directory; the empty array
            // then skips the loop, beginTask is never called, and the summary reports zero files.
            if (pdfFiles != null) {
               dialog.beginTask(messages.getString("msg42_1"), pdfFiles.length, true);
            } else {
               logger.error("all pdfs is null");
               pdfFiles = new File[0];
            }

            File[] filesToProcess = pdfFiles;
            int fileCount = pdfFiles.length;

            for (int index = 0; index < fileCount; ++index) {
               File f = filesToProcess[index];
               logger.info("SOURCE FILE NAME : " + f.getAbsolutePath());
               // Cancellation is checked before each file; on cancel the counts so far are shown
               // and the method returns without the final summary.
               if (dialog.isCanceled()) {
                  logger.info("Signing canceled by the user");
                  String errorText1 = String.format("%-60s \t\n\n", messages.getString("msg43"));
                  String errorText2 = errorText1 + messages.getString("msg44") + pdfFiles.length + "\n";
                  String errorText3 = errorText2 + messages.getString("msg48") + cntSigned + "\n";
                  JOptionPane.showMessageDialog(parentPanel, errorText3, messages.getString("msg50"), JOptionPane.INFORMATION_MESSAGE);
                  if (cntSigned == 0) {
                     JOptionPane.showMessageDialog(parentPanel, messages.getString("msg51") + f.getAbsolutePath(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                  }

                  parentPanel.setCursor(Cursor.getDefaultCursor());
                  return;
               }

               String pdfFilePath = f.getAbsolutePath();
               // Directories that pass the filter still advance the progress by one but are not
               // processed.
               if (f.isDirectory()) {
                  dialog.worked(1);
               } else {
                  // Code -2 shows an error dialog and -1 only logs; both skip the file. Codes 0, 1
                  // and any other value all go on to the checks below.
                  switch (PdfInspector.checkPdfValidity(pdfFilePath)) {
                     case -2:
                        JOptionPane.showMessageDialog(parentPanel, messages.getString("msg56") + f.getName(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                        dialog.worked(1);
                        continue;
                     case -1:
                        logger.error("NOT CORRECT PDF FILE: " + f.getName());
                        dialog.worked(1);
                        continue;
                     case 0:
                     default:
                        break;
                     case 1:
                        logger.info("CORRECT PDF FILE");
                  }

                  // Encrypted files and files with no signatures are skipped and not counted.
                  if (PdfInspector.isPdfEncrypted(pdfFilePath)) {
                     JOptionPane.showMessageDialog(parentPanel, messages.getString("msg57") + f.getName(), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
                     dialog.worked(1);
                  } else if (PdfInspector.countSignatures(pdfFilePath) <= 0) {
                     logger.info("THIS PDF FILE IS NOT SIGNED : " + pdfFilePath);
                     dialog.worked(1);
                  } else {
                     File targetOutputFile;
                     if (zipOutput) {
                        // The zip name keeps the text before the first ".pdf" (case-insensitive),
                        // so "Report.PDF" with suffix "_v2" gives "Report_v2.zip".
                        targetOutputFile = new File(outputDirectory + File.separator + f.getName().substring(0, f.getName().toLowerCase().indexOf(".pdf")) + suffix + ".zip");
                     } else {
                        // Char code 46 is '.', so the name splits at its first dot: "a.b.pdf" with
                        // suffix "_x" becomes "a_x.b.pdf".
                        targetOutputFile = new File(outputDirectory + File.separator + f.getName().substring(0, f.getName().indexOf(46)) + suffix + f.getName().substring(f.getName().indexOf(46)));
                     }

                     // An existing target is left alone unless overwriting was requested; such
                     // files are not counted.
                     if (targetOutputFile.exists() && !overwriteExisting) {
                        dialog.worked(1);
                     } else {
                        try {
                           pdfSigner.extendPdf(f, targetOutputFile, zipOutput, signatureLevel);
                        } catch (IOException e) {
                           logger.error("NOT EXTENDED: " + f.getName());
                           dialog.worked(1);
                           continue;
                        }
                        dialog.worked(1);
                        // The file counts as extended when the target exists afterwards or has a
                        // nonzero length.
                        if (targetOutputFile.exists() || targetOutputFile.length() > 0L) {
                           ++cntSigned;
                        }
                     }
                  }
               }
            }

            // The total is the full listing length, which also includes directories and skipped
            // files.
            String summary = messages.getString("msg44") + pdfFiles.length + "\n";
            String message = summary + messages.getString("msg48") + cntSigned + "\n";
            parentPanel.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(parentPanel, message, messages.getString("msg50"), JOptionPane.INFORMATION_MESSAGE);
            if (cntSigned == 0) {
               JOptionPane.showMessageDialog(parentPanel, messages.getString("msg64"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
            }
         } else {
            JOptionPane.showMessageDialog(parentPanel, "Invalid certificate", messages.getString("title4"), JOptionPane.INFORMATION_MESSAGE);
         }
      } else {
         JOptionPane.showMessageDialog(parentPanel, messages.getString("msg41"), messages.getString("title2"), JOptionPane.ERROR_MESSAGE);
         parentPanel.setCursor(Cursor.getDefaultCursor());
      }

   }
}
