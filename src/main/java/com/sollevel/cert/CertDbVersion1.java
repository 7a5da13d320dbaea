/*
 * Holds one version-1 certificate row in memory (row id, issuer, subject, uname and raw
 * certificate bytes) and writes its four data fields into a prepared insert statement. Values
 * arrive only through the package-private constructor, which the factory calls, and the getters
 * return them as stored.
 */
package com.sollevel.cert;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.sollevel.cert.CertDbFactory.DbVersion;
import com.sollevel.util.StringUtil2;

public class CertDbVersion1 extends CertDb {
	private static final DbVersion version = DbVersion.VERSION_1;
	private String issuedTo = null, issuedBy = null, uname = null;
	private byte[] cert = null;
	private long row = -1L;

	CertDbVersion1(DbVersion dbVersion, long row, String by, String to, String uname, byte[] cert) {
		super(dbVersion);
		Log.d("OM.CertDbVersion_1", "CertDbVersion_1()");

		this.row = row;
		this.issuedBy = by;
		this.issuedTo = to;
		this.uname = uname;
		this.cert = cert;
	}

	@Override
	public byte[] getCert() {
		Log.d("OM.CertDbVersion_1", "getCert()");
		return cert;
	}

	public String getIssuedBy() {
		Log.d("OM.CertDbVersion_1", "getIssuedBy()");
		return issuedBy;
	}

	public String getIssuedTo() {
		Log.d("OM.CertDbVersion_1", "getIssuedTo()");
		return issuedTo;
	}

	@Override
	public long getRow() {
		Log.d("OM.CertDbVersion_1", "getRow()");
		return row;
	}

	@Override
	public String getUname() {
		Log.d("OM.CertDbVersion_1", "getUname()");
		return uname;
	}

	@Override
	public void bind(SQLiteStatement stmt) {
		Log.d("OM.CertDbVersion_1", "bind()");

		// Parameter indexes 1 to 4 follow the column order of the insert statement in
		// RegistrationDb (issued_by, issued_to, uname, cert); row is not bound because id is
		// autoincrement there.
		stmt.bindString(1, StringUtil2.null2Empty(getIssuedBy()));
		stmt.bindString(2, StringUtil2.null2Empty(getIssuedTo()));
		stmt.bindString(3, StringUtil2.null2Empty(getUname()));
		stmt.bindBlob(4, getCert());
	}

	@Override
	public String toString() {
		// Version prints this class's own VERSION_1 constant, not the dbVersion passed to the
		// constructor.
		return "Row: " + row + " Issued By: " + issuedBy + " Issued To: " + issuedTo + " Uname: " + uname
				+ " Version: " + version;
	}
}
