/*
 * Opens MainFrame and drives it through named buttons and menu items on the Swing event thread,
 * then reads back the titles of the tabbed pane that is shown. find walks the component tree depth
 * first, named matches by component name, and press clicks before calling titles, so each
 * assertion sees the tabs that click left. Dialogs are answered for the whole class, and each test
 * disposes its own frame. The last test renders a detailed-report PDF from fixed XML and checks
 * that each signature's section holds only its own constraints.
 */
package org.milerex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milerex.Dialogs;
import org.milerex.TestCard;
import org.milerex.certificates.SignatureInfo;
import org.milerex.pkcs7.CadesSigner;
import org.milerex.pkcs7.FileUtil;
import org.milerex.pkcs7.Pkcs7Options;
import org.milerex.progress.ConfigFile;
import org.milerex.report.ValidationPdfWriter;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import eu.europa.esig.dss.detailedreport.jaxb.XmlDetailedReport;
import eu.europa.esig.dss.diagnostic.jaxb.XmlDiagnosticData;
import eu.europa.esig.dss.validation.reports.Reports;

/**
 * The mode screen as the user clicks it: each mode's tabs, the language menu, a signed file opened by its name.
 */
class MainFrameTest {

	/**
	 * Bulgarian tab titles of the signing mode, expected to be the same for every format.
	 */
	private static final List<String> SIGN = List.of("Подписване на файл", "Подписване на директория", "Настройки");

	/**
	 * Bulgarian tab titles of the verify mode, the same for every format.
	 */
	private static final List<String> VERIFY = List.of("Проверка", "Настройки");

	@BeforeAll
	static void start() throws Exception {
		TestCard.make();
		Dialogs.answer();
	}

	@AfterAll
	static void stop() {
		Dialogs.stop();
	}

