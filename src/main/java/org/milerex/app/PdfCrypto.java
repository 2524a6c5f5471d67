/*
 * Encrypts a PDF for one recipient certificate, or decrypts one with a card key pair, using
 * iText's PdfStamper. With archive set, each method first writes the result to a temp file. It
 * then stores that file as a single zip entry named after the input in the output file, and
 * deletes the temp file. Encryption reports failure by throwing DocumentException; decryption
 * returns false.
 */
package org.milerex.app;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import org.milerex.signer.CertificateKeyPair;

public class PdfCrypto {
	private static final Logger log = Logger.getLogger(
			PdfCrypto.class.getName());
	
	/**
	 * @throws DocumentException if the file could not be read, encrypted or written
	 */
	public static void encryptPdf (X509Certificate certificate, File file, File outFile, boolean archive)
			throws DocumentException {
		FileOutputStream outputStream = null;				
		try {
			File tmpEncrypted;
			if (archive) {
				// Temp file prefix is the current time in milliseconds. createTempFile adds a
				// unique part and the default .tmp suffix.
				tmpEncrypted = File.createTempFile(Long.toString(new Date().getTime()), null);
			} else {
				tmpEncrypted = outFile;
			}
			outputStream = new FileOutputStream(tmpEncrypted);
			PdfReader pdfReader = new PdfReader(file.getAbsolutePath());
			PdfStamper pdfStamper = new PdfStamper (pdfReader, outputStream);
			// Public-key AES-256 encryption for this single certificate, allowing printing and
			// copying, with metadata left unencrypted.
			pdfStamper.setEncryption(new Certificate[] {certificate}, 
					new int[] { PdfWriter.ALLOW_PRINTING, PdfWriter.ALLOW_COPY }, PdfWriter.ENCRYPTION_AES_256 | PdfWriter.DO_NOT_ENCRYPT_METADATA);
			// Closing the stamper finishes writing the encrypted PDF. This must happen before the
			// temp file is copied into the zip.
			pdfStamper.close();
			pdfReader.close();
			
			if (archive) {
				ZipOutputStream zOut = 
						new ZipOutputStream (new FileOutputStream(outFile));
				zOut.putNextEntry(new ZipEntry(file.getName()));
				
				FileInputStream fis = new FileInputStream(tmpEncrypted);				
				int noBytes;				
				byte[] b = new byte[1024];				
				// Copies in 1024-byte chunks. Writing only noBytes keeps a short final chunk from
				// being padded.
				while ((noBytes = fis.read(b)) != -1) {
					zOut.write(b, 0, noBytes);
				}				
				fis.close();
				zOut.flush();
				zOut.close();
				tmpEncrypted.delete();
			}
		} catch (IOException|DocumentException e) {
			log.error(e.getMessage(), e);
			throw new DocumentException(e);
		} finally {
			if (outputStream!=null){
				try {
					outputStream.close();					
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}
		}		
	}
	
	/**
	 * @return false if the file could not be decrypted or written
	 */
	public static boolean decryptPdf (File file, File outPDF, CertificateKeyPair certificate, boolean archive) {
		
		try {
			File tmpDecrypted;
			if (archive) {
				tmpDecrypted = File.createTempFile(Long.toString(new Date().getTime()), null);
			} else {
				tmpDecrypted = outPDF;
			}
			
			// Opens the encrypted input with the certificate, and a decryption process that uses
			// the card's private key through the card's provider.
			PdfReader reader = new PdfReader(file.getAbsolutePath(), certificate.getCertificate(),
					new CertificateDecryptionProcess(certificate.getCertificate(), certificate.getPrivateKey(),
							certificate.getProvider()));
			// Closing the stamper writes the opened document to tmpDecrypted.
			PdfStamper s = new PdfStamper(reader, new FileOutputStream(tmpDecrypted));
			s.close();
			reader.close();
			
			if (archive) {
				ZipOutputStream zOut = 
					new ZipOutputStream (new FileOutputStream(outPDF));
				zOut.putNextEntry(new ZipEntry(file.getName()));
								
				FileInputStream fis = new FileInputStream(tmpDecrypted);
				int noBytes;
				byte[] b = new byte[1024];				
				while ((noBytes = fis.read(b)) != -1) {
					zOut.write(b, 0, noBytes);
				}				
				fis.close();
				zOut.flush();
				zOut.close();
				tmpDecrypted.delete();
			}
		} catch (IOException|DocumentException e) {
			log.error(e.getMessage(), e);
			return false;
		}		
		return true;
	}


}
