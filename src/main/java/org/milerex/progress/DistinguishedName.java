package org.milerex.progress;

import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class DistinguishedName {

	private static final Logger logger = Logger.getLogger(DistinguishedName.class.getName());

	/**
	 * Returns the value of the first RDN whose type matches, ignoring case. LdapName lists RDNs
	 * from right to left, so "CN=a, O=b, CN=c" gives "c". Returns null when nothing matches or the
	 * name cannot be parsed; a parse error is logged, not thrown.
	 */
	private static String getRdnValue(String subjectName, String type) {
		String value = null;
		try {

			LdapName ldapDN = new LdapName(subjectName);
			Iterator<Rdn> iterator = ldapDN.getRdns().iterator();
			while (iterator.hasNext()) {
				Rdn rdn = iterator.next();
				if (type.equalsIgnoreCase(rdn.getType())) {
					value = rdn.getValue().toString();
					break;
				}
			}

		} catch (InvalidNameException e) {
			logger.error(e.getMessage(), e);
		}

		return value;
        
	}
    
	//get the Country code from the SubjectDN
	public static String getCountry(String dn){
		// A missing attribute or an unparsable name gives "" rather than null. Each getter parses
		// the name twice.
		if (getRdnValue(dn, "C") == null) {
			return "";
		}
		
		return getRdnValue(dn, "C");
	}
	
	//get the State from the SubjectDN
	public static String getState(String dn) {
		if (getRdnValue(dn, "ST") == null) {
			return "";
		}
		
		return getRdnValue(dn, "ST");
	}
	
	//get the OID.2.5.4.17 (postal code) value from the SubjectDN
	public static String getPostalCode(String dn) {
		if (getRdnValue(dn, "OID.2.5.4.17") == null) {
			return "";
		}
		
		return getRdnValue(dn, "OID.2.5.4.17");
	}
	
	//get the Locality from the SubjectDN
	public static String getLocality(String dn) {
		if (getRdnValue(dn, "L") == null) {
			return "";
		}
		
		return getRdnValue(dn, "L");
	}

	//get the Common Name from the SubjectDN
	public static String getCommonName(String dn) {
			if (getRdnValue(dn, "CN") == null) {
				return "";
			}
			
			return getRdnValue(dn, "CN");
		}

}
