/*
 * Signs a file at BASELINE_T with the test card's key, taking the time stamp from a local
 * TsaServer, then validates it with SignatureValidator and checks that changing one byte of the
 * signed file makes validation fail. The TSA URL and time-stamping are set on the shared
 * FileUtil.config before signing, and ParamsReaders.params is set before the validator is built.
 * The server is stopped right after signing, so validation runs without it.
 */
package org.milerex.pkcs7;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import com.sun.net.httpserver.HttpServer;
import tsa.TsaServer;
import org.milerex.TestCard;
import org.milerex.app.SignatureValidator;
import org.milerex.asic.AsicParams;
import org.milerex.asic.ParamsReaders;

/**
 * CAdES through the card stand-in: signed at level T by CadesSigner with the time-stamp stand-in, checked by
 * app.SignatureValidator (the test CA is in TrustedCerts.jks, the signer's CRL is a file:// URL).
 */
class CadesSignerTest {

	@Test
	void cardSignatureIsValidUntilTheFileIsAltered() throws Exception {
		File dir = TestCard.make();
		String params = dir + File.separator + "DesktopSignerParams" + File.separator + "pkcs7_params.ini";
		FileUtil.config = new Pkcs7Options(params);
		// Port 0 lets the system pick a free port; the URL below reads the port actually bound.
		HttpServer tsa = TsaServer.start(0, new TsaServer(dir + "/card/tsa.p12", "1234".toCharArray()));
		FileUtil.config.setTsaUrlSigning("http://127.0.0.1:" + tsa.getAddress().getPort() + "/");
		FileUtil.config.setTsaSigning(true);
		File original = new File(dir, "cades.txt");
		Files.write(original.toPath(), "Desktop Signer CAdES test".getBytes(StandardCharsets.UTF_8));
		File signed = new File(dir, "cades.txt.p7m");
		// Removes any earlier result so that the signer writes a new file.
		signed.delete();

		CadesSigner signer = new CadesSigner();
		assertTrue(signer.validateCertificate(TestCard.certificate()));
		signer.signFile(original, signed, false, true, "BASELINE_T", "SHA256", 0,
				dir + "/p11_lib/libcvP11.so", TestCard.key());
		tsa.stop(0);
		assertTrue(Pkcs7SignTest.timestamped(signed));

		ParamsReaders.params = new AsicParams(params);
		SignatureValidator validator = new SignatureValidator();
		validator.setFilePath(signed.getPath());
		assertTrue(validator.isSignatureValid(), validator.getValidationReports().getXmlSimpleReport());

		byte[] bytes = Files.readAllBytes(signed.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the char index found is also the byte index to
		// change.
		bytes[text.indexOf("CAdES test")] = 'X';
		File altered = new File(dir, "altered.txt.p7m");
		Files.write(altered.toPath(), bytes);
		validator = new SignatureValidator();
		validator.setFilePath(altered.getPath());
		assertFalse(validator.isSignatureValid());
	}
}
