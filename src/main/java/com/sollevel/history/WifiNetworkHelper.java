/*
 * Keeps a local SQLite store of Wi-Fi network definitions built from directory XML files, and
 * answers lookups by a scanned SSID and its security value. One shared instance, from getInstance,
 * owns a single SQLiteOpenHelper with three tables: networks keyed by exact SSID, networks whose
 * SSID is a regular expression, and one row per directory file. loadRecords rewrites the directory
 * rows and then clears and reparses the network rows from the update profile folder, and insert
 * writes one network row at a time through a statement compiled once and reused. select combines
 * an optional FHIS2 record, regex matches and exact matches, drops duplicates and sorts by
 * priority. When the schema version changes, onUpgrade recreates the tables empty and sets a flag,
 * and checkDbUpgrade then refills them inside one transaction from the current profile folder.
 */
package com.sollevel.history;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.DirectoryParser;
import com.sollevel.config.NetworkDirectoryParser;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkList;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.auth.nai.ConfigSource;
import com.sollevel.auth.nai.CredentialDefinition;
import com.sollevel.auth.nai.NaiCredential;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wifi DB access.
 */

public class WifiNetworkHelper
{
	private static final String	LOG_TAG				= "OM.WifiNetworkHelper";

	/**
	 * Owns the one connection behind every query, insert and transaction call here; the three
	 * cached statements are compiled against it.
	 */
	private DatabaseHelper		dbHelper;
	/**
	 * Cache of compiled wildcard patterns, filled lazily by queryWildcardCursor on the first call
	 * that finds it empty and emptied by delete(); if wifi_network_wildcard rows changed without
	 * clearing it, stale ids and patterns would still be matched.
	 */
	private List<WildcardEntry>	wildcardEntries		= null;
	/**
	 * Static, set by the constructor and again by loadWifiRecords; every ConfigManager,
	 * UserPreferences and FHIS2 lookup here goes through it.
	 */
	private static Context		appContext;
	/**
	 * Priority reused for synthetic FHIS2 records, with -1 meaning not yet looked up; it is not
	 * keyed by directory, so the first value found is returned for every later directory id until
	 * delete() or clearDirectoryData() resets it.
	 */
	private int					cachedPriority		= -1;
	private static WifiNetworkHelper	instance;

	/**
	 * Compiled on first use and reused for every later row, rebinding all parameters each time; if
	 * compiling throws, the field stays null and the next insert tries again.
	 */
	private SQLiteStatement		insertNetworkStatement;
	private SQLiteStatement		insertWildcardStatement;
	private SQLiteStatement		insertDirectoryStatement;

	//Tracks whether a DB upgrade is required, in progress or complete. onUpgrade() sets UPGRADE_REQD,
	//and checkDbUpgrade() then reloads the directory and wifi network records.
	private enum UpgradeState{NO_UPGRADE,UPGRADE_REQD,UPGRADE_IN_PROGRESS,UPGRADE_COMPLETE};
	/**
	 * Static because it is written from the static nested DatabaseHelper.onUpgrade, which has no
	 * reference to this object, and read by upgradeIfNeeded.
	 */
	private static UpgradeState upgradeState = UpgradeState.NO_UPGRADE;
	
	/**
	 * Column list shared by both lookups in select, so rows from the wildcard and exact tables
	 * come back in the same positions that readNetworks indexes, 0 for ssid up to 22 for
	 * trustedcalist. The last entry holds two names in one string and expands into two result
	 * columns, giving 25, with outer_tunnel_credtype at 23 and account at 24. SQLite column names
	 * are case-insensitive, so servernameList matches the tables' servernamelist.
	 */
	private String[] wildcardNetworkColumns = 
	{
		"ssid", 
		"prefix", 
		"suffix", 
		"auth_method", 
		"security_mode", 
		"security_key", 
		"priority", 
		"dir_id", 
		"protocol", 
		"inner_identity", 
		"outer_identity", 
		"ca_certificate", 
		"validate_server_cert", 
		"use_gateway_returned_url", 
		"post_connect_url", 
		"inpr", 
		"supportedprefixlist", 
		"supportedsuffixlist", 
		"commonrateselector", 
		"iseelenabled", 
		"broadcast", 
		"servernameList", 
		"trustedcalist",
		"outer_tunnel_credtype, account"
	};

	/**
	 * Runs the legacy-file cleanup before the helper is built, so a renamed file already sits at
	 * wifi_database.db when the helper first opens it; SQLiteOpenHelper opens lazily, so onCreate
	 * or onUpgrade run at the first query, not here.
	 */
	private WifiNetworkHelper(Context context)
	{
		appContext = context;
		// The preference decides which legacy file is treated as live and kept by renaming; the
		// other name is only deleted.
		cleanupOldDatabases(context, UserPreferences.getInstance(context).isUsingWifiA() ? "wifi_a.db" : "wifi_b.db");
		// checkDbUpgrade builds a helper with the same name and version on the same file; raising
		// the version makes the next open run onUpgrade, which drops and recreates every table.
		dbHelper = new DatabaseHelper(context, "wifi_database.db", null, 9);
		wildcardEntries = new ArrayList<WildcardEntry>();
	}
	
	/**
	 * Android's bindString rejects null, so every optional text field is stored as an empty
	 * string; readers therefore see "" rather than SQL NULL for absent values.
	 */
	private String nullToEmpty(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * Builds a where clause over the id column: one id gives "id= 5", ids 3 and 7 give "id in ( 3,
	 * 7)". Ids are formatted as integers with Locale.US, so no quoting is needed. An empty list
	 * would yield just ")", so the caller passes at least one id, as queryWildcardCursor does.
	 */
	private String buildIdClause(ArrayList<Integer> ids)
	{
		StringBuilder s = new StringBuilder();
		if (ids.size() == 1)
			s.append(String.format(Locale.US, "id= %d", ids.get(0)));
		else
		{
			Iterator<Integer> it = ids.iterator();
			while (it.hasNext())
			{
				int id = it.next();

				// The first id opens the in-list; each later one is appended with a leading comma.
				if (s.length() == 0)
					s.append(String.format(Locale.US, "id in ( %d", id));
				else
					s.append(String.format(Locale.US, ", %d", id));
			}
			s.append(")");
		}
		return s.toString();
	}

	/**
	 * Joins the SSID patterns of one network into a single regex alternation stored in the
	 * wildcardpattern column, e.g. ["abc.*", "x"] becomes "(abc.*)|(x)". Each pattern is wrapped
	 * in parentheses so an alternation inside one pattern stays grouped and does not bleed into
	 * its neighbours. A null or empty list gives "", and queryWildcardCursor skips rows with an
	 * empty pattern.
	 */
	private String buildWildcardAlternation(List<String> wildcards)
	{
		StringBuilder s = new StringBuilder();
		
		if (wildcards != null)
		{
			for (String w : wildcards)
			{
				if (s.length() != 0)
					s.append("|");
	
				s.append("(");
				s.append(w);
				s.append(")");
			}
		}
		
		return s.toString();
	}

