/*
 * Keeps records of log uploads in a local SQLite database with two tables, "connection" and
 * "activation", and rebuilds the rows as TicketHelper.LogSubmission objects. A single shared
 * instance from getInstance owns one DatabaseHelper, which creates and upgrades the schema, and
 * every public instance method is synchronized on that instance. A record is inserted under its
 * transaction id and later updated with a ticket id, a status and an upload attempt count. Records
 * are read in full, filtered by error type or by age, and deleted by zip file name. Most failures
 * are logged and come back as empty lists or zero counts.
 */
package com.sollevel.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollevel.jsonlog.TicketHelper;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

public class JsonLogDatabase {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static JsonLogDatabase instance;
	private DatabaseHelper mDbHelper;
	private Context context;
	private JsonLogDatabase(Context context) {
		this.context = context;
		mDbHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Only the first caller's context is kept, because the helper is built from it; later context
	 * arguments are ignored.
	 */
	public static synchronized JsonLogDatabase getInstance(Context context) {
		if(instance == null)
			instance = new JsonLogDatabase(context);
		
		return instance;
	}

	/**
	 * Returns the connection rows in the order the query yields them. If reading fails partway,
	 * the rows read so far are returned. The cursor is closed in the finally block on both paths.
	 */
	public synchronized List<TicketHelper.LogSubmission> getAllConnectionData() {
		List<TicketHelper.LogSubmission> dataList = new ArrayList<TicketHelper.LogSubmission>();
		Cursor cursor = null;

		try {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			cursor = db.query("connection", null, null, null, null, null, null);

			while(cursor.moveToNext()) {

				TicketHelper.LogSubmission data = cursorToTicket(cursor);
				
				dataList.add(data);
			}
		} catch(Exception e) {
			OmLogger.error("OM.JsonLogDatabase", e.getMessage());
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return dataList;
	}

	/**
	 * Reads by column position, so the order must follow the connection create statement. Index 8,
	 * the status column, is read into uploadId, and index 11, metaInfo, is parsed into authInfo.
	 * flow is set so that updateUploadAttempt and deleteEntry later reach this table.
	 */
	private TicketHelper.LogSubmission cursorToTicket(Cursor cursor) {
		TicketHelper.LogSubmission data = new TicketHelper.LogSubmission(context);
        int col = 0;
		data.transactionId = cursor.getString(col++);
		data.ssid = cursor.getString(col++);
		data.bssid = cursor.getString(col++);
        data.nai = cursor.getString(col++);
		data.createdAt = cursor.getString(col++);
		data.lastUploadAttempt = cursor.getLong(col++);
		data.uploadAttempts = cursor.getInt(col++);
		data.zipFileName = cursor.getString(col++);
		data.uploadId = cursor.getString(col++);
		data.ticketId = cursor.getString(col++);
		data.errorType = cursor.getInt(col++);
		data.authInfo = TicketHelper.ConnectionInfo.parseJson(cursor.getString(col++));
		data.flow = "connection";
		return data;
	}

	/**
	 * transactionid is the primary key, so a repeated id makes insertOrThrow throw; the exception
	 * is caught and 0 is returned. The timestamp string is stored as given, and isExpired later
	 * parses it as epoch milliseconds.
	 */
	public synchronized long insertConnectionData(String transactionId, String ssid, String bssid, String nai,
                                                  String timestamp, String zipFileName, String status, int errorType, String authInfo) {
		long rowId = 0;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			
			OmLogger.info("OM.JsonLogDatabase", "inserting connection data to mSQLiteDatabase : ", transactionId, ssid, bssid, timestamp, zipFileName, status);
			ContentValues values = new ContentValues();
			values.put("transactionid", transactionId);
			values.put("ssid", ssid);
			values.put("bssid", bssid);
            values.put("userId", nai);
			values.put("timestamp", timestamp);
			values.put("zipfilename", zipFileName);
			values.put("status", status);
            values.put("errorType", errorType);
            values.put("metaInfo", authInfo);
			rowId = db.insertOrThrow("connection", null, values);

		} catch (SQLiteException sqle) {
			OmLogger.error("OM.JsonLogDatabase", sqle.getMessage());

		}
		return rowId;
	}

	/**
	 * Returns the number of rows whose transactionid matched. It returns 0 both when none matched
	 * and when the update failed.
	 */
	public synchronized int updateConnectionTicketIdAndStatus(String ticketId, String status, String transactionId) {
		int row = 0;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			OmLogger.info("OM.JsonLogDatabase", "updating connection data to mSQLiteDatabase : ", ticketId, status, transactionId);
			ContentValues values = new ContentValues();
			values.put("ticketId", ticketId);
			values.put("status", status);
			row = db.update("connection", values, "transactionid=?", new String[] { transactionId });

		} catch (Exception e) {
			OmLogger.error("OM.JsonLogDatabase", e.getMessage());

		} 

		return row;
	}

