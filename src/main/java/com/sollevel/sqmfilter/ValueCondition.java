/*
 * Holds when the configured value equals the subtype passed in, ignoring case; the record's
 * attributes are not consulted.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

public class ValueCondition extends FilterCondition
{
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subType)
    {
        boolean satisfied = false;
        String conditionValue = getConditionValue();
        if(conditionValue.equalsIgnoreCase(subType))
        {
            satisfied = true;
        }
        return satisfied;
    }
}
