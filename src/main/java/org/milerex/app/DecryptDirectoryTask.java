/*
 * Runs on its own thread and processes every .pdf in one directory. Each file that PdfReader opens
 * without error is counted as readable. Each file that fails to open is passed to
 * PdfCrypto.decryptPdf, which writes a .zip or a suffixed .pdf into the output directory. A
 * progress dialog advances once per file. Afterwards the task removes the security providers it
 * used, closes card connections and shows the total and both counts in a message dialog.
 */
package org.milerex.app;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.milerex.progress.TaskProgressDialog;
import org.milerex.signer.CardConnector;
import org.milerex.signer.CertificateKeyPair;

/**
 * Task helper class for decrypting a full directory.
 *
 */
public class DecryptDirectoryTask extends Thread {
  private final static Logger logger = Logger.getLogger(DecryptDirectoryTask.class.getName());
  private ResourceBundle messages;
  private boolean toZip;
  private File directory;
  private CertificateKeyPair signer;
  private String outputDir;
  private DecryptDirectoryPanel parentFrame;
  private String suffix;


  public DecryptDirectoryTask(DecryptDirectoryPanel parentFrame, ResourceBundle messages, File directory, boolean toZip,
                              String outputDir, CertificateKeyPair signer, String suffix ) {
    this.parentFrame = parentFrame;
    this.messages = messages;
    this.directory = directory;
    this.toZip = toZip;
    this.outputDir = outputDir;
    this.signer = signer;
    // A non-blank suffix is trimmed and prefixed, so " v2 " becomes "_v2". A blank suffix becomes
    // "_dec" when the output path equals the source path ignoring case, so that outputs get a
    // different name from their sources. Otherwise it becomes "".
    this.suffix = ( suffix != null && !suffix.trim().equalsIgnoreCase("") ) ? "_"+suffix.trim() :
            (this.directory.getAbsolutePath().equalsIgnoreCase(this.outputDir))? "_dec" : "";
  }


  public void run() {
    super.run();
    Provider provider = new BouncyCastleProvider();
    // addProvider returns -1 when a provider of that name is already installed, so installed is
    // true only if this run added it. Only then is it removed after the loop.
    boolean installed = Security.addProvider(provider) != -1;
    File[] allPDFs = directory.listFiles (new DecryptDirectoryFileFilter(this));


    int decrypted = 0;
    int encrypted = 0;

    TaskProgressDialog dialog = new TaskProgressDialog( parentFrame, messages.getString("decPDFdir_msg10") );
    // listFiles returns null when the path is not a readable directory; an empty array keeps the
    // loop and the summary working, reporting 0 files.
    if( allPDFs != null ) {
      dialog.beginTask(messages.getString("decPDFdir_msg11"), allPDFs.length, true);
    } else {
      logger.error("allPDFs is null");
      allPDFs = new File[0];
    }

    PdfReader reader;
    for (File pdf: allPDFs) {

      File output = null;
      if (toZip) {
        // The filter guarantees names end in ".pdf", so lastIndexOf finds that dot: "a.b.pdf"
        // gives "a.b.zip", or "a.b_dec.pdf" with suffix "_dec".
        output = new File(outputDir + File.separator + pdf.getName().substring(0, pdf.getName().lastIndexOf('.')) + ".zip");
      } else {
        output = new File(outputDir + File.separator + pdf.getName().substring(0, pdf.getName().lastIndexOf('.')) + suffix + ".pdf");
      }
      // A file that opens without an exception counts as decrypted; an IOException is taken to
      // mean the file is protected.
      try {
        //Applying this method will cause an exception if the file is protected
        reader = new PdfReader(pdf.getAbsolutePath());
        decrypted++;
      } catch (IOException e) {
        // The second count only grows when decryptPdf reports success for the protected file.
        if (PdfCrypto.decryptPdf(pdf, output, signer, toZip)) {
          encrypted++;
        }
        logger.error(e.getMessage(), e);
      }
      dialog.worked(1);

    }

    if (installed) {
      Security.removeProvider(provider.getName());
    }
    // Unlike the BouncyCastle provider, the signer's provider is removed unconditionally.
    Security.removeProvider(signer.getProvider().getName());
    CardConnector.closeAll();

    // Each label is followed by dots and its count, and the three lines are joined with "\n\r".
    String result = messages.getString("decPDFdir_msg3") +" . . . . . . . . . . . . " + allPDFs.length + "\n\r";
    result += messages.getString("decPDFdir_msg4") + " . . . . . . . . . . . . . . . " + decrypted + "\n\r";
    result += messages.getString("decPDFdir_msg5") + " . . . . . . . . . . . . . . . . . . " + encrypted ;

    JOptionPane.showMessageDialog(parentFrame, result, messages.getString("title3"),
            JOptionPane.INFORMATION_MESSAGE);


  }

}
