/*
 * Ties the generic CertificateDb to one table, om_registration_table, in the database file
 * cert_reg.db, and hands it that table's SQL through a statements array. The table stores issuer,
 * subject, uname and the raw certificate blob beside an autoincrement id.
 */
package com.sollevel.cert;

import android.content.Context;

import com.sollevel.cert.CertDbFactory.DbVersion;

public class RegistrationDb extends CertificateDb {
	/**
	 * The insert's four placeholders are filled in order by CertDbVersion1.bind.
	 */
	private static String[][] statements = {
		{
			"create table om_registration_table (id integer primary key autoincrement, issued_by text, issued_to text, uname text, cert blob)",
			"insert into om_registration_table (issued_by, issued_to, uname, cert) values (?,?,?,?)",
			"id,issued_by,issued_to,uname,cert",
			"id=",
			"drop table om_registration_table"
		}
	};

	private static String name = "cert_reg.db";
	private static RegistrationDb instance = null;

	public RegistrationDb(Context context, DbVersion version) {
		super(context, "om_registration_table", name, statements, version);
	}
}
