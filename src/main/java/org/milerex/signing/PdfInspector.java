package org.milerex.signing;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 *
 * <p>PDF Inspector class provides methods for PDF content inspection.</p>
 *
 */
public class PdfInspector {
	private static final Logger logger = Logger.getLogger(PdfInspector.class.getName());

	private PdfInspector() {
	}

	/**
	 * <p>Tries to open the PDF. Returns 1 for a readable PDF, -1 for a corrupted one
	 * and -2 for a password protected one.</p>
	 */
	public static int checkPdfValidity(String pdfPath) {		
		int result = 0;
		
		try {
			PdfReader reader = new PdfReader(pdfPath);
			reader.getEofPos();

			// An end-of-file position above zero counts as readable; zero or less is reported as
			// corrupted.
			if (reader.getEofPos() > 0){
				result = 1;
			} else {
				result = -1;
			}

			reader.close();
		} catch (IOException ex) {
			// A null message also lands in the else branch, so it is reported as -2 (password
			// protected); only a message without the password phrase gives -1.
			if(ex.getMessage() != null && ex.getMessage().indexOf("Bad user password") < 0) {
				logger.error(ex.getMessage());
				result = -1;
			} else {
				logger.error("PASSWORD PROTECTED PDF FILE");
				result = -2;
			}
		}

		return result;
	}

	/**
	 * <p>Checks whether the PDF is encrypted.</p>
	 */
	public static boolean isPdfEncrypted(String inputFile){
		boolean isEncrypted = false;

		try {
			PdfReader reader = new PdfReader(inputFile);

			if (reader.isEncrypted()) {
				logger.warn("PDF IS ENCRYPTED - COULD NOT BE SIGNED");
				isEncrypted = true;
			}

			reader.close();
		} catch (IOException e1) {
			logger.error(e1.getMessage());
			// a user password keeps the reader from opening it
			isEncrypted = e1 instanceof BadPasswordException;
		}

		return isEncrypted;
	}

	/**
	 * <p>
	 * Counts the number of digital signatures in PDF
	 * </p>
	 * 
	 * @return The number of signatures in PDF, 0 if it cannot be read.
	 */
	public static int countSignatures(String inputFile) {
		// Stays 0 when the file cannot be opened, so 0 alone does not mean unsigned.
		int count = 0;

		try {
			PdfReader reader = new PdfReader(inputFile);
			AcroFields acro = reader.getAcroFields();
			ArrayList names = acro.getSignatureNames();

			count = names.size();
			reader.close();
		} catch (IOException e1) {
			logger.error(e1.getMessage(), e1);
		}

		return count;
	}

}
