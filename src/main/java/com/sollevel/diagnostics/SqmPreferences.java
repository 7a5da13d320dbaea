/*
 * Keeps at most one pending SQM stop record as a string under "stop_record" in the private
 * preferences "sqm_prefs", so it survives a crash. Saving overwrites the stored record, clearing
 * removes it, and reading returns null when none is stored.
 */
package com.sollevel.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

class SqmPreferences {
	static String getStopRecord(Context context) { 
		String rtRecord = null;
		SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			rtRecord = prefs.getString("stop_record", null);
		}
		return rtRecord;
	}
	
    static void saveStopRecord(String record, Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("stop_record", record);
			// commit writes synchronously, so the record is on disk before the caller continues.
			editor.commit();
		}
    }
    
    static void clearStopRecord(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("sqm_prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("stop_record");
			editor.commit();
    	}
    }
}
