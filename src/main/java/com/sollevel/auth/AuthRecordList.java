package com.sollevel.auth;

import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered list of AuthRecords tried during authentication.
 * 
 * @see AuthRecord
 */

public class AuthRecordList
{
    private boolean exclusive;
    /**
     * Every method that reads or changes records is synchronized on this list.
     */
    private final ArrayList<AuthRecord> records = new ArrayList<AuthRecord>();

    /**
     * The key is toString(context), and the first occurrence wins. With remove false, duplicates
     * are kept.
     */
    public AuthRecordList(Context context, List<AuthRecord> source, boolean remove, boolean exclusive)
    {
        this.exclusive = exclusive;

        HashSet<String> visited = new HashSet<String>();
        // remove duplicate records
        for (AuthRecord record : source)
        {
            String key = record.toString(context);

            if (remove && visited.contains(key))
             continue;

            records.add(record);
            visited.add(key);
        }
    }

    public boolean isExclusive() { return(exclusive); }
    public void setExclusive(boolean exclusive) { this.exclusive = exclusive; }

    /**
     * Records are kept as given, duplicates included; a null list gives an empty list.
     */
    public AuthRecordList(List<AuthRecord> records, boolean exclusive)
    {
        this.exclusive = exclusive;
        if (records != null)
        {
            this.records.addAll(records);
        }
        log();
    }

    /**
     * Logs auth record network name and auth method
     */
    public synchronized void log() 
    {
        int index = 0;
        for (AuthRecord record : records) 
        {
            ConnectionLog.d("SMC.AuthRecordList", "Network: " + record.getNwRecord().getSsid() + "-AuthRecord (" + index + ") => " + record.getAuthMethod().name());
            index++;
        }
    }

    /**
     * Drops all records in list
     */
    public synchronized void dropAllRecords()
    {
        records.clear();
    }

    /**
     * Discards records in the provided list of authentication methods.
     * Gets all AuthRecords for particular AuthMethods and discards them except 1 out of them.
     * @param exclusionedAuthType List of AuthTypes
     */
    public synchronized void discardRecords(List<AuthMethod> exclusionedAuthType)
    { 
        // Only one record survives across all listed methods combined, not one per method. It is
        // the first one in list order. An empty list removes nothing.
        boolean found = false;
        Iterator<AuthRecord> iter = records.iterator();
        while(iter.hasNext())
        {
            AuthRecord record = iter.next();
            
            AuthMethod authMethod = record.getAuthMethod();
            if(exclusionedAuthType.contains(authMethod))
            {
                if(found)
                    iter.remove();
                
                found = true;
            }
        }
    }

    /**
     * Returns the number of records in the list
     * @return Number of Records in list
     */
    public synchronized int size()
    {
        return records.size();
    }

    /**
     * Returns the AuthRecord from the list at the specified index
     * @param index Index of the AuthRecord
     * @return AuthRecord, or null if none is available at the specified index 
     */
    public synchronized AuthRecord get(int index)
    {
        // Returns null for -1 and for any index at or past the end.
        return ((index == -1) || (index >= size())) ? null : records.get(index);
    }

    /**
     * Get all the AuthRecords in list
     * 
     * @return List of all AuthRecords in list.
     */
    public synchronized List<AuthRecord> getAllRecords()
    {
        // The copy can be changed freely, but the AuthRecord objects are shared with this list.
        return new ArrayList<AuthRecord>(records);
    }

    /**
     * Get the list of AuthRecords in list matching with AuthMethod.
     * 
     * @param authMethod valid AuthMethod
     * @return List of AuthRecords for the specified AuthMethod.
     */
    public synchronized List<AuthRecord> getAuthRecordsForAuthMethod(AuthMethod authMethod)
    {
        ArrayList<AuthRecord> result = new ArrayList<AuthRecord>();
        
        for (AuthRecord authRecord : records)
        {
            if (authRecord.getAuthMethod() == authMethod)
            {
                result.add(authRecord);
            }
        }
        
        return result;
    }

    /**
     * Probe records are disabled rather than removed, so indexes stay stable and enableAllRecords
     * can bring them back. The status is only logged.
     */
    public synchronized void skipThemisProbeRecords(String status)
    {
        for(AuthRecord record : records)
        {
            if(record.isThemisProbe())
            {
                ConnectionLog.w("SMC.AuthRecordList", "Disabling auth record for::", status);
                record.setEnabled(false);
            }
        }
    }


    /**
     * Re-enables all auth records.
     */
    public synchronized void enableAllRecords()
    {
        for(AuthRecord record : records)
            record.setEnabled(true);
    }

    public synchronized boolean hasOnlyUserProbeAuthRecord()
    {
        boolean otherThanProbe = false;
        boolean haveProbe = false;
        // Null entries are skipped, and the first non-user-probe record ends the scan. An empty or
        // all-null list returns false.
        for(int i=0; i < records.size(); ++i)
        {
            if(records.get(i) != null)
            {
                if(!records.get(i).isThemisUserProbe())
                {
                    otherThanProbe = true;
                    break;
                }
                else
                {
                    haveProbe = true;
                }
            }
        }
        return (haveProbe && !otherThanProbe);
    }

    public synchronized String getLogString()
    {
        int index = 0;
        // Writes one line per record, with its index in the list.
        StringBuffer buffer = new StringBuffer();

        for(AuthRecord record : records)
        {
            buffer.append(String.format("Network:%s -AuthRecord(%s)  => %s\n", record.getNwRecord().getSsid(),index, record.getAuthMethod().name()));
            index++;
        }

        return buffer.toString();
    }
}
