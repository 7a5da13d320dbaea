/*
 * Connects records to the configured SQM filters. Each call reloads the filter record list from
 * ConfigManager and uses only the first filter record whose type matches the record's type,
 * ignoring case. applyFilter lets that filter record rewrite elements and only logs any exception,
 * while isRecordingDisabled asks it whether the record should be dropped and lets exceptions
 * propagate.
 */
package com.sollevel.sqmfilter;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class SqmFilterManager
{
    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * instance visible to other threads, and the context from the first call is the one kept.
     */
    private static volatile SqmFilterManager instance = null;
    private Context appContext;

    public SqmFilterManager(Context context)
    {
        appContext = context;
    }

    /**
     * Returns null when ConfigManager has no filter configuration, which both callers treat as no
     * filters.
     */
    private ArrayList<SqmFilterRecord> loadFilterRecords()
    {
        ArrayList<SqmFilterRecord> sqmFilterConfigRecords = null;
        if (ConfigManager.getInstance(appContext).getSQMFilterConfig() != null)
        {
            sqmFilterConfigRecords = ConfigManager.getInstance(appContext).getSQMFilterConfig().getFilterRecords();
        }
        return sqmFilterConfigRecords;
    }

    public static SqmFilterManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (SqmFilterManager.class)
            {
                if (instance == null)
                {
                    instance = new SqmFilterManager(context);
                }
            }
        }
        return instance;
    }

    public void applyFilter(SqmRecord sqmRecord)
    {
        ArrayList<SqmFilterRecord> sqmFilterRecords;
        String recordType;
        try
        {
            recordType = sqmRecord.getRecType();
            sqmFilterRecords = loadFilterRecords();
            if (sqmFilterRecords != null)
            {
                for (SqmFilterRecord record : sqmFilterRecords)
                {

                    if (record.getType().equalsIgnoreCase(recordType))
                    {
                        OmLogger.i("SQMFilters", "record found applying SQMFilters on " + record.getType());
                        record.applyFilter(sqmRecord);
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            OmLogger.e("SQMFilters", "Exception in applying sqmFilter:", e.getMessage());
        }
    }

    public boolean isRecordingDisabled(SqmRecord sqmRecord)
    {
        ArrayList<SqmFilterRecord> sqmFilterRecords;
        boolean retStatus = false;
        String recordType;

        recordType = sqmRecord.getRecType();
        sqmFilterRecords = loadFilterRecords();
        if (sqmFilterRecords != null)
        {
            for (SqmFilterRecord record : sqmFilterRecords)
            {
                if (record.getType().equalsIgnoreCase(recordType))
                {
                    
                    // The first matching filter record decides; without a match the result stays
                    // false, so recording continues.
                    return record.isRecordingDisabled(sqmRecord);
                    
                }
            }
        }

        
        return retStatus;
    }
}
