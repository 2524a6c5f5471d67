/*
 * Encrypts and decrypts single files as CMS enveloped data with Bouncy Castle, and can pack the
 * result into a zip holding one entry. Both methods register a Bouncy Castle provider for the call
 * and remove it afterwards only if that call added it. Encryption reads the whole source into
 * memory and envelopes it for one certificate's public key. The result goes either straight to the
 * output or to a temporary file that is then zipped. Decryption reverses this with a
 * CertificateKeyPair's private key and writes the plaintext into a directory or a zip.
 */
package org.milerex.decrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.operator.OutputEncryptor;
import org.milerex.signer.CertificateKeyPair;

public class FileCrypto {

	private final static Logger logger = Logger.getLogger(FileCrypto.class.getName());

	public FileCrypto() {
		super();
	}

	/**
	 * Encrypts a file as CMS enveloped data (AES-256-CBC) for the given certificate.
	 * With archive set, the encrypted data is packed into a zip written to the output file.
	 * A failure to read, encrypt or write comes out as a PGPException.
	 */
	public static void encryptFile(X509Certificate cert, File fileToEncrypt, File outputFile, boolean archive) throws PGPException {
		Provider provider = new BouncyCastleProvider();
		// addProvider returns -1 when a provider with that name is already installed; installed
		// then stays false, and the existing registration is left in place.
		boolean installed = Security.addProvider(provider) != -1;

		try {

			File encryptedFile;
			
			if (archive == true) {
				// In archive mode the CMS bytes first go to a temporary file named from the
				// current millisecond time and are copied into the zip afterwards.
				encryptedFile = File.createTempFile(Long.toString(new Date().getTime()), null);
			}
			else {
				encryptedFile = outputFile;
			}
			
			// The whole source is read into memory in 1024-byte chunks because
			// CMSProcessableByteArray takes the complete content as one array, so memory use grows
			// with file size.
			InputStream inputStream = new BufferedInputStream(new FileInputStream(fileToEncrypt));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			int nRead;
			byte[] data = new byte[1024];
			while ((nRead = inputStream.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
			
			inputStream.close();
			
			byte[] input = buffer.toByteArray();

			OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(provider).build();

			CMSEnvelopedDataGenerator envelopedDataGenerator = new CMSEnvelopedDataGenerator();
			// The generated content key is wrapped with this certificate's public key, so only the
			// matching private key can decrypt the result.
			envelopedDataGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(provider));

			CMSEnvelopedData cmsEnvelopedData = envelopedDataGenerator.generate(new CMSProcessableByteArray(input), encryptor);

			OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(encryptedFile));
			outputStream.write(cmsEnvelopedData.getEncoded());
			outputStream.flush();
			outputStream.close();
			
			if (archive) {
				ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
				// The single zip entry is named after the source plus .enc, so "a.txt" becomes
				// entry "a.txt.enc" inside the output zip.
				zipOutputStream.putNextEntry(new ZipEntry(fileToEncrypt.getName() + ".enc"));
				
			      FileInputStream fileInputStream = new FileInputStream(encryptedFile);
			      
			      int i;
			      byte[] byTemp = new byte[1024];
			      
			      while ((i = fileInputStream.read(byTemp)) != -1) {
			    	  zipOutputStream.write(byTemp, 0, i);
			      }
			      
			      fileInputStream.close();
			      zipOutputStream.flush();
			      zipOutputStream.close();
				  // Deleted once its bytes have been copied into the zip.
				  encryptedFile.delete();
			}

		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
			throw new PGPException(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new PGPException(e.getMessage(), e);
		} catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new PGPException(e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			logger.error(e.getMessage(), e);
			throw new PGPException(e.getMessage(), e);
		} finally {
			// Runs even when encryption throws, and removes the provider only if this call
			// installed it.
			if (installed) {
				Security.removeProvider(provider.getName());
			}
		}
	}
	
	/**
	 * Decrypts a CMS enveloped file with the key pair's private key and returns the plaintext
	 * file, or the zip when archive is set. Checked errors are logged here instead of thrown, so
	 * the result is null if one occurs before the result path is set.
	 */
	public static File decryptFile(File fileToEncrypt, File outputFile, CertificateKeyPair keyPair, Provider provider, boolean archive) throws PGPException {
		Provider bcProvider = new BouncyCastleProvider();
		boolean installed = Security.addProvider(bcProvider) != -1;
		
		File newFile = null;
		// This default name is "decrypt_" followed by the current milliseconds, and it stays when
		// the source name has fewer than two dot-separated parts.
		String fileId = "decrypt_" + java.util.Calendar.getInstance().getTimeInMillis();

		try {
			byte[] recData = null;
			String entryName = "";
			
			File decryptedFile;
			
			if (archive == true) {
				// In archive mode the plaintext is written into a fresh temporary directory and
				// zipped from there; otherwise outputFile itself is the target directory, since
				// fileId is appended to its path.
				decryptedFile = java.nio.file.Files.createTempDirectory(Long.toString(new Date().getTime())).toFile();
			}
			else {
				decryptedFile = outputFile;
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			InputStream inputStream = new BufferedInputStream(new FileInputStream(fileToEncrypt));
			
			int nRead;
			// The source is read in 256-byte chunks and fully buffered, because the parser is
			// built from one byte array.
			byte[] data = new byte[256];
			
			while ((nRead = inputStream.read(data)) != -1) {
			 buffer.write(data, 0, nRead);
			}
			
			inputStream.close();

			CMSEnvelopedDataParser cmsEnvelopedDataParser = new CMSEnvelopedDataParser(buffer.toByteArray());
			RecipientInformationStore recipientInformationStore = cmsEnvelopedDataParser.getRecipientInfos();

			// only the first recipient is decrypted
			Iterator iterator = recipientInformationStore.getRecipients().iterator();
			if (iterator.hasNext()) {
				// The caller's provider is registered here before the private key is used, and
				// this method does not remove it.
				Security.addProvider(provider);
				RecipientInformation recipientInformation = (RecipientInformation) iterator.next();
				// getContent unwraps the content key with the private key and returns the
				// decrypted bytes; failures surface as CMSException and are logged below.
				recData = recipientInformation.getContent(new JceKeyTransEnvelopedRecipient(keyPair.getPrivateKey()));
			}

			// With no recipient, nothing is written here, but newFile below still points at the
			// expected path.
			if (recData != null) {
				// output name: first two dot-separated parts of the source file name
				try {
					String [] source;
					// Splitting on a backslash keeps the last path segment. "report.pdf.enc" then
					// gives "report.pdf", while "report" throws ArrayIndexOutOfBoundsException,
					// which is swallowed so the decrypt_ default stays.
					source = fileToEncrypt.getName().split("\\\\");
					String [] step1 = source[source.length - 1].split("\\.");
					fileId = step1[0] + "." + step1[1];
				} catch (ArrayIndexOutOfBoundsException ex) {}
				
				// The plaintext is written into the target directory under fileId.
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(decryptedFile.getAbsolutePath() + File.separator + fileId));
				outputStream.write(recData);
				outputStream.flush();
				outputStream.close();
			}
			
			newFile = new File(decryptedFile.getAbsolutePath() + File.separator + fileId);
			
			if (archive == true) {
				// In archive mode the returned file is the zip itself, not the extracted
				// plaintext.
				newFile = outputFile;
				ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outputFile));
				// The single zip entry uses the same fileId name, for example "report.pdf".
				zipOutputStream.putNextEntry(new ZipEntry(fileId));
				
			      FileInputStream fileInputStream = new FileInputStream(decryptedFile.getAbsolutePath() + File.separator + fileId);
			      
			      int i;
			      byte[] byTemp = new byte[1024];
			      
			      while ((i = fileInputStream.read(byTemp)) != -1) {
			    	  zipOutputStream.write(byTemp, 0, i);
			      }
			      
			      fileInputStream.close();
			      zipOutputStream.flush();
			      zipOutputStream.close();
				  // The plaintext is removed before its directory, because File.delete only
				  // removes an empty directory.
				  new File(decryptedFile, fileId).delete();
				  decryptedFile.delete();
			}
		} catch (FileNotFoundException fileNotFoundException) {
			logger.error(fileNotFoundException.getMessage(), fileNotFoundException);
		} catch (IOException ioException) {
			logger.error(ioException.getMessage(), ioException);
		} catch (CMSException cmsException) {
			logger.error(cmsException.getMessage(), cmsException);
		}

		// Reached after the try completes or after one of the logged exceptions, and removes the
		// provider only if this call installed it.
		if (installed) {
			Security.removeProvider(bcProvider.getName());
		}
		
		return newFile;
	}
}
