/*
 * Persists formatted SQM records as files in the app-private "SQM" directory through one shared
 * instance. writeSQMRecord passes a record through SqmFilterManager, which can veto or change it,
 * asks the record for its text, and then writeToDisk stores that text at the record's own path. It
 * also appends a copy to the record's log file name plus ".txt". readFromDisk and hasRecord use
 * the same per-record path, so they see what writeToDisk last produced.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.sqmfilter.SqmFilterManager;
import com.sollevel.util.OmLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SqmDataCollector
{
	private static SqmDataCollector sInstance = null;
	private Context context;

	private SqmDataCollector(Context context)
	{
		this.context = context;
		File dir = context.getDir("SQM", Context.MODE_PRIVATE);
		try {
			if (dir.exists() == false) {
				if (dir.mkdirs() == false) {
					OmLogger.error("OM.SQMDataCollector",
							"unable to create SQM directory");
				}
			}
		} catch (Exception e) {
			OmLogger.error("OM.SQMDataCollector",String.format("unable to create SQM direcotry %s",e.getMessage()));
		}
	}

	/**
	 * Writes data to fileName, replacing or appending per the append flag, then appends it to
	 * appendFileName + ".txt". Any exception gives ERR_FAIL: a failed main write skips the copy,
	 * while a failed copy leaves the main write in place.
	 */
	private ResultCode writeToDisk(String fileName, boolean append,
			String appendFileName, String data)
	{
		ResultCode result = ResultCode.ERR_SUCCESS;
		BufferedWriter out;
		try
		{
			out = new BufferedWriter(new FileWriter(fileName, append));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			appendToFile(data, appendFileName + ".txt");
		} catch (Exception e) {
			OmLogger.error("OM.SQMDataCollector",String.format("SQM Data Collector: Exception in WriteToDisk %s",e.getMessage()));
			result = ResultCode.ERR_FAIL;
		}
		return result;
	}

	private void appendToFile(String inputData, String fileName) throws IOException {
		// The size is checked before writing, so the file can pass the limit by one record. For
		// example, 49,990 bytes plus a 200-byte record gives 50,190, and the next call deletes it
		// and restarts with that call's record.
		File file = new File(fileName);
		//If SQM plain text file is larger than 50 KB, than we delete the file and start adding new records
		if (file.length() > 50000) {
			file.delete();
		}
		BufferedWriter out = new BufferedWriter(new FileWriter(fileName,true));
		try {
			out.write(inputData);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Only the first caller's context is kept, and later ones are ignored.
	 */
	public synchronized static SqmDataCollector getInstance(Context ctx)
	{
		if (sInstance == null)
			sInstance = new SqmDataCollector(ctx);
		return sInstance;
	}

	/**
	 * An empty string comes back both for an empty file and for any read error.
	 */
	String readFromDisk(SqmRecord rec)
	{
		String result = "";
		FileReader reader ;
		try
		{
			int readchar;
			StringBuffer strBuf = new StringBuffer(1024);
			char[] buffer = new char[1024];
			reader = new FileReader(rec.getFileName(context));
			while ((readchar = reader.read(buffer)) > 0)
				strBuf.append(buffer,0,readchar);
			reader.close();
			result = strBuf.toString();
		}
		catch (Exception e)
		{
			OmLogger.error("OM.SQMDataCollector",String.format("SQM Data Collector: Exception in ReadFromDisk %s",e.getMessage()));
		}
		return result;
	}
	
	boolean hasRecord(SqmRecord rec)
	{
		File f = new File(rec.getFileName(context));
		return f.exists();
	}

	/**
	 * A null record gives ERR_FAIL_INVALID_INPUT_PARAMS. A filtered-out record is only logged and
	 * still returns ERR_SUCCESS. A null formatted text or any exception gives ERR_FAIL.
	 */
	public ResultCode writeSQMRecord(SqmRecord rec)
	{
		ResultCode result = ResultCode.ERR_SUCCESS;
		String formattedRecord;

        if( rec == null)
            return ResultCode.ERR_FAIL_INVALID_INPUT_PARAMS;

		try
		{
			if (SqmFilterManager.getInstance(context).isRecordingDisabled(rec))
			{
                OmLogger.info("OM.SQMDataCollector",
                              new Object[] { "SQMFilters has turned off recording of " + rec.getRecType() + " : " + rec.getSubRecType()});
            } else {
                // first apply any filters to input recording
                SqmFilterManager.getInstance(context).applyFilter(rec);
                // Formatting after applyFilter makes the text reflect the filter's changes.
                formattedRecord = rec.getFormattedRecord(context);
                if (formattedRecord == null) {
						result = ResultCode.ERR_FAIL;
                } else {
                    result = writeToDisk(rec.getFileName(context), rec.appendFile(), rec.getSQMLogFileName(context), formattedRecord);
                    if (! context.getResources().getBoolean(AppResources.bool.production_build)) {
                        OmLogger.info("OM.SQMDataCollector",new Object[] { "formattedRecord: " + formattedRecord});
                    }
                }
            }
			
		} catch (Exception e) {
          result = ResultCode.ERR_FAIL;
		}
		return result;
	}
	
	/**
	 * Skips the null check, the filters and getFormattedRecord, and writes the given string
	 * unchanged to the record's usual paths.
	 */
	public ResultCode writeSQMRecord(SqmRecord rec, final String xmlString)
	{		
		return writeToDisk(rec.getFileName(context), rec.appendFile(), rec.getSQMLogFileName(context), xmlString);
	}
	

}