	/**
	 * Depth first: a matching child is returned at once, otherwise its subtree is searched before
	 * the next sibling; returns null when nothing matches.
	 */
	private static Component find(Container container, Predicate<Component> wanted) {
		for (Component child : container.getComponents()) {
			Component found = wanted.test(child) ? child
					: child instanceof Container ? find((Container) child, wanted) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Component named(Container container, String name) {
		return find(container, c -> name.equals(c.getName()));
	}

	/**
	 * Clicks the named button (a discarded tab is confirmed) and gives the titles of the tabs then shown.
	 */
	private static List<String> press(MainFrame frame, String name) throws Exception {
		// invokeAndWait runs the click on the event thread and waits for it, so the rebuilt tabs
		// exist before titles reads them.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) named(frame.getContentPane(), name)).doClick());
		return titles(frame);
	}

	private static List<String> titles(MainFrame frame) {
		List<String> titles = new ArrayList<String>();
		// With no tabbed pane shown, as on the format screen, the list comes back empty.
		JTabbedPane tabs = Dialogs.find(frame.getContentPane(), JTabbedPane.class);
		for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		return titles;
	}

	@Test
	void eachModeOpensItsTabs() throws Exception {
		MainFrame frame = new MainFrame();
		// A format is chosen first; the mode buttons then open that format's tabs.
		press(frame, "pdf");
		assertEquals(SIGN, press(frame, "Sign"));
		assertEquals(VERIFY, press(frame, "Verify"));
		assertEquals(List.of("Криптиране на файл", "Криптиране на директория"), press(frame, "Encrypt"));
		assertEquals(List.of("Декриптиране на файл", "Декриптиране на директория"), press(frame, "Decrypt"));

		// Back returns to a screen with no tabbed pane.
		assertEquals(List.of(), press(frame, "Back"));
		press(frame, "pkcs7");
		assertEquals(SIGN, press(frame, "Sign"));
		assertEquals(VERIFY, press(frame, "Verify"));
		assertEquals(List.of("Криптиране на файл", "Криптиране на директория"), press(frame, "Encrypt"));
		assertEquals(List.of("Декриптиране на файл", "Декриптиране на директория"), press(frame, "Decrypt"));

		press(frame, "Back");
		press(frame, "xades");
		// For xades the Encrypt button is disabled, so only Sign and Verify are pressed.
		assertFalse(named(frame.getContentPane(), "Encrypt").isEnabled());
		assertEquals(SIGN, press(frame, "Sign"));
		assertEquals(VERIFY, press(frame, "Verify"));
		frame.dispose();
	}

	@Test
	void languageMenuRetitlesTheTabsAndPanels() throws Exception {
		MainFrame frame = new MainFrame();
		press(frame, "pdf");
		press(frame, "Sign");
		// Label of the first checkbox in Bulgarian, compared after the switch.
		String bulgarian = Dialogs.find(frame.getContentPane(), JCheckBox.class).getText();

		// The second menu of the bar; its second entry is the language submenu, where item 1
		// switches to English and item 0 switches back.
		JMenu language = (JMenu) frame.getJMenuBar().getMenu(1).getMenuComponent(1);
		SwingUtilities.invokeAndWait(() -> language.getItem(1).doClick());
		assertEquals(List.of("Sign a file", "Sign a directory", "Settings"), titles(frame));
		assertEquals("Settings", frame.getJMenuBar().getMenu(1).getText());
		assertNotEquals(bulgarian, Dialogs.find(frame.getContentPane(), JCheckBox.class).getText());
		String ini = System.getProperty("user.dir") + "/DesktopSignerParams/global.ini";
		// The choice is saved: SETTINGS/language in global.ini reads UK after English and BG after
		// Bulgarian.
		assertEquals("UK", new ConfigFile(ini).getString("SETTINGS", "language"));

		SwingUtilities.invokeAndWait(() -> language.getItem(0).doClick());
		assertEquals(SIGN, titles(frame));
		assertEquals("BG", new ConfigFile(ini).getString("SETTINGS", "language"));
		frame.dispose();
	}

	@Test
	void signedFileOpensInItsVerifyTab() throws Exception {
		File dir = TestCard.make();
		FileUtil.config = new Pkcs7Options(dir + "/DesktopSignerParams/pkcs7_params.ini");
		File content = new File(dir, "opened.txt");
		Files.writeString(content.toPath(), "opened from the command line");
		File signed = new File(dir, "opened.txt.p7s");
		CadesSigner cades = new CadesSigner();
		cades.validateCertificate(TestCard.certificate());
		// Zip off and enveloping off, so the .p7s holds only the signature and not the content.
		cades.signFile(content, signed, false, false, "BASELINE_B", "SHA256", 0, dir + "/p11_lib/libcvP11.so",
				TestCard.key());

		MainFrame frame = new MainFrame();
		// Opening a signed file by its path switches straight to the verify tabs.
		SwingUtilities.invokeAndWait(() -> frame.openFile(signed.getPath()));
		assertEquals(VERIFY, titles(frame));
		// A button labelled with the signer's name shows that the signature was read from the
		// opened file.
		assertNotNull(find(frame.getContentPane(),
				c -> c instanceof JButton && "Test Signer".equals(((JButton) c).getText())),
				"the signer of opened.txt.p7s is shown");
		frame.dispose();
	}

	private static String constraint(String name) {
		// One passed constraint of the detailed report, with the given text as its name.
		return "<Constraint><Name Key=\"BBB_ICS_ISCI\">" + name + "</Name><Status>OK</Status></Constraint>";
	}

	/** The detailed report of a document with two signatures: each section lists that signature's constraints. */
	@Test
	void detailedReportListsEachSignaturesOwnConstraints() throws Exception {
		File dir = TestCard.make();
		// S-2 appears both as a Signature and as BasicBuildingBlocks; its format constraint must
		// land in S-2's section, not in S-1's.
		String xml = "<DetailedReport xmlns=\"http://dss.esig.europa.eu/validation/detailed-report\">"
				+ "<Signature Id=\"S-1\"><ValidationProcessBasicSignature>" + constraint("first signature")
				+ "</ValidationProcessBasicSignature></Signature>"
				+ "<Signature Id=\"S-2\"><ValidationProcessBasicSignature>" + constraint("second signature")
				+ "</ValidationProcessBasicSignature></Signature>"
				+ "<BasicBuildingBlocks Id=\"S-2\"><FC>" + constraint("second format") + "</FC></BasicBuildingBlocks>"
				+ "</DetailedReport>";
		// A Reports subclass whose detailed-report XML is the fixed string above.
		Reports reports = new Reports(new XmlDiagnosticData(), new XmlDetailedReport(), null, null) {
			@Override
			public String getXmlDetailedReport() {
				return xml;
			}
		};
		// getSignatures gives the two ids, getSignedBy returns its argument, and any other method
		// returns reports.
		SignatureInfo info = (SignatureInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SignatureInfo.class }, (proxy, method, args) -> method.getName().equals("getSignatures")
						? List.of("S-1", "S-2") : method.getName().equals("getSignedBy") ? args[0] : reports);
		File pdf = new File(dir, "detailed-two.pdf");
		// English texts read from the card folder's language file.
		new ValidationPdfWriter(info, new PropertyResourceBundle(
				FileUtil.openReader(dir + "/languages/PKCS7Messages_en.properties"))).writeDetailedReport(pdf);

		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs up to and including the last page.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, page)).append("\n");
		}
		reader.close();
		// Splitting at S-2's heading leaves two parts: S-1's section before it and S-2's section
		// after it.
		String[] sections = text.toString().split("Signature : S-2");
		assertEquals(2, sections.length, text.toString());
		assertEquals(List.of(true, false, false), List.of(sections[0].contains("first signature"),
				sections[0].contains("second signature"), sections[0].contains("second format")));
		assertEquals(List.of(false, true, true), List.of(sections[1].contains("first signature"),
				sections[1].contains("second signature"), sections[1].contains("second format")));
	}
}
