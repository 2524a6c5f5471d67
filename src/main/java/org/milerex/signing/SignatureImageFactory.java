/*
 * Computes the position and text of a visible signature field for a PDF that is about to be
 * signed. It reads the last page's size and stacks the field below the signatures already present,
 * not counting timestamp signatures. It then fills the signer's common name and the signing time
 * into localized text. The result is placed on the last page, or the method returns null once five
 * such signatures exist. Checked exceptions from parsing and certificate handling are rethrown
 * unchanged through sneakyThrow.
 */
package org.milerex.signing;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.TextWrapping;

import java.awt.Color;
import java.io.Reader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.milerex.locale.LocaleProvider;
import org.milerex.progress.DistinguishedName;

public final class SignatureImageFactory
{
  private static final Logger LOG = Logger.getLogger(PdfSigner.class.getName());
  /**
   * Static, and overwritten on each call with the bundle for the locale current at that moment.
   */
  private static ResourceBundle messages;

  public static SignatureImageParameters createSignatureImage(byte[] pdf, X509Certificate cert, long signingTime)
  {
    LocaleProvider localeProvider = new LocaleProvider();

    SignatureImageParameters signatureImage = new SignatureImageParameters();
    // The field is 240 by 30 units; its origin is set below from the last page's size.
    signatureImage.getFieldParameters().setWidth(240);
    signatureImage.getFieldParameters().setHeight(30);

    PdfReader reader = null;
    try {
      Reader resourceReader = ReaderFactory.openReader(System.getProperty("user.dir") + "/languages/PDF_" + localeProvider.getLocale().getLanguage() + ".properties");
      messages = new PropertyResourceBundle(resourceReader);

      reader = new PdfReader(pdf);

      // The page count is also the 1-based index of the final page, so the field always goes on
      // the last page.
      int pageNumber = reader.getNumberOfPages();
      Rectangle rect = reader.getPageSize(pageNumber);
      int height = new Float(rect.getHeight()).intValue();
      int width = new Float(rect.getWidth()).intValue();

      // Puts the field's origin 280 units left of the right edge; for example, a page 595 wide
      // gives X 315. Pages 280 wide or narrower use 280 instead.
      if (width - 280 > 0)
        signatureImage.getFieldParameters().setOriginX(width - 280);
      else {
        signatureImage.getFieldParameters().setOriginX(280.0F);
      }
      AcroFields fields = reader.getAcroFields();
      ArrayList<String> names = fields.getSignatureNames();

      // Place the image below the existing signatures; timestamp signatures are not counted
      int timestampSigCount = countTimestampSignatures(fields);
      int realSigCount = names.size() - timestampSigCount;
      // Each earlier signature lowers the field. The offsets from the top are 90, 130, 170, 210,
      // 250 and 280 for counts 0 to 5; for example, height 842 with one signature gives Y 712.
      // When the height minus the offset is not positive, the offset itself becomes Y.
      switch (realSigCount)
      {
      case 0:
        if (height - 90 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 90);
        else
          signatureImage.getFieldParameters().setOriginY(90.0F);
        break;
      case 1:
        if (height - 130 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 130);
        else
          signatureImage.getFieldParameters().setOriginY(130.0F);
        break;
      case 2:
        if (height - 170 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 170);
        else
          signatureImage.getFieldParameters().setOriginY(170.0F);
        break;
      case 3:
        if (height - 210 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 210);
        else
          signatureImage.getFieldParameters().setOriginY(210.0F);
        break;
      case 4:
        if (height - 250 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 250);
        else
          signatureImage.getFieldParameters().setOriginY(250.0F);
        break;
      case 5:
        if (height - 280 > 0)
          signatureImage.getFieldParameters().setOriginY(height - 280);
        else {
          signatureImage.getFieldParameters().setOriginY(280.0F);
        }
        break;
      // Any count outside 0 to 5 logs an error, shows a warning dialog and returns null, so the
      // caller gets no image parameters.
      default:
        LOG.error(messages.getString("sig_image_error"));
        JOptionPane.showMessageDialog(null, messages.getString("sig_image_error"), messages.getString("sig_image_warning"), JOptionPane.WARNING_MESSAGE);

        return null;
      }

      signatureImage.getFieldParameters().setPage(pageNumber);

      SignatureImageTextParameters signatureImageText = new SignatureImageTextParameters();
      signatureImageText.setSignerTextPosition(SignerTextPosition.BOTTOM);
      signatureImageText.setTextWrapping(TextWrapping.FILL_BOX);
      signatureImageText.setTextColor(Color.BLACK);

      // The text has three lines. The first is the signer prefix with the subject's common name.
      // The second is the date prefix with the signing time in this pattern, using the default
      // time zone. The third is the sig_image_eidas entry.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ssZ");
      String date = dateFormat.format(new Date(signingTime));
      signatureImageText.setText(messages.getString("sig_image_text") + " " + DistinguishedName.getCommonName(cert.getSubjectDN().toString()) + "\n" + messages.getString("sig_image_date") + " " + date + "\n" + messages.getString("sig_image_eidas"));

      signatureImage.setTextParameters(signatureImageText);

      return signatureImage;
    }
    catch (Exception e)
    {
      // Any failure, including an unreadable properties file or PDF, reaches the caller as the
      // original exception.
      throw SignatureImageFactory.<RuntimeException>sneakyThrow(e);
    }
    finally
    {
      // Runs on every exit path, including the early null return, so the PdfReader is always
      // closed.
      if (reader != null) reader.close(); 
    }
  }

