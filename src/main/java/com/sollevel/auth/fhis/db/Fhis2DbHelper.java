/*
 * Reads configuration blobs and a version row from the SQLite file "fhis21.sqlite" through a
 * single shared instance. getFHISConfig looks rows up in fhis_v2_config by blob id first and by
 * SSID as a fallback, turning each UTF-8 blob into an FHISConfig. Every read holds the static lock
 * while it uses the database. The constructor subscribes a listener to provisioning events. After
 * the first successful provisioning that is not a start-up run, the listener checks for the config
 * table, schedules a profile update five seconds later if the table is absent, and then
 * unsubscribes.
 */
package com.sollevel.auth.fhis.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.StringUtil2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fhis2DbHelper {
	/**
	 * Opens "fhis21.sqlite" lazily on the first getReadableDatabase call; close() closes it.
	 */
	private Fhis2OpenHelper dbHelper;
	/**
	 * Set once by getInstance and never cleared, so the first Context passed in is the one kept.
	 */
	private static Fhis2DbHelper instance;
	private final Context appContext;
	
	/**
	 * Serializes every database read in this class. It is a separate object from
	 * FhisDbHelper.lock, so the two helpers do not block each other.
	 */
	public static final Object lock = new Object();
	private final ProvisionListener provisionListener = new ProvisionListener();
	
	private Fhis2DbHelper(Context ctx) {
		// Kept so the delayed update can reach ProvisionManager long after construction.
		appContext = ctx;
		dbHelper = new Fhis2OpenHelper(ctx);
		// Subscribing here keeps the listener active from the singleton's creation until its first
		// qualifying provisioning event.
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
	}
	
	//function to convert a list of longs to a SQL in clause
	private  String buildIdInClause(List<Long> ids) {
		// Turns a list of ids into an SQL IN list, for example [3, 17, 42] into "(3, 17, 42)". An
		// empty list gives "()", and getFHISConfig never passes one.
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		
		//concatenate the values with commas in between
		Iterator<Long> iter = ids.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next().toString());
			// The separator is appended only when another element follows, so there is no trailing
			// comma.
			if (iter.hasNext()){
				sb.append(", ");
			}
		}
		
		sb.append(")");	
		return sb.toString();
	}
	
	private void scheduleDelayedProfileUpdate() {
		// Each call starts its own thread, which runs a single message and then ends.
		final HandlerThread  handlerThread = new HandlerThread("DelayedProfileUpdate");
		handlerThread.start();

		Handler handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					// quit() sits in finally so the thread ends even when doUpdate throws.
					ProvisionManager.getInstance(appContext).doUpdate();
				} finally {
					handlerThread.quit();
				}
				return true;
			}
		});
		
		// The delay is 5 * 1000 = 5000 ms. The callback ignores the message code 0.
		handler.sendEmptyMessageDelayed(0, 5 * 1000);
	}
	
	private void loadBlobsBySsid(String ssid, ArrayList<FHISConfig> configs, SQLiteDatabase db) {
		// Adds SSID matches to configs and skips any blob_id already present. Because rows added
		// in this loop also land in configs, a blob_id repeated within the SSID results is added
		// only once.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("fhis_v2_config");
        Cursor domainsCursor =  qb.query(db, new String[] {"blob_val", "blob_id"}, 
    	        "ssid like ?", 
            	new String[] {StringUtil2.asciiToHex(ssid)}, 
            	null, null, null);
        
        if (domainsCursor != null) {
            while (domainsCursor.moveToNext()) {
            	String json_obj = null;
				long id;
            	
            	try {
					// If the charset is rejected, json_obj stays null and parseJson receives null.
					json_obj = new String(domainsCursor.getBlob(domainsCursor.getColumnIndex("blob_val")), "UTF-8");
				} catch (UnsupportedEncodingException e) {
                    ConnectionLog.e("SMC.FHIS2DBHelper", e.getMessage());
				} 
            	              
            	id = domainsCursor.getLong(domainsCursor.getColumnIndex("blob_id"));
            	
				boolean primaryContained = false;

				//Skip blobs that were already found through their id
				for(FHISConfig con : configs) {
					if (con.configId == id) {
						primaryContained = true;
						break;
					}
				}            	              
            	              
            	if (!primaryContained) {
            		configs.add(FHISConfig.parseJson(id, json_obj, FHISConfig.IdentifierType.SSID));
            		ConnectionLog.i("SMC.FHIS2DBHelper", "Found blob through SSID");
            	}
            }
            
            domainsCursor.close();
        }
	}
	
	private void loadBlobsById(List<Long> ids, ArrayList<FHISConfig> configs, SQLiteDatabase db) {
		// Adds every row whose blob_id is in ids and makes no duplicate check against configs.
		// getFHISConfig only calls it while configs is still empty.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("fhis_v2_config");
        
        
        String idString = buildIdInClause(ids);
        // With ids [5, 9] the query becomes "select distinct blob_val, blob_id from fhis_v2_config
        // where blob_id in (5, 9)". DISTINCT drops rows that repeat both the blob and its id.
        Cursor domainsCursor = db.rawQuery("select distinct " + "blob_val" + ", " + "blob_id" + " from " 
        		+ "fhis_v2_config" + " where " + "blob_id" 
        		+ " in " + idString, null);
        
        if (domainsCursor != null) {
            while (domainsCursor.moveToNext()) {
            	String json_obj = null;
            	long id;
            	            	            	            	
            	try {
            		json_obj = new String(domainsCursor.getBlob(domainsCursor.getColumnIndex("blob_val")), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ConnectionLog.e("SMC.FHIS2DBHelper", e.getMessage());
                } 
            	            	
            	id = domainsCursor.getLong(domainsCursor.getColumnIndex("blob_id"));
            	
            	configs.add(FHISConfig.parseJson(id, json_obj, FHISConfig.IdentifierType.ID));
				ConnectionLog.i("SMC.FHIS2DBHelper", "Found blob through ID");
            }
            
            domainsCursor.close();
        }	
	}
	
	private boolean tableExists(SQLiteDatabase db) {
		// Checks sqlite_master for the config table, because the open helper never creates it.
		String query="select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "fhis_v2_config" + "'";
		Cursor cur = db.rawQuery(query, null);
		
		// Returns false when the cursor is null or holds no row.
		if (cur != null){
			if (cur.getCount() > 0) {
				cur.close();
				return true;
			}
			cur.close();
		} 
		return false;
	}
	
	/**
	 * Synchronized on the class so that concurrent first calls create only one instance.
	 */
	public static synchronized Fhis2DbHelper getInstance(Context ctx) {
	    if (instance == null) {
	        instance =  new Fhis2DbHelper(ctx);
	    }
        return instance;
	}
	
	public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
	}
	
	/**
	 * Returns a list that is never null. With non-empty ids it looks up by id, then by SSID when
	 * that finds nothing and searchBySsid is true. With null or empty ids it looks up by SSID only
	 * when searchBySsid is true, and otherwise returns an empty list. Example: ids [5] with no row
	 * 5 and searchBySsid true gives the SSID results.
	 */
	public ArrayList<FHISConfig> getFHISConfig(String ssid, List<Long> ids,  boolean searchBySsid) {
		ArrayList<FHISConfig> configs = new ArrayList<FHISConfig>();
		
        synchronized(lock) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                if (tableExists(db)) {                       
                    if (ids != null && ids.size() > 0) {
                    	
                    	loadBlobsById(ids, configs, db);
                    	
                    	// The fallback runs only when the id lookup found nothing, so id matches
                    	// and SSID matches are never mixed in one result.
                    	if (configs.size() < 1 && searchBySsid) {
	                    	loadBlobsBySsid(ssid, configs, db);
                    	}
	                    
                    } else if (searchBySsid){                    	
                    	loadBlobsBySsid(ssid, configs, db);
                    }
                
                } else {
                    ConnectionLog.e("SMC.FHIS2DBHelper", "FHIS2 table not present");
                }
            } catch (Exception e) {
                ConnectionLog.e("SMC.FHIS2DBHelper", e.getMessage());
            }	
        }
        
        return configs;
	}
	
	/**
	 * Builds the version string from the first row of fhis_version. With id 3, delimiter ".V" and
	 * version 12 it returns "&fhisv2.1=3.V12". If the table is missing or empty it falls back to
	 * "&fhisv2.1=0.V0". A null delimiter column is appended as "null".
	 */
	public String getVersion() {
        Cursor cursor = null;
        int verNumber = 0;
        int id = 0;
        String delimeter = ".V";
        
        String sql = "select * from "+"fhis_version" ;
        synchronized(lock) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(cursor.getColumnIndex("id"));
                        delimeter = cursor.getString(cursor.getColumnIndex("delimiter"));
                        verNumber = cursor.getInt(cursor.getColumnIndex("version"));
                    }
                    cursor.close();
                }
            }catch (Exception e) {
                ConnectionLog.e("SMC.FHIS2DBHelper", e.getMessage());
            }
        }
 
        return new StringBuilder().append("&fhisv2.1=").append(id).append(delimeter).append(verNumber).toString();
 	}
	
	/**
	 * Returns true when at least one config row matches the converted SSID. A missing table or any
	 * exception yields false. Returning inside the synchronized block still releases the lock.
	 */
	public boolean isSsidPresentInFHIS2Db(String ssid) {
        boolean result = false;
        synchronized(lock) {
            try {
            	ssid = StringUtil2.asciiToHex(ssid);
                
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                if (!tableExists(db)) {
                    return false;
                } 
                
                
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("fhis_v2_config");
                // count(*) always returns one row, so moveToFirst fails only on an unusual cursor,
                // and ssidCount then stays 0.
                Cursor cursor = qb.query(db, new String[] { "count(*)"}, 
                    "ssid like ?", new String[]{ssid}, null, null, null);
                
                if (cursor != null) {
                    int ssidCount = 0;         
                    if (cursor.moveToFirst()) {
                        ssidCount = cursor.getInt(0);
                    }
                    
                    result =  (ssidCount > 0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                
            } catch (Exception e) {
                return false;
            }
            
            return result;
        } 

    }
	
	/**
	 * Database version 1. onCreate and onUpgrade only log, so this helper neither creates nor
	 * migrates any table.
	 */
	private static class Fhis2OpenHelper extends SQLiteOpenHelper {

		Fhis2OpenHelper(Context ctx) {
	        super(ctx, "fhis21.sqlite", null, 1);
        }
		
	    @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
	    	ConnectionLog.d("SMC.FHIS2DBHelper", "onCreate");
        }

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer,
				int newVer) {
	    	ConnectionLog.i("SMC.FHIS2DBHelper", "onUpgrade");
		}
	}
	
	/**
	 * Acts only on a completed, successful provisioning that is not a start-up run. If anything
	 * before the unsubscribe throws, the listener stays subscribed and checks again on the next
	 * qualifying event.
	 */
	private class ProvisionListener extends EventSubscriber<OMProvisionEvent> {
		@Override
		public void onEvent(final OMProvisionEvent event) {
			if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED
					&& event.getResult() == ProvisionManager.ProvisionResult.SUCCESS && !event.isStartUp()) { 
				try {		
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					
		        	if(!tableExists(db)) {
		            	ConnectionLog.i("SMC.FHIS2DBHelper", "FHIS2 Table not present after activation! Triggering delayed update");
		            	scheduleDelayedProfileUpdate();
		            } else {
		            	ConnectionLog.i("SMC.FHIS2DBHelper", "FHIS2 table present");
		            }
		        	
		        	// Unsubscribing after the first check means the table check and delayed update
		        	// happen at most once per successful pass.
		        	EventCenter.getInstance().unsubscribe(provisionListener);
	        	} catch (Exception e) {
                    ConnectionLog.e("SMC.FHIS2DBHelper", e.getMessage());
	        	}
			}
		}
	}
}
