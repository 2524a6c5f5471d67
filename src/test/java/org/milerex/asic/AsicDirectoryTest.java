/*
 * Drives the directory jobs end to end against a temporary input directory holding a.txt and
 * b.pdf, calling each thread's run() directly on the test thread rather than starting it. The
 * class is skipped without a display because the jobs report through dialogs, and each summary is
 * read back from Dialogs.messages. Each job removes the card's security provider when it ends, so
 * the after-each step, and any second run inside a test, add it back. The settings file is reset
 * to its defaults before and after every test.
 */
package org.milerex.asic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.LocalDate;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.app.SignatureValidator;
import org.milerex.signer.CardConnector;

/**
 * Signing and extending a directory, as SignPanel starts it: SigningThread (one ASiC-S per file, or the whole
 * directory as one ASiC-E) and ExtendingThread (extend every container), each ending with its summary.
 */
class AsicDirectoryTest {

	@TempDir
	Path dir;

	/**
	 * Input directory the jobs read, created fresh for each test under the temporary directory.
	 */
	private File in;

	/**
	 * Separate, empty output directory for runs that must not write beside the input files.
	 */
	private File out;

	@BeforeAll
	static void card() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the jobs show their summary in a dialog");
		// Reuses the signing test's setup, which builds the card files and starts the shared
		// time-stamp server only once.
		AsicSigningTest.card();
	}

	@AfterAll
	static void leaveDialogs() {
		Dialogs.stop();
	}

	@BeforeEach
	void files() throws Exception {
		new AsicSigningTest().settings();
		Dialogs.answer();
		in = Files.createDirectory(dir.resolve("in")).toFile();
		out = Files.createDirectory(dir.resolve("out")).toFile();
		AsicSigningTest.write(in.toPath(), "a.txt");
		AsicSigningTest.write(in.toPath(), "b.pdf");
	}

	@AfterEach
	void provider() throws Exception {
		// the jobs remove the card's provider when they end, as the program does
		Security.addProvider(TestCard.provider());
		new AsicSigningTest().settings();
	}

	/**
	 * Builds a signing job over the whole input directory at BASELINE_B with SHA256; asice chooses
	 * one ASiC-E container for the directory instead of one ASiC-S per file. Each call returns a
	 * new job with its own panel.
	 */
	private SigningThread signer(File output, boolean asice) throws Exception {
		return new SigningThread(in, "", false, false, output.getPath(), new JPanel(), TestCard.certificate(),
				TestCard.provider(), asice, "BASELINE_B", "SHA256", 0, AsicSigningTest.lib(), TestCard.key(),
				new CardConnector());
	}

	@Test
	void signsEveryFileIntoItsOwnContainerAndSkipsContainers() throws Exception {
		// Puts an existing container in the directory so the job has to recognise it and skip it.
		AsicSigningTest.sign(new File(in, "a.txt"), new File(in, "c.asics"));
		AsicSigningTest.write(in.toPath(), "README");
		// a.pdf shares its stem with a.txt, so the outputs must differ by extension:
		// a_signed.txt.asics versus a_signed.pdf.asics.
		AsicSigningTest.write(in.toPath(), "a.pdf");

		signer(in, false).run();

		// written beside the files, so "_signed" is added before the extension; c.asics is already signed and left alone
		assertTrue(AsicSigningTest.validate(new File(in, "a_signed.txt.asics")).isSignatureValid());
		assertTrue(AsicSigningTest.entries(new File(in, "a_signed.pdf.asics")).contains("a.pdf"));
		assertTrue(AsicSigningTest.validate(new File(in, "b_signed.pdf.asics")).isSignatureValid());
		assertTrue(AsicSigningTest.validate(new File(in, "README_signed.asics")).isSignatureValid());
		assertFalse(new File(in, "c_signed.asics.asics").exists());
		String summary = Dialogs.messages.get(0);
		// The regex checks only the digits, in order, and ignores the wording: 5, 1 and 4 match
		// the five files present (a.txt, b.pdf, c.asics, README, a.pdf), the one container skipped
		// and the four containers written.
		assertTrue(summary.matches("(?s)[^\\d]*5[^\\d]*1[^\\d]*4"), summary);
	}

	@Test
	void signsTheDirectoryAsOneAsiceContainer() throws Exception {
		signer(out, true).run();

		LocalDate today = LocalDate.now();
		// The container is named after today's day, month and year, joined by underscores and
		// without zero padding.
		File container = new File(out, today.getDayOfMonth() + "_" + today.getMonthValue() + "_" + today.getYear() + ".asice");
		SignatureValidator validator = AsicSigningTest.validate(container);
		assertTrue(validator.isSignatureValid());
		assertTrue(AsicSigningTest.entries(container).containsAll(java.util.List.of("a.txt", "b.pdf")));

		// the same day's container is not replaced unless "overwrite" is ticked
		byte[] first = Files.readAllBytes(container.toPath());
		// A new input file would change the container's content, so identical bytes afterwards
		// show the file was not rewritten.
		AsicSigningTest.write(in.toPath(), "c.txt");
		// The first run removed the card's provider, so it is added back for the second run.
		Security.addProvider(TestCard.provider());
		signer(out, true).run();
		assertArrayEquals(first, Files.readAllBytes(container.toPath()));
	}

	@Test
	void aFailedSigningStillReleasesTheCardAndTheCursor() throws Exception {
		JPanel panel = new JPanel();
		// BASELINE_T with no timestamp server set: the signing fails in the middle
		SigningThread thread = new SigningThread(in, "", false, false, out.getPath(), panel, TestCard.certificate(),
				TestCard.provider(), true, "BASELINE_T", "SHA256", 0, AsicSigningTest.lib(), TestCard.key(),
				new CardConnector());

		// The failure must escape run() as a RuntimeException, and the two checks below show the
		// cleanup still ran: the provider is removed and the panel's cursor is back to the
		// default.
		assertThrows(RuntimeException.class, thread::run);
		assertNull(Security.getProvider(TestCard.provider().getName()));
		assertEquals(Cursor.getDefaultCursor(), panel.getCursor());
	}

	@Test
	void extendsEveryContainerOfTheDirectory() throws Exception {
		AsicSigningTest.sign(new File(in, "a.txt"), new File(in, "a.asics"));
		// Turns on time-stamping against the local server so that extending to BASELINE_T can
		// obtain a token.
		ParamsReaders.params.setTsaSigning(true);
		ParamsReaders.params.setTsaUrlSigning(AsicSigningTest.tsaUrl);

		// Extends the containers found in the input directory into out, inserting the suffix "ext"
		// before the extension, as a_ext.asics shows.
		new ExtendingThread(new JPanel(), in, out.getPath(), "ext", "BASELINE_T", false).run();

		SignatureValidator validator = AsicSigningTest.validate(new File(out, "a_ext.asics"));
		assertEquals("CAdES-BASELINE-T", validator.getSignatureFormat((String) validator.getSignatures().get(0)));
		// Only a.asics is a container, so exactly one file is written; a.txt and b.pdf are not
		// extended.
		assertEquals(1, out.list().length);
		// The summary's digits 1 and 1 match the one container found and the one container
		// extended.
		assertTrue(Dialogs.messages.get(0).matches("(?s)[^\\d]*1[^\\d]*1"), Dialogs.messages.get(0));
	}
}
