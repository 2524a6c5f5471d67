package org.milerex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.milerex.progress.ConfigDefaults;

/**
 * The smart-card stand-in for tests: stubs/make-card.sh makes a SoftHSM2 card in target/card (surefire points
 * SOFTHSM2_CONF there), which becomes the program's folder (user.dir) with the texts and default settings.
 */
public final class TestCard {

	public static final File DIR = new File("target/card").getAbsoluteFile();

	private static Provider provider;

	/**
	 * Makes the card once per run and makes its folder the program's folder.
	 */
	public static synchronized File make() throws Exception {
		// provider doubles as the "made" flag: the script, the links and the provider registration
		// run once per JVM, while later calls only reset user.dir and the default settings.
		if (provider == null) {
			DIR.mkdirs();
			Process script = new ProcessBuilder("bash", "stubs/make-card.sh", DIR.getPath()).inheritIO().start();
			if (script.waitFor() != 0) {
				throw new IllegalStateException("make-card.sh failed");
			}
			// each run starts from the default settings
			Process clean = new ProcessBuilder("rm", "-rf", new File(DIR, "DesktopSignerParams").getPath()).start();
			// Waits for the removal so the default settings written below are not deleted after
			// they are made.
			clean.waitFor();
			link("languages", new File("languages").getAbsolutePath());
			link("times.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");
			provider = Security.getProvider("SunPKCS11")
					.configure("--name=TestCard\nlibrary=" + DIR + "/p11_lib/libcvP11.so\nslotListIndex=0");
			Security.addProvider(provider);
		}
		// Set on every call, not just the first, so a test that restored user.dir gets the card
		// folder back.
		System.setProperty("user.dir", DIR.getPath());
		ConfigDefaults.createDefaultIniFiles();
		return DIR;
	}

	private static void link(String name, String target) throws Exception {
		// Files.createSymbolicLink throws when the name already exists, so a second run over the
		// same target/card needs this check.
		if (!new File(DIR, name).exists()) {
			Files.createSymbolicLink(Paths.get(DIR.getPath(), name), Paths.get(target));
		}
	}

	/**
	 * @return the card's provider (registered in Security, as the program registers its own).
	 */
	public static Provider provider() throws Exception {
		make();
		return provider;
	}

	/**
	 * @return the signer's key and certificate, taken from the card with PIN 1234.
	 */
	public static KeyStore.PrivateKeyEntry key() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider());
		// A PKCS#11 key store loads from no stream; the password given here is the card's PIN.
		keyStore.load(null, "1234".toCharArray());
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				// The PIN was already given at load, so no protection parameter is needed; if the
				// card holds several keys, the first key alias listed wins.
				return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
			}
		}
		throw new IllegalStateException("no key on the card");
	}

	/**
	 * @return the card's certificate file (DER), the recipient's .cer for encryption.
	 */
	public static File certificateFile() throws Exception {
		make();
		return new File(DIR, "card/signer.cer");
	}

	public static X509Certificate certificate() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(Files.newInputStream(certificateFile().toPath()));
	}
}
