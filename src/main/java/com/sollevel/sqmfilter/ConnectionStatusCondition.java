/*
 * Matches records by their connectionStatusCode. The condition value inherited holds when the code
 * equals 14407, and clientinitiated holds when the code is anything else. Any other condition
 * value, an empty condition value, or a record without the attribute gives false; the subType
 * argument is ignored.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.StringUtil2;

public class ConnectionStatusCondition extends FilterCondition
{
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subType)
    {
        Boolean satisfied = false;
        String conditionValue = getConditionValue();
        
        if(!StringUtil2.isNullOrEmpty(conditionValue))
        {
            if(sqmRecord.containsAttribute("connectionStatusCode"))
            {
                String connectionStatusCode =sqmRecord.getAtrributeValue("connectionStatusCode");
                if(conditionValue.equalsIgnoreCase("inherited"))
                {
                    if(connectionStatusCode.equalsIgnoreCase("14407"))
                    {
                        satisfied = true;
                    }
                }
                else if (conditionValue.equalsIgnoreCase("clientinitiated"))
                {
                    // Any code other than 14407, compared ignoring case, satisfies this branch.
                    if(!connectionStatusCode.equalsIgnoreCase("14407"))
                    {
                        satisfied = true;
                    }
                    
                }
            }
        }
        
        return satisfied;
    }
}
