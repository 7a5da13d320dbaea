/*
 * Identifies a certificate by its issuer and subject names, and converts that pair to and from a
 * single delimited string. The public string constructor parses the form built by
 * toCanonicalString, so a key survives that round trip as long as neither name contains the
 * delimiter. equals and hashCode both rest on the two names, so keys can serve in maps and sets.
 */
package com.sollevel.cert;

import android.util.Log;

import java.util.Scanner;

public class CertKey {
	public String issuedBy = null, issuedTo = null;

	CertKey(String by, String to) {
		if ( by == null || to == null ) {
			Log.d("OM.CertKey", "CertKey(by, to): Issued by/Issued to is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		issuedBy = by;
		issuedTo = to;
	}

	public CertKey (String canonical) {
		if (canonical == null) {
			Log.d("OM.CertKey", "CertKey(canonical): String is null");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		Log.d("OM.CertKey", "CertKey(canonical): Input: " + canonical);
		// The delimiter must split the input into exactly two tokens: with none the second hasNext
		// fails, and a name containing it gives a third token that fails the extra-argument check.
		Scanner s = new Scanner(canonical).useDelimiter("<__Vendor_Cert_Key_Delimiter__>");

		if (!s.hasNext()) {
			Log.d("OM.CertKey", "CertKey(canonical): No Issued by");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		this.issuedBy = s.next();

		if (!s.hasNext()) {
			Log.d("OM.CertKey", "CertKey(canonical): No Issued to");
			throw new RuntimeException("CertKey(): Invalid args");
		}
		this.issuedTo = s.next();

		if (s.hasNext()) {
			Log.d("OM.CertKey", "CertKey(canonical): Extra arguments");
			throw new RuntimeException("CertKey(): Invalid args");
		}
	}

	/*
	 * Warning: Do not modify the string separator
	 */
	public String toCanonicalString() {
		return issuedBy + "<__Vendor_Cert_Key_Delimiter__>" + issuedTo;
	}

	public boolean equals(CertKey ck) {
		return ck == null ? false
				: issuedBy.equals(ck.issuedBy) && issuedTo.equals(ck.issuedTo);
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (this == o) {
			return true;
		}

		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// CertKey.
		if (o.getClass() == getClass()) {
			// Object is the same type, so we can compare
			CertKey ck = (CertKey) o;
			return equals(ck);
		} else {
			// Different object types
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Equal keys give equal concatenations, which keeps this consistent with equals; unequal
		// pairs such as ("ab","c") and ("a","bc") may still share a hash, which hashing tolerates.
		return (issuedBy + issuedTo).hashCode();
	}

	@Override
	public String toString() {
		return "Issued By: " + issuedBy + "Issued To: " + issuedTo;
	}
}
