/*
 * Writes PDF reports on the signature validation held in a SignatureInfo, using labels from a
 * ResourceBundle. writeSummaryReport draws a validity icon, then label/value tables for each
 * signature and a closing document-information table. writeDetailedReport and
 * writeLocalizedDetailedReport each parse the XML detailed report and list, for each signature,
 * the constraint names and statuses found under that signature's part of the XML, leaving out
 * warnings. The localized variant also replaces constraint names with catalogue messages and
 * translates statuses, caching the translations in an instance field. Each method catches its
 * checked exceptions and logs them instead of throwing.
 */
package org.milerex.report;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import eu.europa.esig.dss.i18n.I18nProvider;
import eu.europa.esig.dss.i18n.MessageTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.milerex.certificates.SignatureInfo;
import org.milerex.constraints.ConstraintMessage;
import org.milerex.locale.LocaleProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ValidationPdfWriter {

    private static final Logger LOG = Logger.getLogger(ValidationPdfWriter.class.getName());
    /**
     * The font file is looked up in the process working directory, so where the program is started
     * from decides whether fonts load; a missing file makes createFont throw an IOException, which
     * each writer logs before returning.
     */
    private static final String FONT_PATH = System.getProperty("user.dir") + File.separator + "times.ttf";
    private SignatureInfo report;
    private ResourceBundle bundle;
    /**
     * Filled lazily by writeLocalizedDetailedReport the first time a non-English status is
     * translated, then reused by later calls on the same instance.
     */
    private HashMap<String, String> translations = null;

    public ValidationPdfWriter(SignatureInfo report, ResourceBundle aBundle) {
        this.report = report;
        bundle = aBundle;
    }

    /**
     * Lays out the icon, then one pair of tables per signature, then the document-information
     * table; a DocumentException or IOException is logged and the method returns without closing
     * the document.
     */
    public final void writeSummaryReport(File dstReport) {
        Document document = new Document(PageSize.A4);

        try {
            // The writer must be attached before open() so the content added afterwards is sent to
            // the destination file.
            PdfWriter.getInstance(document, new FileOutputStream(dstReport));

            document.open();

            Image img;
            if (report.isSignatureValid()) {
                img = Image.getInstance(getClass().getResource("/org/milerex/resource/valid.png"));
            } else {
                img = Image.getInstance(getClass().getResource("/org/milerex/resource/notvalid.png"));
            }

            // Fits the icon inside a 128 by 128 point box while keeping its aspect ratio.
            img.scaleToFit(128, 128);
            document.add(img);

            LineSeparator seperator = new LineSeparator(1, 90, null, com.itextpdf.text.Element.ALIGN_CENTER, 0);
            document.add(new Paragraph(""));

            // IDENTITY_H encoding with embedding lets Unicode text such as the Cyrillic labels
            // render from the TrueType font.
            BaseFont baseFont = BaseFont.createFont(FONT_PATH, BaseFont.IDENTITY_H, true);
            Font fontBold = new Font(baseFont, 14f, Font.BOLD, new BaseColor(0, 120, 0));
            Font fontGreen = new Font(baseFont, 14f, Font.NORMAL, new BaseColor(0, 130, 0));
            Font fontRed = new Font(baseFont, 14f, Font.NORMAL, BaseColor.RED);
            Font fontBlue = new Font(baseFont, 14f, Font.NORMAL, BaseColor.BLUE);
            Font fontBlack = new Font(baseFont, 14f, Font.NORMAL);

            for (String signatureId : (List<String>) report.getSignatures()) {

                // Four columns: each row is a label cell in one column and a value cell spanning
                // the other three, so 1 + 3 fills a row.
                PdfPTable table = new PdfPTable(4);
                PdfPCell cell = new PdfPCell(new Phrase(bundle.getString("policy_name"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(report.getPolicyName(), new Font(baseFont, 14f, Font.BOLD)));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                // Empty borderless cell fills the label column so the description lines up under
                // the policy name.
                cell = new PdfPCell();
                cell.setBorder(0);
                table.addCell(cell);

                // For this one policy name the description comes from the bundle key policy_dsc
                // instead of the report's own description.
                if (report.getPolicyName().equalsIgnoreCase("QES AdESQC TL based")) {
                    cell = new PdfPCell(new Phrase(bundle.getString("policy_dsc"), new Font(baseFont, 14f, Font.ITALIC)));
                    cell.setColspan(3);
                    cell.setBorder(0);
                    table.addCell(cell);
                } else {
                    cell = new PdfPCell(new Phrase(report.getPolicyDescription(), new Font(baseFont, 14f, Font.ITALIC)));
                    cell.setColspan(3);
                    cell.setBorder(0);
                    table.addCell(cell);
                }

                table.setWidthPercentage(100f);
                document.add(table);
                document.add(Chunk.NEWLINE);

                document.add(seperator);

                table = new PdfPTable(4);
                cell = new PdfPCell(new Phrase(bundle.getString("signature_id"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(signatureId, fontBlack));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(bundle.getString("signature_fmt"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(report.getSignatureFormat(signatureId), fontBlack));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(bundle.getString("signer"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(report.getSignedBy(signatureId), fontBlack));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(bundle.getString("signing_time"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(report.getSigningTime(signatureId).toString(), fontBlack));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(bundle.getString("signature_scope"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(report.getSignatureScope(signatureId), fontBlack));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                cell = new PdfPCell(new Phrase(bundle.getString("status"), fontBlack));
                cell.setBorder(0);
                table.addCell(cell);

                // Case-insensitive mapping: total_passed gives status_valid, total_failed gives
                // status_invalid, and any other indication gives status_indet.
                String status;
                if (report.getIndication(signatureId).equalsIgnoreCase("total_passed")) {
                    status = bundle.getString("status_valid");
                } else if (report.getIndication(signatureId).equalsIgnoreCase("total_failed")) {
                    status = bundle.getString("status_invalid");
                } else {
                    status = bundle.getString("status_indet");
                }
                // Only a passed indication is drawn green; failed and indeterminate both use red.
                cell = new PdfPCell(new Phrase(status, ((report.getIndication(signatureId).equalsIgnoreCase("total_passed")) ? fontGreen : fontRed)));
                cell.setColspan(3);
                cell.setBorder(0);
                table.addCell(cell);

                // The warning row is added only when the text is non-null and non-empty, so a
                // signature without warnings gets no blue row.
                String warning = report.getWarnings(signatureId);
                if ((warning != null) && (!warning.equalsIgnoreCase(""))) {
                    cell = new PdfPCell(new Phrase(bundle.getString("warning"), fontBlue));
                    cell.setBorder(0);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(warning, fontBlue));
                    cell.setColspan(3);
                    cell.setBorder(0);
                    table.addCell(cell);
                }

                // Same rule as warnings: an error row in red appears only for non-null, non-empty
                // error text.
                String error = report.getErrors(signatureId);
                if ((error != null) && (!error.equalsIgnoreCase(""))) {
                    cell = new PdfPCell(new Phrase(bundle.getString("error"), fontRed));
                    cell.setBorder(0);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(error, fontRed));
                    cell.setColspan(3);
                    cell.setBorder(0);
                    table.addCell(cell);
                }

                table.setWidthPercentage(100f);

                document.add(table);
                document.add(Chunk.NEWLINE);
                document.add(seperator);
            }

            //--------TABLE-------------------
            PdfPTable table2 = new PdfPTable(6);
            // Six columns: the heading spans 2 and an empty cell spans 4 to complete its row;
            // later rows are a 1-column label and a 5-column value.
            PdfPCell cell2 = new PdfPCell(new Phrase(bundle.getString("doc_info"), fontBold));
            cell2.setColspan(2);
            cell2.setBorder(0);
            table2.addCell(cell2);

            cell2 = new PdfPCell();
            cell2.setColspan(4);
            cell2.setBorder(0);
            table2.addCell(cell2);

            cell2 = new PdfPCell(new Phrase(bundle.getString("signatures_status"), fontGreen));
            cell2.setBorder(0);
            // Indenting the labels by 10 points sets them under the bold heading.
            cell2.setIndent(10);
            cell2.setFollowingIndent(10);
            table2.addCell(cell2);

            // Builds valid count, the signatures_status_in word, then total count; with 2 valid
            // out of 3 the value reads 2, the word, then 3, separated by single spaces.
            cell2 = new PdfPCell(new Phrase(new StringBuilder().append(report.getValidSignaturesCount()).append(" ").append(bundle.getString("signatures_status_in")).append(" ").append(report.getSignaturesCount()).toString(), fontGreen));
            cell2.setColspan(5);
            cell2.setBorder(0);
            table2.addCell(cell2);

            cell2 = new PdfPCell(new Phrase(bundle.getString("file_name"), fontGreen));
            cell2.setBorder(0);
            cell2.setIndent(10);
            cell2.setFollowingIndent(10);
            table2.addCell(cell2);

            Paragraph p = new Paragraph(report.getDocumentName(), fontGreen);
            cell2 = new PdfPCell(p);
            cell2.setColspan(5);
            cell2.setBorder(0);
            table2.addCell(cell2);

            table2.setWidthPercentage(100f);

            document.add(table2);
            // Closing completes the PDF; it is reached only when nothing above threw.
            document.close();

        } catch (DocumentException | IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * For each signature, lists every non-warning constraint of the XML detailed report that sits
     * inside the root child whose Id matches the signature, one row per constraint.
     */
    public final void writeDetailedReport(File dstReport) {
        Document document = new Document(PageSize.A4);

        try {
            PdfWriter.getInstance(document, new FileOutputStream(dstReport));

            document.open();
            document.add(new Paragraph(""));

            BaseFont baseFont = BaseFont.createFont(FONT_PATH, BaseFont.IDENTITY_H, true);
            Font smallFont = new Font(baseFont, 12f, Font.NORMAL);

            document.add(new Phrase(bundle.getString("report_type"), new Font(baseFont, 20f, Font.NORMAL)));

            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);

            // Created before the loop and replaced at its end, so each signature gets a table of
            // its own.
            PdfPTable table = new PdfPTable(6);
            PdfPCell cell;

            for (String signatureId : (List<String>) report.getSignatures()) {
                document.add(new Phrase("Signature : " + report.getSignedBy(signatureId), new Font(baseFont, 18f, Font.NORMAL)));

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // refuse DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                // The whole detailed report covers all signatures; the Id test below picks out the
                // rows belonging to the current one.
                String xmlReport = report.getValidationReports().getXmlDetailedReport();
                DocumentBuilder builder = factory.newDocumentBuilder();

                org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(xmlReport)));
                // Normalizing merges adjacent text nodes so getTextContent returns the whole Name
                // and Status text.
                doc.getDocumentElement().normalize();

                // Matches Constraint elements at any depth, in document order.
                NodeList n = doc.getElementsByTagName("Constraint");

                for (int i = 0; i < n.getLength(); i++) {
                    Node nNode = n.item(i);
                    // the report's part (signature or its building blocks) that holds this constraint
                    Node part = nNode;
                    // Climbs until the node just below the root element; for root > block with Id
                    // S1 > ... > Constraint it stops at the S1 block, whose Id is then compared.
                    while (part.getParentNode() != doc.getDocumentElement()) {
                        part = part.getParentNode();
                    }
                    // Constraints inside a top-level block whose Id differs from the current
                    // signature are skipped.
                    if (nNode.getNodeType() == Node.ELEMENT_NODE && signatureId.equals(((Element) part).getAttribute("Id"))) {
                        Element eElement = (Element) nNode;

                        // Reads the first Name and Status descendants; if either is missing,
                        // item(0) is null and the call throws a NullPointerException, which the
                        // catch clause does not handle.
                        String name = eElement.getElementsByTagName("Name").item(0).getTextContent();
                        String status = eElement.getElementsByTagName("Status").item(0).getTextContent();

                        // Constraints whose status is WARNING in any letter case produce no row.
                        if (!status.equalsIgnoreCase("WARNING")) {
                            // Row layout: the name spans five columns and the status fills the
                            // sixth.
                            cell = new PdfPCell(new Phrase(name, smallFont));
                            cell.setColspan(5);
                            table.addCell(cell);

                            table.addCell(new PdfPCell(new Phrase(status, smallFont)));
                        }

                    }
                }

                table.setWidthPercentage(100f);

                document.add(table);

                table = new PdfPTable(6);
            }

            document.close();

        } catch (DocumentException | IOException | SAXException | ParserConfigurationException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Same selection of constraints as writeDetailedReport, but the title and signature prefix are
     * fixed Cyrillic text, names are replaced by message texts looked up by the Name element's
     * Key, and statuses are translated when the locale is not English.
     */
    public final void writeLocalizedDetailedReport(File dstReport) {
        Document document = new Document(PageSize.A4);

        try {
            PdfWriter.getInstance(document, new FileOutputStream(dstReport));

            document.open();
            document.add(new Paragraph(""));

            BaseFont baseFont = BaseFont.createFont(FONT_PATH, BaseFont.IDENTITY_H, true);
            Font smallFont = new Font(baseFont, 12f, Font.NORMAL);

            document.add(new Phrase("Подробен доклад", new Font(baseFont, 20f, Font.NORMAL)));

            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);

            PdfPTable table = new PdfPTable(6);
            PdfPCell cell;

            for (String signatureId : (List<String>) report.getSignatures()) {
                document.add(new Phrase("Подпис : " + report.getSignedBy(signatureId), new Font(baseFont, 18f, Font.NORMAL)));

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // refuse DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                String xmlReport = report.getValidationReports().getXmlDetailedReport();
                DocumentBuilder builder = factory.newDocumentBuilder();

                org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(xmlReport)));
                doc.getDocumentElement().normalize();

                NodeList n = doc.getElementsByTagName("Constraint");

                String name;
                for (int i = 0; i < n.getLength(); i++) {
                    Node nNode = n.item(i);
                    // the report's part (signature or its building blocks) that holds this constraint
                    Node part = nNode;
                    while (part.getParentNode() != doc.getDocumentElement()) {
                        part = part.getParentNode();
                    }
                    if (nNode.getNodeType() == Node.ELEMENT_NODE && signatureId.equals(((Element) part).getAttribute("Id"))) {
                        Element eElement = (Element) nNode;
                        Element nameTag = (Element) eElement.getElementsByTagName("Name").item(0);
                        // The Key attribute is the identifier used below to look up the displayed
                        // message.
                        String nameId = nameTag.getAttribute("Key");

                        name = eElement.getElementsByTagName("Name").item(0).getTextContent();
                        String status = eElement.getElementsByTagName("Status").item(0).getTextContent();

                        if (!status.equalsIgnoreCase("warning")) {
                            // Keys BBB_XCV_IICR and XCV_IFCCIIPC_ANS keep the XML text; otherwise
                            // an English locale uses the DSS English message for that MessageTag
                            // and any other uses ConstraintMessage. A key unknown to either enum
                            // makes valueOf throw IllegalArgumentException, which the catch clause
                            // does not handle.
                            name = (nameId.equalsIgnoreCase("BBB_XCV_IICR") || nameId.equalsIgnoreCase("XCV_IFCCIIPC_ANS")) ? name : (new LocaleProvider().getLocale().getLanguage().equalsIgnoreCase("en") ? new I18nProvider(Locale.ENGLISH).getMessage(MessageTag.valueOf(nameId)) : ConstraintMessage.valueOf(nameId).getMessage());
                            cell = new PdfPCell(new Phrase(name, smallFont));
                            cell.setColspan(5);
                            table.addCell(cell);
                            // Statuses are translated only when the locale language is not en;
                            // English output shows them as written in the XML.
                            if (!new LocaleProvider().getLocale().getLanguage().equalsIgnoreCase("en")) {
                                // Built once and then shared by every later row and call on this
                                // instance.
                                if (this.translations == null) {
                                    this.translations = new HashMap<String, String>();
                                    this.translations.put("OK", "ДА");
                                    this.translations.put("NOT OK", "НЕ");
                                    this.translations.put("INFORMATION", "ИНФОРМАЦИЯ");
                                    this.translations.put("INDETERMINATE", "НЕОПРЕДЕЛЕН");
                                    this.translations.put("WARNING", "Внимание");
                                }
                                // Lookup is exact and case-sensitive: a status not in the map,
                                // such as ok in lower case, is shown unchanged.
                                if (this.translations.get(status) != null) {
                                    status = this.translations.get(status);
                                }
                            }
                            table.addCell(new PdfPCell(new Phrase(status, smallFont)));
                        }
                    }
                }
                table.setWidthPercentage(100f);
                document.add(table);
                // Fresh table so the next signature's rows are not added to the one just written.
                table = new PdfPTable(6);
            }

            document.close();

        } catch (DocumentException | IOException | SAXException | ParserConfigurationException e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