	/**
	 * Maps a boolean outcome to the words used in the cleanup log lines.
	 */
	private String resultText(boolean result)
	{
		return result ? "success" : "failed";
	}

	/**
	 * Empties directory_data and resets cachedPriority so the next FHIS2 record looks its priority
	 * up again; failures are only logged, so callers cannot tell the table was left unchanged.
	 */
	private void clearDirectoryData()
	{
		try {
			cachedPriority = -1;
			dbHelper.getWritableDatabase().execSQL("delete from directory_data");			
		} catch (Exception e) {
			OmLogger.error(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Migrates legacy storage: if the file named dbName exists it is renamed to wifi_database.db
	 * in the same folder, and then both legacy names are deleted. The rename comes first so the
	 * live data survives under the new name. If dbName does not exist nothing is renamed or
	 * deleted, even when the other legacy file exists.
	 */
	private void cleanupOldDatabases(Context context, String dbName)
	{
		File dbPath = context.getDatabasePath(dbName);
		if (dbPath.exists())
		{
			OmLogger.info(LOG_TAG, "Old databases exist. Performing cleanup!");
			
			File file = new File(dbPath.getParent(), "wifi_database.db");
			OmLogger.info(LOG_TAG, String.format("Rename operation: %s to %s - %s", dbName, "wifi_database.db", resultText(dbPath.renameTo(file))));
			
			boolean deletedWifiA = context.deleteDatabase("wifi_a.db");
			boolean deletedWifiB = context.deleteDatabase("wifi_b.db");

			OmLogger.info(LOG_TAG, String.format("Delete operation: %s - %s, %s - %s", "wifi_a.db", resultText(deletedWifiA), "wifi_b.db", resultText(deletedWifiB)));
		}
		// Logged on every construction, whether or not any cleanup ran.
		logDbFileState(context);
	}

	/**
	 * Turns each row of a cursor laid out as wildcardNetworkColumns into a WifiNetworkRecord
	 * appended to scanResultList, keeping only rows whose security bits overlap the scanned value
	 * and whose key is not yet in rejectSet. The scanned SSID is stored on each record, so
	 * wildcard rows report the real SSID and not their pattern. Any exception ends reading of this
	 * cursor but keeps the records added so far; closing the cursor is left to the caller.
	 */
	private void readNetworks(Cursor cursor, WifiNetworkList scanResultList, String ssid, String scanSecurity, HashSet<String> rejectSet)
	{
		if (cursor != null)
		{
			try 
			{
				// Stays 0 when the scanned value is not a number; since x & 0 is always 0, such a
				// scan then matches no rows at all.
				int scanSecurityNum = 0;
				
				try 
				{
					scanSecurityNum = Integer.valueOf(scanSecurity);
				}
				catch (NumberFormatException e)
				{
					OmLogger.error(LOG_TAG, String.format("Invalid security value %s for %s", scanSecurity, ssid));
				}
				
				while (cursor.moveToNext())
				{
					// security_mode is stored as text but read as an int bit mask, and a row
					// matches when it shares any bit with the scan: stored 3 and scanned 2 give 3
					// & 2 = 2 and the row is kept, while stored 4 and scanned 2 give 0 and the row
					// is skipped.
					int dbSecurity = cursor.getInt(4);
					if ((dbSecurity & scanSecurityNum) != 0)
					{
						WifiNetworkRecord netRecord = new WifiNetworkRecord();

						netRecord.setSsid(ssid);
						netRecord.setPrefix(cursor.getString(1));
						netRecord.setSuffix(cursor.getString(2));
						
						// The raw auth string is kept as the access procedure, while the auth
						// method gets the converted form.
						String authStr = cursor.getString(3);
						netRecord.setAuthMethod(NetworkUtil.convertToAuthMethodStr(authStr));
						netRecord.setAccessProcedure(authStr);
						
						netRecord.setSecurityMode(cursor.getString(4));
						netRecord.setSecurityKey(cursor.getString(5));
						netRecord.setPriority(cursor.getInt(6));
						netRecord.setDirectoryId(cursor.getString(7));
						// Every record read here is tagged as directory-sourced, whether it came
						// from the exact table or the wildcard table.
						netRecord.setSource(WifiNetworkRecord.NetworkSource.DIRECTORY);

						
						// The indexes here and below must follow the order of
						// wildcardNetworkColumns; reordering that array silently shifts every
						// field.
						String protocol = cursor.getString(8);
						String nai1 = cursor.getString(9);
						String nai2 = cursor.getString(10);
						
						String serverNamesList = cursor.getString(21);
						String trustedCAList = cursor.getString(22);
						String certName = cursor.getString(11);
						String strServerCert = cursor.getString(12);						
						String outerTunnelCredType = cursor.getString(23);
						String account = cursor.getString(24);
						
						// Matched case-insensitively against the two ConfigSource names; null or
						// any other text leaves the source null.
						ConfigSource outerTunnelCredentialSource = null; 
						if (null != outerTunnelCredType) {
							if (outerTunnelCredType.compareToIgnoreCase(ConfigSource.DEFINED_SOURCE.toString()) == 0) {
								outerTunnelCredentialSource = ConfigSource.DEFINED_SOURCE;
							} else if (outerTunnelCredType.compareToIgnoreCase(ConfigSource.USER_SPECIFIED.toString()) == 0) {
								outerTunnelCredentialSource = ConfigSource.USER_SPECIFIED;
							}
						}
						
						// Only the text "true", in any letter case, enables server validation;
						// null, "" or anything else leaves it false.
						boolean validateServer = false;
						if (strServerCert != null)
						{
							validateServer = strServerCert.compareToIgnoreCase("true") == 0;
						}
						
						// inner_identity (index 9) becomes the credential definition, and
						// outer_identity (index 10) becomes the NAI credential paired with the
						// outer-tunnel source.
						WifiNetworkRecord.EapConfig eapConfig = new WifiNetworkRecord.EapConfig(account, protocol, authStr, new CredentialDefinition(nai1),
					    	new NaiCredential(outerTunnelCredentialSource, nai2), serverNamesList, trustedCAList, certName, validateServer);
						
						netRecord.setEapConfig(eapConfig);
						
						netRecord.setGatewayReturnedURLFlag(cursor.getString(13));
						netRecord.setLocalContentURL(cursor.getString(14));
			
						netRecord.setSupportedPrefixList(cursor.getString(16));
						netRecord.setSupportedSuffixList(cursor.getString(17));
						netRecord.setCommonRateSelector(cursor.getString(18));
						// These two setters read the current ConfigManager and UserPreferences, so
						// a record also depends on settings at read time and not only on stored
						// columns.
						netRecord.setISEELEnabled(ConfigManager.getInstance(appContext), cursor.getString(19));
						netRecord.setPasswordMode(UserPreferences.getInstance(appContext));
						netRecord.setBroadcast(cursor.getString(20));
			
						// A record is added only once per auth info, auth format, USID setting and prefix/suffix lists.
						String authFormat = ConfigManager.getInstance(appContext).getAuthFormat(netRecord.getDirectoryId());
						// A row whose dir_id has no directory record in ConfigManager is dropped
						// entirely, even if it passed the security check.
						DirectoryInfo dirRecord = ConfigManager.getInstance(appContext).getDirectoryRecord(netRecord.getDirectoryId());
						if (dirRecord != null)
						{
							// Rows arrive in ascending priority order and the first occurrence of
							// a key wins, so among duplicates in one cursor the record kept is the
							// one with the lowest priority number.
							String searchString = netRecord.getAuthInfo() + authFormat + dirRecord.isUsidEnabled()
									+ netRecord.getSortedPrefixListStrRepresentation()
									+ netRecord.getSortedSuffixListStrRepresentation();
							if (!rejectSet.contains(searchString))
							{
								OmLogger.info(LOG_TAG, ssid, " ", searchString,
										"and", String.format(" >> %s", netRecord.toString()));
								// Adding the key right after the record makes later rows with the
								// same key, in this cursor or the next one the caller passes, be
								// skipped.
								scanResultList.add(netRecord);
								rejectSet.add(searchString);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Inserts one directory_data row for a parsed directory entry, binding empty strings for null
	 * fields. A SQLiteException is logged and swallowed, so prepareDirectoryDb still reports
	 * success when a row was not written.
	 */
	private void insertDirectoryRecord(NetworkDirectoryParser directoryXML) 
	{
		try 
		{

			if (insertDirectoryStatement == null) 
			{
				insertDirectoryStatement = dbHelper.getWritableDatabase().compileStatement(
						"insert into directory_data (dir_id, filename, version , version_delimiter, geo_region)  values (?,?,?,?, ?)");
			}

			insertDirectoryStatement.bindString(1, nullToEmpty(directoryXML.getId()));
			insertDirectoryStatement.bindString(2, nullToEmpty(directoryXML.getFileName()));
			insertDirectoryStatement.bindString(3, nullToEmpty(directoryXML.getVersion()));
			insertDirectoryStatement.bindString(4, nullToEmpty(directoryXML.getDelimiter()));
			insertDirectoryStatement.bindString(5, nullToEmpty(directoryXML.getGeoRegion()));
			insertDirectoryStatement.executeInsert();

		} 
		catch (SQLiteException e) 
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Acts only after onUpgrade set UPGRADE_REQD: it closes the probe helper passed in, then,
	 * inside one transaction on the main connection, rewrites directory_data from the current
	 * ConfigManager and reparses the directory files of the Profile folder. Both steps catch their
	 * own errors and return false, which is only logged, so the state still reaches
	 * UPGRADE_COMPLETE and the transaction is still committed; only an exception escaping them
	 * skips setTransactionSuccessful and makes endTransaction roll back.
	 */
	private void upgradeIfNeeded(DatabaseHelper db)
	{
		OmLogger.info(LOG_TAG, String.format("Upgrade status : %s", upgradeState));
		
		if (upgradeState == UpgradeState.UPGRADE_REQD)
		{
			// Closed before any writing so that only the main helper's connection is open on the
			// file during the reload.
			db.close();
			OmLogger.info(LOG_TAG,"Starting DB Upgrade check");
			// Set before any work, so a failure partway leaves the state at UPGRADE_IN_PROGRESS
			// rather than UPGRADE_REQD, and a later checkDbUpgrade does not try the reload again.
			upgradeState = UpgradeState.UPGRADE_IN_PROGRESS;
			beginTransaction();
			
			try
			{
				OmLogger.info(LOG_TAG, "Prepare directory db operation : ",
							prepareDirectoryDb(ConfigManager.getInstance(appContext)));
				
				OmLogger.info(LOG_TAG, "Load wifi records operation : ",
							loadWifiRecords(appContext));
				
				OmLogger.info(LOG_TAG,"DB Upgrade complete");
				
				upgradeState = UpgradeState.UPGRADE_COMPLETE;
				
				setTransactionSuccessful();
			}
			catch (Exception e) 
			{
				OmLogger.error(LOG_TAG, e.getMessage());				
			}
			finally
			{
				endTransaction();
			}
		}
	}
	/**
	 * Closes a stream if one is present, logging rather than throwing an IOException so it can sit
	 * in finally blocks without hiding the error that led there.
	 */
	private static void closeStream(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			} catch (IOException e)
			{
				OmLogger.error(LOG_TAG, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Writes one exact-SSID row into wifi_network and returns false only on SQLiteException.
	 * Parameter order differs from column order: nai goes to inner_identity, macId to
	 * outer_identity, useCertificateFlag to ca_certificate and outerTunnelCredType to the 24th
	 * column. Bind index n always matches the nth name in the column list below.
	 */
	private boolean insertNetwork(int priority, String ssid, String prefix, String suffix, String eap, String securityMode,
			String securityKey, String dir_id, String protocol, String nai, String macId, String outerTunnelCredType,
			String useCertificateFlag, String strServerCert, String gatewayReturnedUrlFlag, String useLocalContentURL,
			String inpr, String supportedPrefixList, String supportedSuffixList, String commonRateSelector,
			String iseelEnabled, String broadcast, String serverNamesList, String trustedCAList, String account)
	{
		boolean success = true;
		
		try
		{	
			if (insertNetworkStatement == null)
			{
				insertNetworkStatement = dbHelper.getWritableDatabase().compileStatement(
					"insert into wifi_network "
					+ "(priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, "
					+ "protocol, inner_identity, outer_identity, ca_certificate, validate_server_cert, "
					+ "Use_gateway_returned_url, post_connect_url,"
					+ "inpr,supportedprefixlist, supportedsuffixlist, commonrateselector,"
					+ "iseelenabled, broadcast, servernameList, trustedcalist, outer_tunnel_credtype, account)"
					+ " values (?,?,?,?, ?,?,?,?, "
					+ "?,?,?,?, ?,?,?,?, "
					+ "?,?,?,?, ?,?,?,?,"
					+ "?)");
			}

			// priority is the only value bound as a number; every other value is bound as text.
			insertNetworkStatement.bindLong(1, priority);
			insertNetworkStatement.bindString(2, nullToEmpty(ssid));
			insertNetworkStatement.bindString(3, nullToEmpty(prefix));
			insertNetworkStatement.bindString(4, nullToEmpty(suffix));
			insertNetworkStatement.bindString(5, nullToEmpty(eap));
			insertNetworkStatement.bindString(6, nullToEmpty(securityMode));
			insertNetworkStatement.bindString(7, nullToEmpty(securityKey));
			insertNetworkStatement.bindString(8, nullToEmpty(dir_id));
			insertNetworkStatement.bindString(9, nullToEmpty(protocol));
			insertNetworkStatement.bindString(10, nullToEmpty(nai));
			insertNetworkStatement.bindString(11, nullToEmpty(macId));
			insertNetworkStatement.bindString(12, nullToEmpty(useCertificateFlag));
			insertNetworkStatement.bindString(13, nullToEmpty(strServerCert));
			insertNetworkStatement.bindString(14, nullToEmpty(gatewayReturnedUrlFlag));
			insertNetworkStatement.bindString(15, nullToEmpty(useLocalContentURL));
			insertNetworkStatement.bindString(16, nullToEmpty(inpr));
			insertNetworkStatement.bindString(17, nullToEmpty(supportedPrefixList));
			insertNetworkStatement.bindString(18, nullToEmpty(supportedSuffixList));
			insertNetworkStatement.bindString(19, nullToEmpty(commonRateSelector));
			insertNetworkStatement.bindString(20, nullToEmpty(iseelEnabled));
			insertNetworkStatement.bindString(21, nullToEmpty(broadcast));
			insertNetworkStatement.bindString(22, nullToEmpty(serverNamesList));
			insertNetworkStatement.bindString(23, nullToEmpty(trustedCAList));
			insertNetworkStatement.bindString(24, nullToEmpty(outerTunnelCredType));
			insertNetworkStatement.bindString(25, nullToEmpty(account));
			insertNetworkStatement.executeInsert();
		}
		catch (SQLiteException e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
			success = false;
		}
		
		return success;
	}

	
	/**
	 * Same as insertNetwork, but writes into wifi_network_wildcard and adds the joined pattern
	 * from buildWildcardAlternation as the 21st value, wildcardpattern, between iseelenabled and
	 * broadcast. The ssid column is stored as given, while lookups match against the pattern, not
	 * this column.
	 */
	private boolean insertWildcardNetwork(int priority, String ssid, String prefix, String suffix, String eap, String securityMode,
			String securityKey, String dir_id, String protocol, String nai, String macId, String outerTunnelCredType,
			String useCertificateFlag, String strServerCert, String gatewayReturnedUrlFlag, String useLocalContentURL,
			String inpr, String supportedPrefixList, String supportedSuffixList, String commonRateSelector,
			String iseelEnabled, List<String> wildcards, String broadcast, String serverNamesList, String trustedCAList, String account)
	{
		boolean success = true;

		try
		{	
			String wildcardString = buildWildcardAlternation(wildcards);
			
			if (insertWildcardStatement == null)
			{
				insertWildcardStatement = dbHelper.getWritableDatabase().compileStatement(
					"insert into wifi_network_wildcard" +
					"(priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, " +
					"protocol, inner_identity, outer_identity,ca_certificate, validate_server_cert, " +
					"Use_gateway_returned_url, post_connect_url," +
					"inpr,supportedprefixlist, supportedsuffixlist, commonrateselector, " +
					"iseelenabled ,wildcardpattern, broadcast, servernamelist, trustedcalist, outer_tunnel_credtype, account " +
					") values (?,?,?,?, ?,?,?,?, " +
					"?,?,?,?, ?,?,?,?, " +
					"?,?,?,?,?, " +
					"?,?,?,?,?)");
			}
			// A running index keeps the 26 binds in step with the column list; adding a bind line
			// shifts every later index, so the column list must change at the same place.
			int i = 1;
			insertWildcardStatement.bindLong(i++, priority);
			insertWildcardStatement.bindString(i++, nullToEmpty(ssid));
			insertWildcardStatement.bindString(i++, nullToEmpty(prefix));
			insertWildcardStatement.bindString(i++, nullToEmpty(suffix));
			insertWildcardStatement.bindString(i++, nullToEmpty(eap));
			insertWildcardStatement.bindString(i++, nullToEmpty(securityMode));
			insertWildcardStatement.bindString(i++, nullToEmpty(securityKey));
			insertWildcardStatement.bindString(i++, nullToEmpty(dir_id));
			insertWildcardStatement.bindString(i++, nullToEmpty(protocol));
			insertWildcardStatement.bindString(i++, nullToEmpty(nai));
			insertWildcardStatement.bindString(i++, nullToEmpty(macId));
			insertWildcardStatement.bindString(i++, nullToEmpty(useCertificateFlag));
			insertWildcardStatement.bindString(i++, nullToEmpty(strServerCert));
			insertWildcardStatement.bindString(i++, nullToEmpty(gatewayReturnedUrlFlag));
			insertWildcardStatement.bindString(i++, nullToEmpty(useLocalContentURL));
			insertWildcardStatement.bindString(i++, nullToEmpty(inpr));
			insertWildcardStatement.bindString(i++, nullToEmpty(supportedPrefixList));
			insertWildcardStatement.bindString(i++, nullToEmpty(supportedSuffixList));
			insertWildcardStatement.bindString(i++, nullToEmpty(commonRateSelector));
			insertWildcardStatement.bindString(i++, nullToEmpty(iseelEnabled));
			// Bound without nullToEmpty because buildWildcardAlternation never returns null.
			insertWildcardStatement.bindString(i++, wildcardString);
			insertWildcardStatement.bindString(i++, nullToEmpty(broadcast));
			insertWildcardStatement.bindString(i++, nullToEmpty(serverNamesList));
			insertWildcardStatement.bindString(i++, nullToEmpty(trustedCAList));
			insertWildcardStatement.bindString(i++, nullToEmpty(outerTunnelCredType));
			insertWildcardStatement.bindString(i++, nullToEmpty(account));
			insertWildcardStatement.executeInsert();
		}
		catch (SQLiteException e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
			success = false;
		}
		
		return success;
	}

	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls build only
	 * one. The context of later calls is not used here.
	 */
	public synchronized static WifiNetworkHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new WifiNetworkHelper(context);
		
		return instance;
	}

	/**
	 * Opens a transaction on the main connection; callers pair it with endTransaction and call
	 * setTransactionSuccessful in between to commit, otherwise the work is rolled back. Open and
	 * SQL failures are only logged, so a failed begin is not visible to the caller.
	 */
	public void beginTransaction()
	{
		OmLogger.info(LOG_TAG, "Starting transaction");
		
		try
		{
			SQLiteDatabase dbConnection =  dbHelper.getWritableDatabase();
			dbConnection.beginTransaction();
		}
		catch (IllegalStateException ise)
		{
			OmLogger.error(LOG_TAG, ise.getMessage());
		}
		catch (SQLException se)
		{
			OmLogger.error(LOG_TAG, se.getMessage());
		}
	}


	/**
	 * Opens the file through a fresh helper with the same name and version and runs a count query,
	 * which forces SQLiteOpenHelper to open the database and, if the stored version is still below
	 * 9, run onUpgrade on that probe connection; upgradeIfNeeded then refills the tables.
	 * Synchronized so two callers cannot start the reload together. The probe helper is closed in
	 * finally even when the upgrade path has already closed it.
	 */
	public synchronized void checkDbUpgrade()
	{
			SQLiteDatabase db = null;
			DatabaseHelper dbUpgradeHelper = null; 

			try {
				/* Create test dbUpgradeHelper object to do a test database operation in order to 
				 * make sure any schema changes(due to DB upgrade) are picked up.
				 */
				dbUpgradeHelper = new DatabaseHelper(appContext,"wifi_database.db", null, 9);
				db = dbUpgradeHelper.getReadableDatabase();	
				// The count itself is unused; the query only ensures the open, and any schema
				// change with it, has happened.
				Cursor cursor = db.query("wifi_network", new String[] { "count(*)" }, null, null, null, null, null);
				cursor.close();
				
				upgradeIfNeeded(dbUpgradeHelper);
				
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			finally
			{
				if (dbUpgradeHelper != null)
					dbUpgradeHelper.close();
			}
  	}

	/**
	 * Empties both network tables and the pattern cache together, so queryWildcardCursor reloads
	 * patterns on its next call, and resets cachedPriority; directory_data is left alone. If the
	 * first delete throws, the second delete and the cache clear are skipped and the error is only
	 * logged.
	 */
	public void delete()
	{
		try 
		{
			cachedPriority = -1;
			dbHelper.getWritableDatabase().execSQL("delete from wifi_network");
			dbHelper.getWritableDatabase().execSQL("delete from wifi_network_wildcard");
			wildcardEntries.clear();
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Ends the transaction opened by beginTransaction, committing only if setTransactionSuccessful
	 * was called in between; ending with no open transaction throws IllegalStateException, which
	 * is logged here.
	 */
	public void endTransaction()
	{
		OmLogger.info(LOG_TAG, "Ending transaction");
		
		try 
		{
			SQLiteDatabase dbConnection =  dbHelper.getWritableDatabase();
			dbConnection.endTransaction();
		}
		catch (IllegalStateException ise)
		{
			OmLogger.error(LOG_TAG, ise.getMessage());
		}
		catch (SQLException se)
		{
			OmLogger.error(LOG_TAG, se.getMessage());
		}
	}

	/**
	 * Reads every directory_data row back as a NetworkDirectoryParser, passing the five columns in
	 * the order queried. The distinct flag works on these five values only, since id is not
	 * selected, so identical directory rows collapse into one. Returns an empty list, never null,
	 * on error.
	 */
	public List<NetworkDirectoryParser> getDirectoryXmlList()
	{
		List<NetworkDirectoryParser> directoryList = new ArrayList<NetworkDirectoryParser>();
		
		try 
		{
			String[] columns = { "dir_id", "filename", "version", "version_delimiter", "geo_region" };
			Cursor cursor = dbHelper.getReadableDatabase().query(true, "directory_data", columns, null, null, null, null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					NetworkDirectoryParser defFile = new NetworkDirectoryParser(cursor.getString(0),
																			cursor.getString(1),
																			cursor.getString(2),
																			cursor.getString(3),
																			cursor.getString(4));
					directoryList.add(defFile);
				}
				cursor.close();
			}
			
			OmLogger.info(LOG_TAG, "Total directory record count : ", directoryList.size());			
		}
		catch (SQLException e)
		{
			OmLogger.error(LOG_TAG, "getDirectoryXmlList: ", e.getMessage());
		}
		
		return directoryList;
	}

	// Returns the dir_id with the most records whose auth_method matches the given auth modes.
	public String getMaxCountDirId(String availableAuthModes)
	{
		// Stays "" when the modes string is null or empty, when no row matches, or on error.
		String dirId = "";
		Cursor cursor = null;
		
		if (!StringUtil2.isNullOrEmpty(availableAuthModes))
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try
			{
				// availableAuthModes is matched as one substring: "EAP" becomes the pattern %EAP%
				// and matches any auth_method containing it, and % or _ inside the value act as
				// LIKE wildcards. Only wifi_network rows are counted, not the wildcard table.
				String sqlText = String.format("select dir_id from wifi_network where auth_method like ? "
								+ "group by dir_id order by count(dir_id) desc limit 1");
				cursor = db.rawQuery(sqlText, new String[]{"%" + availableAuthModes + "%"});
				if (cursor != null && cursor.moveToNext())
					dirId = cursor.getString(0);
			}
			catch (Exception e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		return dirId;
	}
	
	/**
	 * SSID and security text pair returned by getNonBroadcastNetworks; as a non-static inner
	 * class, each instance holds a reference to the helper.
	 */
	public class NetworkSummary
	{
		private String ssid;
		private String security;
		
		NetworkSummary(String ssid, String security)
		{
			this.ssid 		= ssid;
			this.security 	= security;
		}
		
		public String getSSID()
		{
			return ssid;
		}
		
		public String getSecurity()
		{
			return security;
		}
	}
	
	/**
	 * Lists distinct SSID and security pairs from wifi_network whose broadcast column is exactly
	 * the text "false", ordered by priority. Returns null, not an empty list, when ConfigManager
	 * has no directories, so callers check for null; otherwise it returns a list, possibly empty,
	 * even after a query error. Wildcard rows are not included and rows with an empty SSID are
	 * skipped.
	 */
	public List<NetworkSummary> getNonBroadcastNetworks()
	{
		List<NetworkSummary> summaryList = new ArrayList<NetworkSummary>();
		
		if (ConfigManager.getInstance(appContext).getDirectoryList().size() == 0)
		{
			OmLogger.info(LOG_TAG, "Direcory list is empty!!");
			summaryList = null;
		}
		else
		{
			// sqlEscapeString quotes the literal, giving broadcast= 'false'.
			String whereClause = String.format("broadcast= %s", DatabaseUtils.sqlEscapeString("false"));
			
			Cursor cursor = null;
			
			try 
			{
				cursor = dbHelper.getReadableDatabase().query(true, "wifi_network", new String[]{ "ssid", "security_mode" }, whereClause, null, null, null, "priority", null);

				if (cursor != null)
				{				
					while (cursor.moveToNext())
					{	
						String ssid = cursor.getString(0);
						String security_mode = cursor.getString(1);
						
						if (ssid != null && ssid.length() > 0)
							summaryList.add(new NetworkSummary(ssid, security_mode));
					}
				}
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, "SQLiteException:", e.getMessage());
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		
		return summaryList;
	}
	
	/**
	 * Counts only exact-SSID rows in wifi_network; wildcard rows are not included, and an empty
	 * table and a query error both give 0.
	 */
	public int getRecordCount()
	{
		int count = 0;
		
		try 
		{
			Cursor cursor = dbHelper.getReadableDatabase().query("wifi_network", new String[]{ "count(*)" }, null, null, null, null, null);
			
			if (cursor != null)
			{					
				if (cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}

				cursor.close();			
			}
		}
		catch (SQLiteException e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
		
		return count;
	}

	/**
	 * Deletes all network and directory records and removes the database file that is not in use.
	 */
	public void handleDeactivation()
	{
		// getInstance returns this same object once it exists, so the network rows, pattern cache,
		// priority cache and directory rows of this instance are all cleared.
		getInstance(appContext).delete();
		getInstance(appContext).clearDirectoryData();

		// Picks the legacy file opposite to the one the constructor migrates; wifi_database.db
		// itself is kept and only emptied.
		String dbName = UserPreferences.getInstance(appContext).isUsingWifiA() ? "wifi_b.db" : "wifi_a.db";
		appContext.deleteDatabase(dbName);
	}

	/**
	 * Routes one network definition to the wildcard table when useWildcard is true, with wildcards
	 * supplying its SSID patterns, or to the exact table otherwise, where wildcards is ignored.
	 * Returns false only when the chosen insert hits a SQLiteException.
	 */
	public boolean insert(int priority, String ssid, String prefix, String suffix, String eap, String securityMode,
		String securityKey, String dir_id, String protocol, String nai, String macId, String outerTunnelCredType,
		String useCertificateFlag, String strServerCert, String gatewayReturnedUrlFlag, String useLocalContentURL,
		String inpr, String supportedPrefixList, String supportedSuffixList, String commonRateSelector,
		String iseelEnabled, boolean useWildcard, List<String> wildcards, String broadcast, String serverNamesList, String trustedCAList, String account)
	{
		return useWildcard ? insertWildcardNetwork(priority, ssid, prefix, suffix, eap, securityMode, securityKey, dir_id, 
					protocol, nai, macId, outerTunnelCredType, useCertificateFlag, strServerCert, gatewayReturnedUrlFlag, 
					useLocalContentURL, inpr, supportedPrefixList, supportedSuffixList, commonRateSelector, iseelEnabled, wildcards,
					broadcast, serverNamesList, trustedCAList, account) :
				insertNetwork(priority, ssid, prefix, suffix, eap, securityMode, securityKey, dir_id, 
					protocol, nai, macId, outerTunnelCredType, useCertificateFlag, strServerCert, gatewayReturnedUrlFlag, 
					useLocalContentURL, inpr, supportedPrefixList, supportedSuffixList, commonRateSelector, iseelEnabled, 
					broadcast, serverNamesList, trustedCAList, account);
	}

	/**
	 * Refreshes from the update configuration: directory_data is rewritten first, and the network
	 * rows are cleared and reparsed from the Profile_update folder only if that step returned
	 * true, since && skips the second call otherwise. No transaction is opened here, so a caller
	 * wanting all-or-nothing wraps this in beginTransaction and endTransaction.
	 */
	public boolean loadRecords()
	{
		return prepareDirectoryDb(ConfigManager.getUpdateInstance(appContext)) && loadNetworkRecords();
	}

	/**
	 * Re-loads the wifi network records from the directory files in the profile folder.
	 */
	private boolean loadWifiRecords(Context context) 
	{
		// Replaces the shared static context, which every later lookup here uses.
		appContext = context;
		
		ConfigManager configMgr;
		String curFileName = "";
		
		try
		{
			configMgr = ConfigManager.getInstance(appContext);

			if (!configMgr.isValid())
			{
				OmLogger.error(LOG_TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
			
			// The parser receives the shared singleton rather than this; the two are the same
			// object whenever getInstance has created it.
			DirectoryParser dirParser = new DirectoryParser(instance);
			List<NetworkDirectoryParser> directories = configMgr.getDirectoryXmlList();

			// Reads from the Profile folder, sets no certificate path and does not clear the
			// network tables first, unlike loadNetworkRecords; in the upgrade path it relies on
			// onUpgrade having just recreated those tables empty.
			for (NetworkDirectoryParser directory : directories) 
			{
				FileInputStream directoryXmlStream = null;
				curFileName = appContext.getDir("Profile", Context.MODE_PRIVATE) + "/" + directory.getFileName();

				try 
				{
					directoryXmlStream = new FileInputStream(curFileName);
					dirParser.setDirectoryID(directory.getId());
					dirParser.readXML(directoryXmlStream);
					
				} 
				
				catch (FileNotFoundException fe) 
				{
					OmLogger.error(LOG_TAG, "loadWifiRecords(context): ",
							String.format("XML file not found %s %s", curFileName, fe.getMessage()));
					// The first missing or unreadable file stops the loop with false; directories
					// parsed before it keep their rows.
					return false;
				}
				catch (Exception e) 
				{
					OmLogger.error(LOG_TAG, "loadWifiRecords(context): ",
							String.format("error reading directory XML %s %s", curFileName, e.getMessage()));
					return false;
				}
				finally {
					closeStream(directoryXmlStream);
				}
			}
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, "loadWifiRecords(context): ",
					String.format("error reading directory XML %s %s", curFileName, e.getMessage()));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Replaces directory_data with one row per directory from the given ConfigManager. Returns
	 * false only when the config is invalid or an exception escapes; an invalid config leaves the
	 * existing rows untouched, and insert failures are swallowed in insertDirectoryRecord, so true
	 * does not prove every row was written.
	 */
	private boolean prepareDirectoryDb(ConfigManager configMgr)
	{
		boolean result = false;
		
		try 
		{
			if (!configMgr.isValid())
			{
				OmLogger.error(LOG_TAG, "NO VALID PROFILE/CONFIG FOUND");
			}
			else
			{
				OmLogger.info(LOG_TAG,"Clearing old directory data");
				// Delete old records from the database.
				clearDirectoryData();
				// Insert new records.
				OmLogger.info(LOG_TAG,"Inserting new directory data");
				List<NetworkDirectoryParser> directories = configMgr.getDirectoryXmlList();
				for (NetworkDirectoryParser d : directories)
				{
					insertDirectoryRecord(d);
				}
				result = true;		
			}
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, "prepareDirectoryDB : ", e.getMessage());
		}

		return result;
	}

	/**
	 * Returns the priority of any one wifi_network row for directoryId, e.g. 20 if such a row has
	 * priority 20, or 1000 when the directory has no rows or the query fails. 1000 is stored in
	 * cachedPriority before querying, so even a failed lookup is cached until delete() or
	 * clearDirectoryData() resets it.
	 */
	private int priorityForDirectory(String directoryId)
	{
		if (cachedPriority != -1)
		{
			return cachedPriority;
		}
		else
		{
			cachedPriority = 1000;
		}
				
		Cursor cursor = null;
		
		try
		{
			String query = "select priority from wifi_network where dir_id = ? limit 1";
			cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{ directoryId });
			
			if (cursor.moveToFirst())
				cachedPriority = cursor.getInt(0);	

			return cachedPriority;
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
		finally
		{
			if (cursor != null)
				cursor.close();	
		}

		return cachedPriority;
	}

	// Clears the wifi network records and re-loads them from the directory files in the update profile folder.
	private boolean loadNetworkRecords() 
	{
		FileInputStream directoryXmlStream = null;
		String curFileName = "";
		
		try
		{
			ConfigManager configMgr = ConfigManager.getUpdateInstance(appContext);

			if (!configMgr.isValid())
			{
				OmLogger.error(LOG_TAG, "NO VALID PROFILE/CONFIG FOUND");
				return false;
			}
			
			OmLogger.info(LOG_TAG, "Deleting wifi network data");
			// Rows are cleared only after the config passes validation, so an invalid update
			// config leaves the current networks in place; once cleared, a failing file below
			// returns false with only the earlier directories reloaded.
			delete();
			
			OmLogger.info(LOG_TAG, "Parsing directories");
			DirectoryParser dirParser = new DirectoryParser(instance);
			List<NetworkDirectoryParser> directories = configMgr.getDirectoryXmlList();

			for (NetworkDirectoryParser directory : directories) 
			{				
				// Reset on each pass so that, if opening the next file fails, finally does not
				// close the previous file's stream a second time.
				directoryXmlStream = null;
				try 
				{
					// This reads the Profile_update folder, while loadWifiRecords reads Profile.
					curFileName = appContext.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + directory.getFileName();					
					directoryXmlStream = new FileInputStream(curFileName);

					dirParser.setDirectoryID(directory.getId());
					dirParser.setCertificatePath(appContext.getDir("Profile_update", Context.MODE_PRIVATE).toString() + "/Custom");
					dirParser.readXML(directoryXmlStream);

					OmLogger.info(LOG_TAG, "loadWifiRecords(): ",
							String.format("directory %s loaded", curFileName));					
				} 
				catch (IOException e)
				{
					OmLogger.error(LOG_TAG, "loadWifiRecords(): ",
							String.format("XML file not found %s %s", curFileName, e.getMessage()));
					return false;
				}
				catch (Exception e) 
				{
					OmLogger.error(LOG_TAG, "loadWifiRecords(): ",
							String.format("error processing directory XML %s %s", curFileName, e.getMessage()));
					return false;
				}	
				finally 
				{
					closeStream(directoryXmlStream);
				}			
			}
		}
		catch(Exception e)
		{
			OmLogger.error(LOG_TAG, "loadWifiRecords: ",
					String.format("error processing directory XML %s %s", curFileName, e.getMessage()));
			return false;			
		}

		return true;
	}
	
	/**
	 * Only logs; any exception from the path lookup is logged and never thrown to the caller.
	 */
	public void logDbFileState(Context context)
	{
		try 
		{
			boolean wifiDbExists = context.getDatabasePath("wifi_database.db").exists();
	
			OmLogger.info(LOG_TAG, "WiFi DB Existence: wifi_database.db = ", wifiDbExists);
		} 
		catch (Exception e) 
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Finds wildcard rows whose stored pattern fully matches ssid and returns a cursor over them,
	 * laid out as wildcardNetworkColumns and ordered by priority then id, or null when none match
	 * or on error; the caller owns and closes the cursor. Patterns come from the wildcardEntries
	 * cache, and when it is empty the id and pattern columns are loaded to fill it and matched in
	 * the same pass.
	 */
	private Cursor queryWildcardCursor(String ssid)
	{
		Cursor cursor = null;
		
		try 
		{
			ArrayList<Integer> wildcardNetworkIds = new ArrayList<Integer>();
			
			// A non-empty cache is used as it stands and is refreshed only after delete() clears
			// it; if the table holds no usable patterns the cache stays empty and every call
			// queries again.
			if (wildcardEntries.size() > 0)
			{
				Iterator<WildcardEntry> it = wildcardEntries.iterator();
	    		while (it.hasNext()) 
				{
	    			WildcardEntry entry = it.next();
	    			
	    			//Check Regex match for the SSID enumerated from Wifi Scan and the regex pattern from each entry in the Wifi DB.
	    			if (entry.matches(ssid))
	    			{
	    				wildcardNetworkIds.add(entry.getID());
	    			}
				}
			}
			else
			{
				//If the wildcardEntries arraylist is empty, we do a query of the 'id' and 'wildcard pattern' columns from 
				//the wifi DB. Since we are matching against the pattern only, we dont want to load all columns - So we choose 
				//only 'id' and 'wildcardpattern' columns.
				try
				{
					String[] columns = { "id", "wildcardpattern" };

					// Loaded in priority order, so the cache and the id list follow priority; the
					// final query sorts by priority and id anyway.
					cursor = dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", columns, null, null, null, null,
								"priority", null);
					if (cursor != null)
					{
						while (cursor.moveToNext())
						{
							int id = cursor.getInt(0);
							String wildCardPattern = cursor.getString(1);
							// Rows with a null or empty pattern are never cached or matched.
							if (!StringUtil2.isNullOrEmpty(wildCardPattern))
							{
								WildcardEntry entry = new WildcardEntry(id, wildCardPattern);
								wildcardEntries.add(entry);
								if (entry.matches(ssid))
								{
									wildcardNetworkIds.add(id);
								}
							}
						}
					}
					// Closed and nulled so that, when no id matches or the later query throws,
					// null is returned rather than this closed cursor.
					if (cursor != null)
						cursor.close();
					cursor = null;
				}
				catch (SQLException e)
				{
					OmLogger.error(LOG_TAG, e.getMessage());
				}
			}

			if (wildcardNetworkIds.size() > 0)
			{
				// For example, ids [4, 9] give "id in ( 4, 9)", so the full columns are fetched
				// only for the matching rows.
				String nameSelection = buildIdClause(wildcardNetworkIds);
				
				cursor = dbHelper.getReadableDatabase().query(true, "wifi_network_wildcard", wildcardNetworkColumns, 
						nameSelection, null, null, null, "priority,id", null);
			}
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
		
		return cursor;
	}

	/**
	 * Builds the candidate list for a scanned SSID and its security value: an FHIS2 record first
	 * when the SSID is in the FHIS2 store, then wildcard matches, then exact-SSID rows, with
	 * duplicates dropped through one rejectSet shared by both readNetworks calls. The list is then
	 * sorted by ascending priority; Collections.sort is stable, so equal priorities keep that
	 * source order. Returns null when ConfigManager has no directories, otherwise a list that may
	 * be empty.
	 */
	public WifiNetworkList select(String ssid, String security)
	{
		WifiNetworkList scanResultList = null;
		
		if (ConfigManager.getInstance(appContext).getDirectoryList().size() == 0)
		{
			OmLogger.info(LOG_TAG, "Directory list is empty!!");
			scanResultList = null;
		}
		else
		{
			HashSet<String> rejectSet = new HashSet<String>();
			scanResultList = new WifiNetworkList();
			
			try 
			{
				// The SSID is quoted by sqlEscapeString, so quotes inside it cannot break the
				// clause.
				String whereClause = String.format("ssid= %s", DatabaseUtils.sqlEscapeString(ssid));				
				OmLogger.debug(LOG_TAG,"Fetching Record for :" + ssid);
				
				boolean isSsidInFHIS2DB = Fhis2DbHelper.getInstance(appContext).isSsidPresentInFHIS2Db(ssid);
				
				DirectoryInfo FHIS2Directory = ConfigManager.getInstance(appContext).getFHISDirectory();
				
				// Both conditions are needed: an SSID found in the FHIS2 store adds nothing unless
				// an FHIS2 directory exists to supply the directory id.
				if (FHIS2Directory != null && isSsidInFHIS2DB)
				{
					OmLogger.info(LOG_TAG, String.format("%s is present in FHIS2 DB",ssid));
					String directoryId = FHIS2Directory.getDirectoryId();
					// This record bypasses the security-bit filter and the rejectSet key used in
					// readNetworks, so it is added even if a directory row with the same settings
					// follows.
					WifiNetworkRecord wifiNetworkRecord = new WifiNetworkRecord(ssid, "", "", 
							NetworkUtil.getAuthMethodStr(AuthMethod.FHIS2), "", security, "", WifiNetworkRecord.NetworkSource.DIRECTORY, priorityForDirectory(directoryId), directoryId, "0", NetworkUtil.getAuthMethodStr(AuthMethod.FHIS2));
					
					wifiNetworkRecord.setPasswordMode(UserPreferences.getInstance(appContext));
					scanResultList.add(wifiNetworkRecord);
				}
				// Wildcard rows are read before exact ones, so on a duplicate key the wildcard
				// record is kept and the exact one is dropped.
				Cursor cursor = queryWildcardCursor(ssid);
				
				if (cursor != null)
				{
					readNetworks(cursor, scanResultList, ssid, security, rejectSet);
					cursor.close();
				}
				
				// The exact table is read with the same column list; both tables have these
				// columns, so the readNetworks indexes work for either.
				cursor = dbHelper.getReadableDatabase().query(true, "wifi_network", wildcardNetworkColumns, whereClause, null, null, null,
						"priority", null);
				
				if (cursor != null)
				{
					readNetworks(cursor, scanResultList, ssid, security, rejectSet);
					cursor.close();
				}
				

				if (scanResultList.size() == 0)	{
					OmLogger.info(LOG_TAG, "Selection: " + whereClause + " returned no records.");
				}
				else
				{
					Collections.sort(scanResultList, new Comparator<WifiNetworkRecord>()
					{
						@Override
                        public int compare(WifiNetworkRecord a, WifiNetworkRecord b)
						{
							// Subtraction puts lower priority numbers first, e.g. 5 before 20.
							return a.getPriority() - b.getPriority();
						}
					});			

					OmLogger.info(LOG_TAG, "Selection: " + whereClause + " returned "	+ scanResultList.size() + " records");
				}
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
		}
		
		return scanResultList;
	}

	/**
	 * Marks the open transaction for commit at endTransaction; calling it with no transaction open
	 * throws IllegalStateException, which is only logged.
	 */
	public void setTransactionSuccessful()
	{
		OmLogger.info(LOG_TAG, "Transaction successful!");
		
		try 
		{
			SQLiteDatabase dbConnection =  dbHelper.getWritableDatabase();
			dbConnection.setTransactionSuccessful();
		}
		catch (IllegalStateException ise)
		{
			OmLogger.error(LOG_TAG, ise.getMessage());
		}
	}

	/**
	 * Opens wifi_database.db and defines its schema; being static nested, its only link back to
	 * the outer class is the static upgradeState it sets.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		/**
		 * Creates the three tables, each in its own try so a failure on one still lets the others
		 * be created. wifi_network_wildcard has the same columns as wifi_network plus
		 * wildcardpattern, which is what lets select read both tables with one column list.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			OmLogger.info(LOG_TAG, "onCreate");
			
			try 
			{
				// use_gateway_returned_url and post_connect_url have no declared type, so SQLite
				// keeps whatever is bound, which is always text here.
				String tableQuery = "create table wifi_network " +
					"(id integer primary key autoincrement, " + 
					" priority integer" +
					", ssid text" + 
					", prefix text" + 
					", suffix text" +
					", auth_method text" +
					", security_mode text" + 
					", security_key text" + 
					", dir_id text" +
					", protocol text"+ 
					", outer_identity text"+ 
					", inner_identity text"+ 
					", ca_certificate text"+ 
					", validate_server_cert text"+
					", use_gateway_returned_url"+ 
					", post_connect_url"+ 
					", inpr text" +
					", supportedprefixlist text" +  
					", supportedsuffixlist text" +
					", commonrateselector text" +
					", iseelenabled text" +
					", broadcast	text" + 
					", servernamelist text" +
					", trustedcalist  text" +
					", outer_tunnel_credtype text" +
					", account text" +
					")";
		
				db.execSQL(tableQuery);
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			
			try 
			{
				String tableQuery = "create table wifi_network_wildcard" +
					"(id integer primary key autoincrement, " + 
					" priority integer" +
					", ssid text" + 
					", prefix text" + 
					", suffix text" +
					", auth_method text" +
					", security_mode text" + 
					", security_key text" + 
					", dir_id text" +
					", protocol text"+ 
					", outer_identity text"+ 
					", inner_identity text"+ 
					", ca_certificate text"+ 
					", validate_server_cert text"+
					", use_gateway_returned_url"+ 
					", post_connect_url"+ 
					", inpr text" +
					", supportedprefixlist text" +  
					", supportedsuffixlist text" +
					", commonrateselector text" +
					", iseelenabled text" +
					", broadcast	text" + 
					", servernamelist text" +
					", trustedcalist  text" +
					", outer_tunnel_credtype text" +
					", account text" +
					" , wildcardpattern text " +
					")";
		
				db.execSQL(tableQuery);
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}

			try
			{
				String tableQuery = "create table directory_data" +
					"(id integer primary key autoincrement, " + 
					" dir_id text" +
					", filename text" + 
					", version text"+ 
					", version_delimiter text" +
					", geo_region text" +
					") ";
				
				db.execSQL(tableQuery);
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
		}

		/**
		 * Discards all data on an upgrade: each drop is tried separately and errors such as a
		 * missing table are only logged, then onCreate rebuilds the empty schema. Nothing is
		 * migrated; rows come back only through the reload in upgradeIfNeeded. A lower target
		 * version does not come here, since SQLiteOpenHelper's default onDowngrade throws instead.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			OmLogger.info(LOG_TAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
			
			try 
			{
				db.execSQL("drop table wifi_network");
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			
			try 
			{
				db.execSQL("drop table wifi_network_wildcard");
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			
			try 
			{
				db.execSQL("drop table directory_data");
			}
			catch (SQLiteException e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}			
			
			onCreate(db);
			//Set the upgrade state to UPGRADE REQD to enable the upgrade check in upgradeIfNeeded.
			upgradeState = UpgradeState.UPGRADE_REQD;
		}
	}
	
	/**
	 * One cached wildcard row, holding its id and the regex from wildcardpattern, compiled once at
	 * construction so each lookup only runs the matcher.
	 */
	private class WildcardEntry
	{
		int id;
		String regex;
		Pattern pattern;

		WildcardEntry(int id, String regex)
		{
			this.id 	= id;
			this.regex 	= regex;
			this.pattern = null;
			compilePattern();
		}

	/**
	 * A pattern that fails to compile leaves pattern null and is logged; such an entry stays
	 * cached but never matches.
	 */
	private void compilePattern()
	{
		try
		{
			pattern = Pattern.compile(regex);
		}
		catch (Exception e)
		{
			OmLogger.error(LOG_TAG, e.getMessage());
		}
	}

		public int getID()
		{
			return id;
		}

		/**
		 * Requires the whole SSID to match, as Matcher.matches does: "(Cafe.*)|(Hotel)" matches
		 * "Cafe 12" and "Hotel" but not "My Hotel". A null ssid makes matcher throw, which is
		 * caught and gives false.
		 */
		public boolean matches(String ssid)
		{
			try
			{
				if (pattern != null)
				{
					Matcher m = pattern.matcher(ssid);
				
					if (m.matches())
					{
						OmLogger.info(LOG_TAG, String.format("found wildcard match for regEx  %s : %s", regex, ssid));
						return true;
					}
				}
					
				return false;
			}
			catch (Exception e)
			{
				OmLogger.error(LOG_TAG, e.getMessage());
			}
			
			return false;
		}
	}
}
