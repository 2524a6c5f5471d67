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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.milerex.Dialogs;
import org.milerex.TestCard;

class CardConnectorTest {

	private static List<?> list() throws Exception {
		File dir = TestCard.make();
		return new CardConnector().listCertificates("JCop", new File(dir, "p11_lib/libcvP11.so").getPath());
	}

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
		assertTrue(certificate.getSlotId() < Integer.MAX_VALUE);

		CardConnector.closeAll();
		assertEquals(1, list().size());
	}

	@Test
	void keyNeedsTheRightPin() throws Exception {
		SigningCertificate certificate = (SigningCertificate) list().get(0);
		Provider provider = Security.getProvider("SunPKCS11").configure("--name=SmartCard\nlibrary="
				+ certificate.getLibraryPath() + "\nslot=" + certificate.getSlotId());
		Security.addProvider(provider);

		Dialogs.answerPin("4321", "OK");
		KeyStoreException wrong = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(wrong).contains("CKR_PIN_INCORRECT"));

		Dialogs.answerPin(null, "Отказ");
		KeyStoreException cancelled = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(cancelled).contains("Unable to perform password callback"));

		Dialogs.answerPin(null, "Смяна на сертификата");
		KeyStoreException change = assertThrows(KeyStoreException.class,
				() -> CardConnector.findPrivateKeyEntry(provider, certificate));
		assertTrue(trace(change).contains("CHANGE_CERTIFICATE"));

		Dialogs.answerPin("1234", "OK");
		KeyStore.PrivateKeyEntry entry = CardConnector.findPrivateKeyEntry(provider, certificate);
		assertNotNull(entry);
		assertEquals(certificate.getCertificate(), entry.getCertificate());
	}
}
