package org.milerex.certificates;

import eu.europa.esig.dss.validation.reports.Reports;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface SignatureInfo {

	public void setFilePath(String filePath);

	public List getSignatures();

	public String getSubjectField(String name);

	public String getFileName();

	public String getSignatureFormat2();

	public String getIssuerField(String name);

	public String getOidValue(String oid);

	public Date getSigningTime2(String signatureId);

	public String getAttributeValue(String name);

	public String getPolicyValue(String signatureId);

	public String getSerialValue(String signatureId);

	public boolean isSignatureValid();

	public int getSignatureCount();

	public int getRevocationCount();

	public X509Certificate getSignerCertificate(String signatureId);

	public byte[] getContentBytes();

	public Reports getValidationReports();

	public String getSignatureLevel();
}
