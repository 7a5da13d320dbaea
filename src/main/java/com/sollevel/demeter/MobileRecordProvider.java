/*
 * Source of MobileRecord objects; callers must handle a null result.
 */
package com.sollevel.demeter;

import com.sollevel.demeter.records.MobileRecord;

class MobileRecordProvider
{
    public MobileRecord getMobileRecord()
    {
        return null;
    }
}
