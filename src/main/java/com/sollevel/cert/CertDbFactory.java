/*
 * Maps a DbVersion to the concrete CertDb that holds its fields: VERSION_1 yields a
 * CertDbVersion1, while VERSION_INVALID falls to the default branch and returns null, so callers
 * must check the result.
 */
package com.sollevel.cert;

import android.util.Log;

public class CertDbFactory {
	public enum DbVersion {VERSION_INVALID, VERSION_1};

	public static CertDb getDb(DbVersion version, long row, String by, String to, String uname, byte [] cert) {
		CertDb db = null;

		switch (version) {
		case VERSION_1:
			Log.d("CertDbFactory", "getDb(): Instantiating version: " + version);
			db = new CertDbVersion1(version, row, by, to, uname, cert);
			break;
		default:
			Log.d("CertDbFactory", "getDb(): Unable to instantiate version: " + version);
			break;
		}

		return db;
	}
}
