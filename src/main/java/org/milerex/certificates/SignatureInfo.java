/*
 * Declares what a signature inspector reports on the file given to setFilePath. Methods that take
 * a signature id String describe one signature. The others describe the whole file: policy,
 * counts, overall validity, the DSS validation Reports and the content bytes.
 */
package org.milerex.certificates;

import eu.europa.esig.dss.validation.reports.Reports;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface SignatureInfo {

	public void setFilePath(String filePath);

	public List getSignatures();

	public String getSignatureFormat(String signatureId);

	public String getPolicyName();

	public String getPolicyDescription();

	public String getIndication(String signatureId);

	public String getSignedBy(String signatureId);

	public Date getSigningTime(String signatureId);

	public String getSignatureScope(String signatureId);

	public String getWarnings(String signatureId);

	public String getErrors(String signatureId);

	public boolean isSignatureValid();

	public int getValidSignaturesCount();

	public int getSignaturesCount();

	public X509Certificate getSignerCertificate(String signatureId);

	public byte[] getContentBytes();

	public Reports getValidationReports();

	public String getDocumentName();
}
