/*
 * Stores and reads certificate rows in one SQLite table, taking every SQL string from a
 * per-schema-version statement table. The constructors write the schema version (and, in the
 * protected one, the table name, database name and statements) into static fields that all
 * instances share, then build an open helper whose onCreate runs the create statement when the
 * database file is first created. insert compiles the insert statement once, binds a CertDb to it
 * and commits inside a transaction; query reads every row back through CertDbFactory; delete
 * queries all rows and removes those whose certificate bytes match.
 */
package com.sollevel.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.cert.CertDbFactory.DbVersion;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class CertificateDb
{
	/*
	 * Indexes into a row of the sqlStatements array...
	 */
	private static final int DB_CREATE_SQL = 0;
	private static final int DB_INSERT_SQL = 1;
	/**
	 * Slot 2 holds a comma-separated column list rather than a statement; query passes it through
	 * getColumns to get the projection.
	 */
	private static final int DB_FINDALL_SQL = 2;
	/**
	 * Slot 3 is a where-clause prefix; delete appends the row id, so "id=" and row 7 give "id=7".
	 */
	private static final int DB_DEL_SQL = 3;
	private static final int DB_DRP_SQL = 4;
	
	private static String tableName = "om_cert_table";
	private static String dbName = "cert.db";
	/**
	 * Static and invalid until a constructor sets it, so getDbExecStr throws if called first; a
	 * later constructor changes the version for every instance.
	 */
	private static DbVersion schemaVersion = DbVersion.VERSION_INVALID;
	
	/**
	 * One row per schema version, indexed by the DB_* constants; getSchemaIdx chooses the row.
	 */
	private static String[][] sqlStatements =
	{
		{
			/* createSql */		"create table " + tableName + " (id integer primary key autoincrement, issued_by text, issued_to text, uname text, cert blob)",
			/* insertSql */		"insert into " + tableName + " (issued_by, issued_to, uname, cert) values (?,?,?,?)",
			/* selectColumns */	"id,issued_by,issued_to,uname,cert",
			/* rowSelector */	"id=",
			/* dropSql */		"drop table " + tableName
		}
	};
	
	private static CertificateDb sharedInstance = null;
	private CertOpenHelper dbHelper = null;
	private Context context = null;	
	/**
	 * Compiled on the first insert against the writable database and reused by later inserts.
	 */
	private SQLiteStatement insertStatement = null;
	
	protected static void Entry(String fxn)
	{OmLogger.debug("OM.CertificateDb", fxn + "Entry");}
	
	protected static void Entry(String fxn, String msg)
	{OmLogger.debug("OM.CertificateDb", fxn + "Entry: " + msg);}
	
	protected static void Exit(String fxn)
	{OmLogger.debug("OM.CertificateDb", fxn + "Exit");}
	
	protected static void Exit(String fxn, String msg)
	{OmLogger.debug("OM.CertificateDb", fxn + "Exit: " + msg);}
	
	protected static void Error(String fxn, String msg)
	{OmLogger.error("OM.CertificateDb", fxn + msg);}
	
	protected static void Debug(String fxn, String msg)
	{OmLogger.debug("OM.CertificateDb", new Object[] {fxn + msg});}

	/*
	 * Gets the appropriate index into the
	 * sqlStatements array, based on the 
	 * schemaVersion.
	 */
	private int getSchemaIdx()
	{
		// Only VERSION_1 maps to a row. Any other version gives -1, which makes getDbExecStr
		// throw.
		int idx = -1;
		
		switch(schemaVersion)
		{
			case VERSION_1:
				Debug("getSchemaIdx: ", "Version 1 schema");
				idx = 0;
				break;
			default:
				Debug("getSchemaIdx: ", "Invalid schema version");
				break;
		}
		return idx;
	}
	
	/*
	 * Gets SQL statements based on
	 * the version of the database
	 * schema...
	 */
	private String getDbExecStr(int type)
	{
		int idx = getSchemaIdx();
		String str = null;
		
		Entry("getDbExecStr(): ");
		Debug("getDbExecStr(): ", "Type: " + type);
		Debug("getDbExecStr(): ", "Index: " + idx);
		/*
		 * Validate...
		 */
		if(idx < 0)
		{
			Exit("getDbExecStr(): ", "Index is invalid");
			throw new RuntimeException("Index is invalid");
		}
		
		// Only types 0 to 4 are accepted; for example, type 5 throws before the array is indexed.
		if(type < DB_CREATE_SQL || type > DB_DRP_SQL)
		{
			Exit("getDbExecStr(): ", "Type is invalid");
			throw new RuntimeException("Type is invalid");
		}
		/*
		 * These statements should match the current version
		 */
		str = sqlStatements[idx][type];
		Exit("getDbExecStr(): ", "Exec String: " + str);
		return str;
	}
	
	/*
	 * Grab the list of columns from the supplied
	 * string, seperated by ','
	 */
	private String[] getColumns(String cmd)
	{
		List<String> cols = new ArrayList<String>();
		// With "," as delimiter, "id,issued_by" yields the tokens "id" and "issued_by" in order.
		Scanner scan = new Scanner(cmd).useDelimiter(",");
		Entry("getColumns(): ");
		
		/*
		 * While there are more columns, add them...
		 */
		while(scan.hasNext())
		{cols.add(scan.next());}
		scan.close();
		String[] columns = new String[cols.size()];
		
		for(int i = 0; i < cols.size(); i++)
		{
			columns[i] = cols.get(i);
			Debug("getColumns(): ", "Adding column: " + columns[i]);
		}
		Exit("getColumns(): ");
		return columns;
	}
	
	private void beginDbTransaction()
	{
		Entry("beginDbTransaction(): ");
		// Each begin must be matched by endDbTransaction; ending without setTransactionSuccessful
		// rolls the work back.
		dbHelper.getWritableDatabase().beginTransaction();
		Exit("beginDbTransaction(): ");
	}
	
	private void endDbTransaction()
	{
		Entry("endDbTransaction(): ");
		dbHelper.getWritableDatabase().endTransaction();
		Exit("endDbTransaction(): ");
	}
	
	private void successfulDbTransaction()
	{
		Entry("successfulDbTransaction(): ");
		dbHelper.getWritableDatabase().setTransactionSuccessful();
		Exit("successfulDbTransaction(): ");
	}
	
	public CertificateDb(Context context, DbVersion version)
	{		
		Entry("CertificateDb(): ");
		this.context = context;
		schemaVersion = version;
		// The helper's version is the enum ordinal; SQLiteOpenHelper rejects a version below 1.
		dbHelper = new CertOpenHelper(context, dbName, null, schemaVersion.ordinal());
		Exit("CertificateDb(): ");
	}
	
	protected CertificateDb(Context context, String tbl, String db, String[][] stmts, DbVersion version)
	{
		Entry("CertificateDb(): ");
		this.context = context;
		tableName = tbl;
		dbName = db;
		sqlStatements = stmts;
		schemaVersion = version;
		dbHelper = new CertOpenHelper(context, dbName, null, schemaVersion.ordinal());
		Exit("CertificateDb(): ");
	}
	
	private class CertOpenHelper extends SQLiteOpenHelper
	{
		public CertOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{super(context, name, factory, version);}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Entry("OpenHelper.onCreate(): ");
			// SQLite errors are logged and rethrown, so a failed create is not recorded as done. The
			// RuntimeException for an unsupported schema version propagates out of the open as well.
			try
			{db.execSQL(getDbExecStr(DB_CREATE_SQL));}
			catch(SQLiteException except)
			{
				Error("OpenHelper.onCreate(): ", except.getMessage());
				except.printStackTrace();
				Error("OpenHelper.onCreate(): ", "SQLite Exception");
				throw except;
			}
			finally
			{Exit("OpenHelper.onCreate(): ");}
		}

		/**
		 * Only logs, so a version change leaves the existing table and rows as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Entry("OpenHelper.onUpgrade(): ", String.format("Entry: from %d to %d", oldVersion, newVersion));
			Exit("OpenHelper.onUpgrade(): ");
		}
	}
	
	/*
	 * Delete every stored row holding the same certificate...
	 */
	public synchronized void delete(CertDb cert)
	{
		int removed = 0;
		Entry("delete(): ");
		// Matching is by certificate bytes, not by row id, so every stored duplicate is deleted,
		// each by its own id. An invalid schema or a factory failure inside query propagates out
		// of here.
		CertRowList list = query();
		
		for(CertDb db : list)
		{
			if(Arrays.equals(cert.getCert(), db.getCert()))
			{
				long row = db.getRow();
				removed = dbHelper.getWritableDatabase().delete(tableName, getDbExecStr(DB_DEL_SQL) + row, null);
			}
		}
		Exit("delete(): ", "Removed: " + removed);
	}
	
	/*
	 * Insert a certificate into the Database, 
	 * return false on failure, true on success...
	 */
	public synchronized boolean insert(CertDb cert)
	{
		boolean success = false;
		boolean inTransaction = false;
		Entry("insert(): ");
		Debug("insert(): ", cert.toString());
		try
		{
			/*
			 * Initialize the compiled statement
			 * and the database...
			 */
			if(insertStatement == null)
			{
				Debug("insert(): ", "Getting writable db");
				// getDbExecStr can throw RuntimeException here; the catch below turns that into a
				// false result.
				insertStatement = dbHelper.getWritableDatabase().compileStatement(getDbExecStr(DB_INSERT_SQL));
			}
			/*
			 * Initialize the database for a transaction...
			 */
			beginDbTransaction();
			// Set only after begin succeeds, so the finally block never ends a transaction that
			// was not started.
			inTransaction = true;
			
			/*
			 * Bind the values...
			 */
			cert.bind(insertStatement);
			
			/*
			 * Try to execute the insert
			 */
			if(insertStatement.executeInsert() < 0)
			{
				// A negative result means no row was inserted; returning before
				// successfulDbTransaction lets the finally block roll back.
				Exit("insert(): ", "Insertion failed");
				return success;
			}
			successfulDbTransaction();
			success = true;
		}
		catch(SQLiteException except)
		{
			Error("insert(): ", except.getMessage());
			except.printStackTrace();
			Error("insert(): ", "SQLite Exception");
			return success;
		}
		catch(RuntimeException except)
		{
			// Also covers the invalid schema index or type thrown by getDbExecStr, so insert
			// reports false instead of throwing.
			Error("insert(): ", except.getMessage());
			except.printStackTrace();
			Error("insert(): ", "Runtime exception");
			return success;
		}
		finally
		{
			// Runs on every path, including the early returns, and ends the transaction if one
			// was begun above.
			if(inTransaction)
			{endDbTransaction();}
		}
		Exit("insert(): ");
		return success;
	}
	
	/*
	 * Select all stored certificates...
	 */
	public synchronized CertRowList query()
	{
		Cursor cursor = null;
		CertRowList list = new CertRowList();
		Entry("query(): ");
		try
		{
			// Distinct query; "issued_by like '%'" evaluates to NULL for a NULL issued_by, so such
			// rows are left out.
			cursor = dbHelper.getReadableDatabase()
				.query(true, tableName, getColumns(getDbExecStr(DB_FINDALL_SQL)), "issued_by like '%'", null, null, null, null, null);
			
			while(cursor.moveToNext())
			{
				// Column positions 0 to 4 follow the order of the select column list: id,
				// issued_by, issued_to, uname, cert.
				CertDb certDb = CertDbFactory.getDb(schemaVersion, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getBlob(4));
				
				if(certDb != null)
				{
					Debug("query(): ", "Adding: " + certDb.toString());
					list.add(certDb);
				}
				else
				{
					String error = "Failed to generate Cert DB, version: " + schemaVersion;
					// Only SQLiteException is caught below, so this exception reaches the caller
					// after the finally block closes the cursor.
					throw new RuntimeException("query(): " + error);
				}
			}
		}
		catch(SQLiteException except)
		{
			Error("query(): ", except.getMessage());
			except.printStackTrace();
			Exit("query(): ", "SQLite Exception");
			// Rows read before the error are discarded; callers get an empty list rather than a
			// partial one.
			list.clear();
			return list;
		}
		finally
		{
			if(cursor != null)
			{
				Debug("query(): ", "Closing cursor");
				cursor.close();
			}
		}
		Exit("query(): ");
		return list;
	}
}
