package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.StringUtil2;

// Condition to to check if directory type is personal or provisioned and action is taken accordingly.
public class DirectoryTypeCondition extends FilterCondition
{
	   /**
	    * An empty directoryId counts as absent.
	    */
	   private boolean hasDirectoryId(SqmRecord sqmRecord)
       {
               if(sqmRecord.containsAttribute("directoryId"))
               {     
                       String directoryId = sqmRecord.getAtrributeValue("directoryId");
                       if(!StringUtil2.isNullOrEmpty(directoryId))
                       {
                               return true;
                       }
                       
               }
               return false;
       }


	@Override
	public boolean isConditionSatisfied(SqmRecord sqmRecord, String subType) {
		boolean satisfied = false;
        String conditionValue = getConditionValue();
        if(!StringUtil2.isNullOrEmpty(conditionValue))
        {
            if (conditionValue.equalsIgnoreCase("personal"))
            {
                if(!hasDirectoryId(sqmRecord)) //if directory type is personal, there is no dir id
                {
                    satisfied = true;
                }
                   
            }
            else if(conditionValue.equalsIgnoreCase("provisioned"))
            {
                if(hasDirectoryId(sqmRecord)) //if directory type is provisioned, there is a dir id
                {
                    satisfied = true;
                }
            }
        }
        return satisfied;
	}
   
}
