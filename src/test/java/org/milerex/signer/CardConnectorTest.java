/*
 * Tests CardConnector against a card built by TestCard.make: listing certificates through its
 * PKCS#11 library, reopening after closeAll, fetching the private key through a SunPKCS11 provider
 * with PIN answers queued in Dialogs, and listing a certificate added with openssl and
 * pkcs11-tool. The run helper fails the test on any non-zero exit code; trace turns an exception
 * and its causes into text so nested messages can be matched.
 */
package org.milerex.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.ui.CertSelectionDialog;

class CardConnectorTest {

	private static List<?> list() throws Exception {
		File dir = TestCard.make();
		// Each call rebuilds the card with TestCard.make before listing.
		return new CardConnector().listCertificates("JCop", new File(dir, "p11_lib/libcvP11.so").getPath());
	}

	private static void run(File dir, String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	/**
	 * printStackTrace includes every "Caused by" section, so a message deep in the cause chain can
	 * be found.
	 */
	private static String trace(Exception e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(out));
		return out.toString();
	}

	@Test
	void cardCertificateIsListedAgainAfterCloseAll() throws Exception {
		List<?> certificates = list();
		assertEquals(1, certificates.size());
		SigningCertificate certificate = (SigningCertificate) certificates.get(0);
		assertEquals(TestCard.certificate(), certificate.getCertificate());
		// The slot id must have been filled in with a value below Integer.MAX_VALUE.
		assertTrue(certificate.getSlotId() < Integer.MAX_VALUE);

		// After closeAll a new listing must reopen the library and find the certificate again.
		CardConnector.closeAll();
		assertEquals(1, list().size());
	}

	@Test
	void keyNeedsTheRightPin() throws Exception {
		SigningCertificate certificate = (SigningCertificate) list().get(0);
		// The provider is configured with the listed certificate's library path and slot id.
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=SmartCard\nlibrary="
				+ certificate.getLibraryPath() + "\nslot=" + certificate.getSlotId());
		Security.addProvider(provider);

		// Each answerPin sets the PIN and button for the next prompt; a wrong PIN surfaces as
		// CKR_PIN_INCORRECT in the cause chain.
		Dialogs.answerPin("4321", "OK");
		KeyStoreException wrong = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(wrong).contains("CKR_PIN_INCORRECT"));

		// No PIN with this button makes the password callback fail.
		Dialogs.answerPin(null, "Отказ");
		KeyStoreException cancelled = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(cancelled).contains("Unable to perform password callback"));

		// This button makes the failure carry CHANGE_CERTIFICATE.
		Dialogs.answerPin(null, "Смяна на сертификата");
		KeyStoreException change = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(change).contains("CHANGE_CERTIFICATE"));

		// With the right PIN the entry's certificate is the listed one.
		Dialogs.answerPin("1234", "OK");
		KeyStore.PrivateKeyEntry entry = CardConnector.findPrivateKeyEntry(provider, certificate);
		assertNotNull(entry);
		assertEquals(certificate.getCertificate(), entry.getCertificate());
	}

	/** A certificate without a key usage extension is listed with the card's other certificate. */
	@Test
	void certificateWithoutKeyUsageIsListed() throws Exception {
		File card = new File(TestCard.make(), "card");
		// The same login and object id 99 are used to write and later delete the object.
		String[] tool = { "pkcs11-tool", "--module", card.getParent() + "/p11_lib/libcvP11.so", "--login", "--pin",
				"1234", "--type", "cert", "--id", "99" };
		// Signs the card's existing request with its CA, passing no extension file, and writes
		// DER.
		run(card, "openssl", "x509", "-req", "-in", "signer.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial",
				"99", "-days", "30", "-outform", "DER", "-out", "plain.cer");
		run(card, concat(tool, "--write-object", "plain.cer"));
		try {
			assertEquals(2, list().size());
		} finally {
			// Deletes the added object even if the count check fails.
			run(card, concat(tool, "--delete-object"));
		}
	}

	private static String[] concat(String[] first, String... more) {
		// copyOf pads the tail with nulls, which arraycopy then fills with the extra arguments.
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	@Test
	void certificateDialogOpensWithoutItsTextsFile(@TempDir File empty) {
		String userDir = System.getProperty("user.dir");
		// An empty user.dir means the dialog's texts file can't be found; the test passes if
		// building and disposing the dialog don't throw.
		System.setProperty("user.dir", empty.getPath());
		try {
			new CertSelectionDialog(new LinkedList<SigningCertificate>(), null).dispose();
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
