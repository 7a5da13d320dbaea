package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.sqm.SqmDataCollector;
import com.sollevel.sqm.ResultCode;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * Builds DemeterRecords with profile and client attributes and hands them to SqmDataCollector to
 * write.
 */
class DemeterRecorder
{
    private static String TAG = "OM.DemeterRecorder";
    private Context context;

    /**
     * The test mode flag is static on DemeterRecord, so the most recently constructed recorder
     * sets it for every record.
     */
    DemeterRecorder(boolean bTestMode, Context context)
    {
        DemeterRecord.setTestMode(bTestMode);
        this.context = context;
    }

    /**
     * Write a record in rapid succession maybe out of sync, so synchronize it
     * 
     * @param context
     * @param recType
     * @param payload
     */
    public void createRecordFile(Context context, String recType, String payload)
    {
        // Locking on this serializes writes only within one recorder instance. Both overloads
        // share the same lock.
        synchronized (this)
        {
            OmLogger.debug(TAG, new Object[]
            { "createRecordFile for", recType, "type" });
            DemeterRecord demeterRecord = new DemeterRecord(payload);

            ConfigManager config = ConfigManager.getInstance(context);
            String profileId = config.getProfileID();
            String profileVersion = config.getProfileVersion();

            StringBuilder profileIdVersion = null;

            // For example, profile " 1234 " with version "7" gives "1234.V7", and a null or empty
            // version gives "1234.V0". With no profile ID the value is empty, so extAttr1 is
            // omitted from the XML.
            if (!StringUtil2.isNullOrEmpty(profileId))
            {
                profileIdVersion = new StringBuilder(profileId.trim()).append(".V");

                if (StringUtil2.isNullOrEmpty(profileVersion))
                {
                    profileIdVersion.append("0");
                }
                else
                {
                    profileIdVersion.append(profileVersion.trim());
                }
            }
            else
            {
                profileIdVersion = new StringBuilder("");
            }

            // Client ID
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(this.context);
            String clientId = appPrefs.getClientID();

            // recType must be set before the write, because the record's file names are built from
            // it.
            demeterRecord.setRecType(recType);

            // Add profile ID and version into extAttr1 field
            demeterRecord.setAttribute("extAttr1", profileIdVersion.toString());

            // Add the clientID into extAttr2 field
            demeterRecord.setAttribute("extAttr2", clientId);

            // Now write the SQM record
            ResultCode retWriteDemeterRecord = SqmDataCollector.getInstance(context)
                    .writeSQMRecord(demeterRecord);
            OmLogger.debug(TAG, new Object[]
            { "WriteSQMRecord returned:" + retWriteDemeterRecord });
        }
    }

    /**
     * Write a record in rapid succession maybe out of sync, so synchronize it
     * 
     * @param context
     * @param recType
     * @param payload
     * @param offsetTime
     * @param timesource
     */
    public void createRecordFile(Context context, String recType, String payload,
            String offsetTime, String timesource)
    {
        synchronized (this)
        {
            OmLogger.debug(TAG, new Object[]
            { "createRecordFile for", recType, "type" });
            DemeterRecord demeterRecord = new DemeterRecord(payload);

            ConfigManager config = ConfigManager.getInstance(context);
            String profileId = config.getProfileID();
            String profileVersion = config.getProfileVersion();

            StringBuilder profileIdVersion = null;

            if (!StringUtil2.isNullOrEmpty(profileId))
            {
                profileIdVersion = new StringBuilder(profileId.trim()).append(".V");

                if (StringUtil2.isNullOrEmpty(profileVersion))
                {
                    profileIdVersion.append("0");
                }
                else
                {
                    profileIdVersion.append(profileVersion.trim());
                }
            }
            else
            {
                profileIdVersion = new StringBuilder("");
            }

            // Active state: suspended or not
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

            // Client ID
            String clientId = ApplicationPrefs.getInstance(this.context).getClientID();

            demeterRecord.setRecType(recType);

            // Add profile ID and version into extAttr1 field
            demeterRecord.setAttribute("extAttr1", profileIdVersion.toString());

            // Add the clientID into extAttr2 field
            demeterRecord.setAttribute("extAttr2", clientId);

            // Add offsetTime into extAttr3 field
            demeterRecord.setAttribute("extAttr3", offsetTime);

            // Add "suspended" into extAttr4 field
            if (appPrefs.getAppActivatedState() == 3)
            {
                demeterRecord.setAttribute("extAttr4", "suspended");
            }

            // Add timesource into extAttr5 field
            demeterRecord.setAttribute("extAttr5", timesource);

            // Now write the SQM record
            ResultCode retWriteDemeterRecord = SqmDataCollector.getInstance(context)
                    .writeSQMRecord(demeterRecord);
            OmLogger.debug(TAG, new Object[]
            { "WriteSQMRecord returned:" + retWriteDemeterRecord });
        }
    }
}
