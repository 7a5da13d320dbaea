package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

/**
 * An abstract class to denote a specific condition to be checked.
 */
public abstract class FilterCondition
{

    private String conditionValue;

    public String getConditionValue()
    {
        return conditionValue;
    }

    public abstract boolean isConditionSatisfied(SqmRecord sqmRecord, String subType);

    public void setConditionValue(String conditionValue)
    {
        this.conditionValue = conditionValue;
    }
}
