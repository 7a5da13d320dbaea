/*
 * Condition that always returns false, so any rule containing it never applies.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

public class NeverMatchCondition extends FilterCondition
{
    public NeverMatchCondition()
    {
       
    }
    
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subType)
    {
        return false;
    }
}