	/**
	 * The new count comes from the object's own uploadAttempts, not from the stored value; for
	 * example, an object read with 2 attempts stores 3. The object itself is not changed. The
	 * table name is taken from data.flow.
	 */
	public synchronized long updateUploadAttempt(TicketHelper.LogSubmission data) {
		long row = 0;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("attempts", data.uploadAttempts + 1);
			values.put("uploadTimestamp", System.currentTimeMillis());

			row = db.update(data.flow, values, "transactionid=?", new String[] { data.transactionId });

		} catch (Exception e) {
            OmLogger.error("OM.JsonLogDatabase", e.getMessage());
        }
		return row;
	}

	public synchronized long insertActivationData(String id, String timestamp,
			String zipFileName, String status, TicketHelper.ActivationMetaDataInfo activationMetaDataInfo) {
		long rowId = 0;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("transactionid", id);
			values.put("timestamp", timestamp);
			values.put("zipfilename", zipFileName);
			values.put("status", status);
			// Without meta data the metaInfo column stays NULL.
			if (activationMetaDataInfo != null)
				values.put("metaInfo", activationMetaDataInfo.toJsonString());

			rowId = db.insertOrThrow("activation", null, values);

		} catch (SQLiteException sqle) {
            OmLogger.error("OM.JsonLogDatabase", sqle.getMessage());
		}
		return rowId;
	}
	
	public synchronized int updateActivationTicketIdAndStatus(String ticketId, String status, String id) {
		int row = 0;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			OmLogger.info("OM.JsonLogDatabase", "updating activation data to mSQLiteDatabase : ",  ticketId, status, id);
			ContentValues values = new ContentValues();
			values.put("ticketId", ticketId);
			values.put("status", status);
			row = db.update("activation", values, "transactionid=?", new String[] { id });

		} catch (Exception e) {
			OmLogger.error("OM.JsonLogDatabase", e.getMessage());

		} 

		return row;
	}

	public synchronized List<TicketHelper.LogSubmission> getAllActivationData() {
		Cursor cursor = null;
		List<TicketHelper.LogSubmission> data = new ArrayList<TicketHelper.LogSubmission>();
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			cursor = db.query("activation", null, null, null, null, null, null);

			// Positional read matching the activation create statement: transactionid, timestamp,
			// uploadTimestamp, attempts, zipfilename, status (read into uploadId), ticketId,
			// metaInfo.
			while(cursor.moveToNext()) {
				TicketHelper.LogSubmission activationData = new TicketHelper.LogSubmission(context);
				int col = 0;
				activationData.transactionId = cursor.getString(col++);
				activationData.createdAt = cursor.getString(col++);
				activationData.lastUploadAttempt = cursor.getLong(col++);
				activationData.uploadAttempts = cursor.getInt(col++);
				activationData.zipFileName = cursor.getString(col++);
				activationData.uploadId = cursor.getString(col++);
				activationData.ticketId = cursor.getString(col++);
				activationData.activationInfo = TicketHelper.ActivationMetaDataInfo.parseJson(cursor.getString(col++));
				activationData.flow = "activation";
				data.add(activationData);
			}
		} catch(Exception e) {
			OmLogger.error("OM.JsonLogDatabase", e.getMessage());
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return data;

	}

	/**
	 * Builds on the two full reads above and filters the rows in memory, listing connection
	 * entries before activation entries.
	 */
	public synchronized List<TicketHelper.LogSubmission> getOldestEntries(long maxStorageAllowed) {
		List<TicketHelper.LogSubmission> oldestEntries = new ArrayList<TicketHelper.LogSubmission>();

		for (TicketHelper.LogSubmission t : getAllConnectionData())
			if (isExpired(t, maxStorageAllowed))
				oldestEntries.add(t);

		for (TicketHelper.LogSubmission t : getAllActivationData())
			if (isExpired(t, maxStorageAllowed))
				oldestEntries.add(t);

		return oldestEntries;
	}

	/**
	 * Oldest first, with errorType not equal to 1. In SQL a NULL errorType matches neither this
	 * filter nor the auth-error filter.
	 */
	public synchronized List<TicketHelper.LogSubmission> getNonAuthFailures(int limit) {
		return queryTickets(limit, true, false);
	}

	/**
	 * Get the list of latest Auth error logs
	 */
	public synchronized List<TicketHelper.LogSubmission> getLatestAuthErrors(int limit) {
		return queryTickets(limit, false, true);
	}


	/**
	 * returns 0 if matching entry is not found
	 */
	public synchronized long deleteEntry(String flow, String zipFileName) {
		long row = 0;
		// An unknown flow leaves row at 0. A null flow makes the string switch throw a
		// NullPointerException.
		switch (flow) {
			case "activation":
				row = deleteActivationData(zipFileName);
				break;
			case "connection":
				row = deleteConnectionData(zipFileName);
				break;
		}
		return row;
	}

	public synchronized int deleteActivationData(String zipFileName) {
		int row = 0;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// zipfilename is not a key, so every row with that name is removed and the count can
			// be above 1.
			row = db.delete("activation", "zipfilename=?", new String[] { zipFileName });
		} catch (Exception e) {
            OmLogger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return row;
	}

	public synchronized int deleteConnectionData(String zipFileName) {
		int row = 0;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			row = db.delete("connection", "zipfilename=?", new String[] { zipFileName });

		} catch (Exception e) {
            OmLogger.error("OM.JsonLogDatabase", e.getMessage());
		}
		return row;
	}

	/**
	 * An entry counts as expired once its age reaches maxStorageAllowed. For example, with a limit
	 * of 86400000 and createdAt 86400001 ms ago, the age is not below the limit, so it is expired.
	 */
	private boolean isExpired(TicketHelper.LogSubmission ticket, long maxStorageAllowed) {
		long createdAt = 0;
		try {
			// A null or non-numeric createdAt throws NumberFormatException, leaving createdAt at
			// 0, so that entry is never treated as expired.
			createdAt = Long.parseLong(ticket.createdAt);
		} catch (NumberFormatException e) {
            OmLogger.error("OM.JsonLogDatabase", e.getMessage());
        }

		if (createdAt == 0 ||  (System.currentTimeMillis() - createdAt) < maxStorageAllowed)
			return false;
		else
			return true;
	}

	private synchronized List<TicketHelper.LogSubmission> queryTickets(int limit, boolean asc, boolean auth) {
		List<TicketHelper.LogSubmission> dataList = new ArrayList<TicketHelper.LogSubmission>();
		Cursor cursor = null;
		// errorType 1 marks an authentication failure
		String selection = auth ? "%s = ?" : "%s != ?";
		// An empty suffix leaves SQLite's default ascending order.
		String direction = asc ? "" : " DESC";
		// Zero or a negative limit becomes null, which the query takes as no limit.
		String limitStr = limit <= 0 ? null : String.valueOf(limit);
        try {

			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			// The argument is always "1". For example, getLatestAuthErrors(5) runs errorType = 1
			// ordered by "timestamp DESC" with limit "5".
			cursor = db.query("connection", null, String.format(selection, "errorType"), new String[]{String.valueOf(1)}, null, null,
					"timestamp" + direction, limitStr);

			if(cursor != null) {
				while(cursor.moveToNext()) {

					TicketHelper.LogSubmission data = cursorToTicket(cursor);

					dataList.add(data);
				}
			}
		} catch(Exception e) {
            OmLogger.error("OM.JsonLogDatabase", e.getMessage());
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return dataList;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		// If the database changes, increase the version by 1
		private static final int DATABASE_VERSION = 4;
		private static final String DATABASE_NAME = "jsonlog.db";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure here is only logged, so a table can be missing when later queries run.
			try {
				// Script to create tables.
				db.execSQL("create table activation(transactionid char(100) primary key, timestamp long," +
						" uploadTimestamp long, attempts int, zipfilename char(100), status char(100),ticketId char(100),metaInfo text);");

                // Column order here fixes the positional reads in cursorToTicket.
                db.execSQL("create table connection(transactionid char(100) primary key, ssid char(100), " +
                        "bssid char(100), userId char(100), timestamp long, uploadTimestamp long, attempts int, zipfilename char(100), status char(100)," +
                        "ticketId char(100), errorType int, metaInfo text);");

			} catch (Exception e) {
				OmLogger.error("OM.JsonLogDatabase", e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are cumulative rather than exclusive. An upgrade from version 1 runs all
            // three ALTER statements, one from version 2 runs the last two, and one from version 3
            // runs only the activation change.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE connection ADD COLUMN errorType int");
            }
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE connection ADD COLUMN metaInfo text");
			}
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE activation ADD COLUMN metaInfo text");
			}
		}
	}
}