  /**
   * Reads each signature through verifySignature and looks at every certificate it carries. A
   * certificate adds one to the count when its extended key usage includes timestamping and either
   * it is the signature's only certificate or its authority key matches one of the certificates in
   * that signature. The count therefore increases once per qualifying certificate, not once per
   * signature. Signatures whose certificates have no extended key usage extension add nothing.
   */
  private static int countTimestampSignatures(AcroFields fields)
  {
    int timestampSigCount = 0;
    ArrayList<String> names = fields.getSignatureNames();
    try
    {
      for (String name : names) {
        PdfPKCS7 pdfPKCS7 = fields.verifySignature(name);
        for (Certificate cert : pdfPKCS7.getCertificates()) {
          X509Certificate x509cert = (X509Certificate)cert;
          X509CertificateHolder certificateHolder = new X509CertificateHolder(x509cert.getEncoded());
          Extension ext = certificateHolder.getExtension(Extension.extendedKeyUsage);
          if (ext != null) {
            ExtendedKeyUsage extendedKeyUsage = ExtendedKeyUsage.getInstance(ext.getParsedValue());
            if (extendedKeyUsage.hasKeyPurposeId(KeyPurposeId.id_kp_timeStamping)) {
              if (pdfPKCS7.getCertificates().length == 1) {
                timestampSigCount++;
              } else if (matchesAuthorityKey(x509cert, pdfPKCS7.getCertificates())) {
                timestampSigCount++;
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw SignatureImageFactory.<RuntimeException>sneakyThrow(e);
    }

    return timestampSigCount;
  }

  /**
   * Returns true as soon as any certificate in parents has a subject key identifier text equal,
   * ignoring case, to the authority key identifier text of cert. The replaceAll calls strip the
   * "[[0]" prefix and every "]" from the authority key text before the comparison. The list
   * includes the certificate itself. Any exception, such as one from reading an extension, is
   * rethrown unchanged.
   */
  private static boolean matchesAuthorityKey(X509Certificate cert, Certificate[] parents) {
    try {
      for (Certificate parent : parents) {
        X509CertificateHolder parentCertHolder = new X509CertificateHolder(((X509Certificate)parent).getEncoded());
        String parentSki = parentCertHolder.getExtension(Extension.subjectKeyIdentifier).getParsedValue().toString();
        X509CertificateHolder certificateHolder = new X509CertificateHolder(cert.getEncoded());
        String issuerAuthorityKey = certificateHolder.getExtension(Extension.authorityKeyIdentifier).getParsedValue().toString();
        issuerAuthorityKey = issuerAuthorityKey.replaceAll("\\[\\[0]", "");
        issuerAuthorityKey = issuerAuthorityKey.replaceAll("]", "");

        if (issuerAuthorityKey.equalsIgnoreCase(parentSki)) {
          return true;
        }
      }
    } catch (Exception e) {
      throw SignatureImageFactory.<RuntimeException>sneakyThrow(e);
    }

    return false;
  }

  // Rethrows the given exception unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
