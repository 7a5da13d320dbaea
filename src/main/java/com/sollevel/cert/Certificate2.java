/*
 * Wraps one X.509 certificate, loaded from a .cer/.crt file or from raw bytes, and keeps both the
 * parsed certificate and its encoded bytes. Each constructor parses the data, stores the bytes,
 * then calls setPrefix to derive a short label from the issuer name; any failure is rethrown as a
 * RuntimeException. Identity is exposed two ways: a CertKey of issuer and subject names for
 * matching, and equals on serial number plus issuer. A uname can be attached once after
 * construction.
 */
package com.sollevel.cert;

import com.sollevel.util.OmLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

public class Certificate2 {
	/**
	 * Separates the two ways checkValidity can fail; only isValid reads it, and it treats both as
	 * not valid.
	 */
	private enum CertStatus {CERT_EXPIRED, CERT_VALID, CERT_NOT_YET_VALID};
	private X509Certificate x509Cert = null;
	private String uname = null, prefix = null;
	private final String commonNameAttr = "CN";
	private final String orgNameAttr = "O";
	private final String orgUnitAttr = "OU";
	/**
	 * Used in setPrefix, where longer results are cut.
	 */
	private final int maxPrefixLength = 64;
	private byte [] bytes = null;
	private File file = null;

	Certificate2(File f) {
		logEntry("Certificate(): ");

		// check turns away null, missing, non-regular and unreadable files, and names without a
		// .cer/.crt extension, before any stream is opened.
		if (!check(f)) {
			logError("Certificate(): ", "File is invalid");
			throw new RuntimeException("TAG: " + "File is invalid");
		}

		file = f;

		FileInputStream cis = null, bis = null;
		try {
			// Two streams on the same file: the certificate factory consumes cis, while bis reads
			// the file again from its start to capture the raw bytes.
			cis = new FileInputStream(f);
			bis = new FileInputStream(f);
			// The cast to int sizes the byte buffer to the whole file.
			int length = (int) f.length();

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			x509Cert = (X509Certificate)cf.generateCertificate(cis);
			bytes = new byte[length];
			logDebug("Certificate(): ", "Read: " + bis.read(bytes) + " bytes");
			setPrefix();
		} catch (FileNotFoundException e) {
			String errorMsg = "File not found: " + f.getName();
			logError("Certificate(): ", errorMsg);
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("TAG: " + errorMsg);
		} catch (CertificateException e) {
			String errorMsg = "getInstance()/generateCertificate() failed: "
					+ f.getName();

			logError("Certificate(): ", errorMsg);
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("TAG: " + errorMsg);
		} catch (IOException e) {
			String errorMsg = "File read failed: " + f.getName();
			logError("Certificate(): ", errorMsg);
			logError("Certificate(): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("TAG: " + errorMsg);
		} finally {
			// This finally block runs on success and on every rethrow, so both streams are closed
			// whichever step failed.
			closeStream(cis);
			closeStream(bis);
			logExit("Certificate(): ");
		}
	}

	Certificate2(byte [] b) {
		logEntry("Certificate(byte []): ");

		InputStream cis = null;
		try {
			cis = new ByteArrayInputStream(b);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			x509Cert = (X509Certificate)cf.generateCertificate(cis);
			// The caller's array is stored, not copied, so later changes to it show through
			// getBytes while x509Cert stays as parsed.
			bytes = b;
			setPrefix();
		} catch (CertificateException e) {
			logError("Certificate(byte []): ", "getInstance()/generateCertificate() failed");
			logError("Certificate(byte []): ", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException("TAG: " + "getInstance()/generateCertificate() failed");
		} finally {
			closeStream(cis);
			logExit("Certificate(byte []): ");
		}
	}

/* ******************************************************************************************
		Public methods
   ******************************************************************************************
*/
	public byte [] getBytes() {
		// Returns the internal array itself.
		logDebug("getBytes(): ", "Getting " + bytes.length + " bytes");
		return bytes;
	}

	public CertKey getCertKey() {
		// Issuer DN becomes issuedBy and subject DN becomes issuedTo; CertKey throws if either
		// name is null.
		return new CertKey(getIssuer(), getSubject());
	}

	public File getFile() {
		return file;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUname() {
		return uname;
	}

	public long getValidFromLong() {
		// Start of the validity period, in milliseconds since the epoch.
		return x509Cert.getNotBefore().getTime();
	}

	public X509Certificate getX509Certificate() {
		return x509Cert;
	}

	// isValid() == true iff the certificate is currently valid
	public boolean isValid() {
		// checkValidity compares against the current time, so the answer can change between calls
		// on the same certificate.
		return CertStatus.CERT_VALID == checkValidityStatus();
	}

	public boolean match(CertKey ck) {
		// Builds the same key as getCertKey and compares the two names; a null key is simply no
		// match.
		return ck == null ? false : new CertKey(getIssuer(), getSubject()).equals(ck);
	}

	public boolean setUname(String u) {
		// uname is write-once: the first call sets it and returns true, and later calls leave it
		// unchanged and return false.
		if (uname != null)
			return false;

		// Dots become spaces, e.g. "a.b.c" is stored as "a b c".
		uname = u.replace(".", " ");
		logDebug("setUname(): ", "Setting Uname: " + uname);
		return true;
	}

	@Override
	public String toString() {
		// The Uname line is appended only after setUname has succeeded.
		return x509Cert.toString() + (uname != null ? "\nUname: " + uname + "\n" : "");
	}

/* ******************************************************************************************
		Static methods (utility methods)
   ******************************************************************************************
*/
	//	Return true for success
	public static boolean check(File f) {
		logEntry("check(): ");

		// Tests run in this order, and the first failure is logged and returns false; the
		// extension test is case-sensitive, so "x.CER" is rejected.
		if (f == null)
			logExitInfo("check(): ", "File is null");
		else if (!f.exists())
			logExitInfo("check(): ", "File doesn't exist");
		else if (!f.isFile())
			logExitInfo("check(): ", "Not a file");
		else if (!f.canRead())
			logExitInfo("check(): ", "File is not readable");
		else if (!(f.getName().endsWith(".cer") || f.getName().endsWith(".crt")))
			logExitInfo("check(): ", "File doesn't contain .cer/.crt extensions");
		else {
			logExitInfo("check(): ", "File is OK");
			return true;
		}

		return false;
 	}

/* ******************************************************************************************
		Private methods
   ******************************************************************************************
*/
	private void closeStream(InputStream cis) {
		// Null is accepted because a constructor may fail before it opens a stream.
		if (cis == null) {
			logExitInfo("close(): ", "Input stream is null");
			return;
		}

		try {
			cis.close();
		} catch (IOException e) {
			// Close errors are logged and swallowed so they cannot replace an exception already
			// thrown from the constructor.
			logError("close(): ", "Unable to close InputStream");
			logError("close(): ", e.getMessage());
			e.printStackTrace();
		}
	}

	private static void logDebug(String method, String text) {
		OmLogger.d("OM.Certificate", method + text);
	}

	private static void logEntry(String method) {
		OmLogger.i("OM.Certificate", method + "Entry");
	}

	private static void logError(String method, String text) {
		OmLogger.e("OM.Certificate", method + text);
	}

	private static void logExit(String method) {
		OmLogger.i("OM.Certificate", method + "Exit");
	}

	private static void logExitInfo(String method, String text) {
		OmLogger.i("OM.Certificate", method + "Exit: " + text);
	}

	private String getIssuer() {
		return x509Cert.getIssuerDN().getName();
	}

	private BigInteger getSerialNumber() {
        return x509Cert.getSerialNumber();
    }

	private String getSubject() {
		return x509Cert.getSubjectDN().getName();
	}

	// True if both strings have the same length and the same characters
	private boolean regionEquals(String region, String seq) {
		// The length check stops a shorter attribute from matching a longer key by prefix, e.g.
		// "O" against "OU"; with equal lengths regionMatches compares every character,
		// case-sensitively.
		if ( region.length() == seq.length() ) {
			return region.regionMatches(0, seq, 0, region.length());
		}

		return false;
	}

	private void setPrefix() {
		String cn = null, ou = null, o = null, result = null;

		logEntry("setPrefix(): ");

		// Prefix already set to an empty string, return
		if (prefix != null && prefix.length() == 0) {
			logExitInfo("setPrefix(): ", "Prefix: " + prefix);
			return;
		}

		// Take the CN attribute of the IssuerDN, else OU, else O,
		// else the IssuerDN itself
		Scanner s1 = new Scanner(new String(getIssuer())).useDelimiter(",");
		String key = null;

		// Example: the issuer "CN=Test Root, O=Example, C=US" splits into "CN=Test Root", "
		// O=Example" and " C=US"; the keys become "CN", "O" and "C", so cn is "Test Root", o is
		// "Example", C is skipped, and the prefix is "Test Root".
		while (s1.hasNext()) {
			String element = s1.next();

			logDebug("setPrefix(): ", "Element: " + element);

			// Each element is split at "=" into a key token and a value token.
			Scanner s2 = new Scanner(element).useDelimiter("=");
			while (s2.hasNext()) {
				// Remove spaces so that we don't get confused by
				// IssuerDN containing string like "O = Example"
				key = s2.next().replaceAll(" ", "");
				logDebug("setPrefix(): ", "Attribute: " + key);
				// An element with no "=" gives only a key token, so it is skipped here without
				// consuming a value.
				if (!s2.hasNext())
					break;

				if (regionEquals(commonNameAttr, key)) {
					// break ends only this element; later elements are still scanned, so a later
					// CN, OU or O replaces an earlier one.
					cn = s2.next();
					logDebug("setPrefix(): ", "Found " + commonNameAttr + "= " + cn);
					break;
				}
				else if (regionEquals(orgUnitAttr, key)) {
					// Only the key has its spaces removed; values keep theirs, so "OU = Sales"
					// yields " Sales".
					ou = s2.next();
					logDebug("setPrefix(): ", "Found " + orgUnitAttr + "= " + ou);
				}
				else if (regionEquals(orgNameAttr, key)) {
					o = s2.next();
					logDebug("setPrefix(): ", "Found " + orgNameAttr + "= " + o);
				}
				else
					logDebug("setPrefix(): ", "Skipping " + s2.next());
			}
			s2.close();
		}
		s1.close();

		// We didn't find anything, use the IssuerDN as prefix
		if (cn == null)
			if (ou != null)
				result = ou;
			else if (o != null)
				result = o;
			else
				result = getIssuer();
		else
			result = cn;

		// Limit the prefix length
		prefix = result;
		// A result longer than 64 characters keeps its first 63, e.g. a 100-character CN gives a
		// 63-character prefix.
		if (prefix.length() > maxPrefixLength) {
			logDebug("setPrefix(): ", "Abbreviating prefix to " + maxPrefixLength + " characters");
			prefix = prefix.substring(0, maxPrefixLength-1);
		}
		logDebug("setPrefix(): ", "Prefix: " + prefix);
		logExit("setPrefix(): ");
	}

	/**
	 * Turns the two exceptions from X509Certificate.checkValidity into CertStatus values instead
	 * of letting them propagate.
	 */
	private CertStatus checkValidityStatus() {
/*
 * public void checkValidity()
 *
 * This method checks that the certificate's validity period has not expired,
 * it makes sure that the current date and time are within the validity period
 * given in the certificate. Note: it is recommended that applications require
 * valid certificates from their peers in order to ensure security.
 */

		logEntry("checkValidity(): ");
		try {
			x509Cert.checkValidity();
		} catch (CertificateExpiredException e) {
			logExitInfo("checkValidity(): ", "Cert expired");
			return CertStatus.CERT_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			logExitInfo("checkValidity(): ", "Cert not valid yet");
			return CertStatus.CERT_NOT_YET_VALID;
		}

		logExitInfo("checkValidity(): ", "Cert valid");
		return CertStatus.CERT_VALID;
	}

	/**
	 * Takes a Certificate2 parameter, so it overloads rather than overrides Object.equals; callers
	 * using equals(Object) still compare by identity.
	 */
	public boolean equals(Certificate2 that) {
		// Certificates are equal if both serial number and issuer match
		boolean result;
		if (that == null)
			return false;

		// BigInteger.compareTo compares numeric values, so distinct objects holding the same
		// serial match.
		boolean sameSerial = (getSerialNumber().compareTo(that.getSerialNumber()) == 0);
		// Issuer is compared as the DN name string, the same form CertKey uses.
		boolean sameIssuer = this.getIssuer().equals(that.getIssuer());

		OmLogger.i("OM.Certificate", "Comparing certificate serial nums, certificate#1 serial num: " +
				this.getSerialNumber().toString(16) + ", certificate#2 serial num: " +
				that.getSerialNumber().toString(16) + " res = " + sameSerial);

		if (sameSerial && sameIssuer)
			result = true;
		else
			result = false;

		return result;
	}
}
