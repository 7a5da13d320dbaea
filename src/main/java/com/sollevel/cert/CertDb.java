/*
 * Abstract in-memory record of one stored certificate row; subclasses supply its fields and bind
 * them to a prepared SQLite statement. Each construction overwrites one static version shared by
 * all instances.
 */
package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;

import com.sollevel.cert.CertDbFactory.DbVersion;

public abstract class CertDb {
	private static DbVersion version = DbVersion.VERSION_INVALID;

	CertDb(DbVersion version) {
		CertDb.version = version;
	}

	public abstract void bind(SQLiteStatement stmt);
	public abstract byte[] getCert();
	public abstract String getUname();
	public abstract long getRow();
}
