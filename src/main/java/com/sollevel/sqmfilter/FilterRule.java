/*
 * One configurable rule for rewriting a record element: processFilter first requires every
 * condition to hold, then derives replacement text from the action type. Discard produces an empty
 * string. Replace takes either a static configured value or the value of another element of the
 * same record, then encodes it by visibility: encrypted with an [E] prefix, hashed with an [H]
 * prefix, or unchanged. The text is appended to the caller's buffer, and true is returned only
 * when a replacement was produced, which is what XpathTransform uses to stop at the first matching
 * rule.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class FilterRule
{

    private SqmFilterUtil.FilterAction type;
    private ArrayList<FilterCondition> conditions;
    private String logTag;
    private String visibility;
    private String dataSource;
    private String value;
    private final String encryptedPrefix = "[E]";
    private final String hashedPrefix = "[H]";
    
    public FilterRule()
    {
        logTag = "SqmFilter";
        conditions = new ArrayList<FilterCondition>();
    }
    
    /**
     * Returns null when the source yields nothing, which makes processFilter report no
     * replacement; otherwise returns the gathered text after encoding.
     */
    private String resolveValue(SqmRecord sqmRecord, String type, String subType)
    {
        StringBuffer replacementString = new StringBuffer();
        
        String resolvedData;
        boolean retStatus = appendFromSource(sqmRecord, type, subType, replacementString);
        
        if(retStatus == false)
        {
            return null;
        }
        resolvedData = encodeByVisibility(replacementString.toString());        
       
        return resolvedData;   
    }
    
    /**
     * Empty data or unset visibility passes through unchanged. An encryption exception or an
     * unknown visibility value leaves the result null, so the rule then produces no replacement.
     * Example: hashed visibility gives [H] followed by the 24-character Base64 form of the 16-byte
     * MD5 digest.
     */
    private String encodeByVisibility(String data)
    {
        String encodeValue = null;
        if((StringUtil2.isNullOrEmpty(data))||(StringUtil2.isNullOrEmpty(visibility)))
        {
            encodeValue = data;
            return encodeValue;
        }
        if(visibility.equalsIgnoreCase("encrypted"))
        {
            try
            {
                String encryptedString = EncryptionUtil.encryptDataUsingAESWithPasswordIV(data);
                
                encodeValue = encryptedPrefix+encryptedString;
            }
            catch (Exception e)
            {
                OmLogger.i(logTag, e.getMessage());
            }
        }
        else if(visibility.equalsIgnoreCase("hashed"))
        {
            String encryptedString = SqmFilterUtil.hashData(data);
            encodeValue = hashedPrefix+encryptedString;
        }
        else if(visibility.equalsIgnoreCase("plain"))
        {
            encodeValue = data;
        }
        
        return encodeValue;
        
    }
    
    /**
     * For static, the configured value itself is appended. For sqmelement, the value is a
     * backslash path that is resolved to an element name for this record's type and subtype, and
     * that element's current value is appended. An empty or unknown data source, an empty value or
     * an absent element returns false with nothing appended.
     */
    private boolean appendFromSource(SqmRecord sqmRecord, String type,String subType, StringBuffer sb)
    { 
       boolean status = false;
       String sourceAttributeValue;
       if(!StringUtil2.isNullOrEmpty(dataSource))
       {
           if (dataSource.equalsIgnoreCase("static"))
           {
               OmLogger.d(logTag, "DataSource=","static");
               if(!StringUtil2.isNullOrEmpty(value))
               {
                   sb.append(value);
                   status = true;
               }
               else
               {
                   status = false;
               }
           }
           else if(dataSource.equalsIgnoreCase("sqmelement"))
           {
               OmLogger.d(logTag, "DataSource=","sqmelement");
               OmLogger.d(logTag, "sourceAttributeName=",value);
               if(!StringUtil2.isNullOrEmpty(value))
               {
                     String elementName = SqmFilterUtil.getElementNameFromXPath(value, type, subType);
                     if(!StringUtil2.isNullOrEmpty(elementName))
                     {
                          if(sqmRecord.containsAttribute(elementName))
                          {
                              sourceAttributeValue = sqmRecord.getAtrributeValue(elementName);
                              sb.append(sourceAttributeValue);
                              status = true;
                          }
                          else
                          {
                              status = false;
                          }
                     }       
                     else
                     {
                         status = false;
                     }
               }
               else
               {
                   status = false;
               }
           }
       }
       return status;
    }
    
    public void addConditions(FilterCondition filterCondition)
    {
        conditions.add(filterCondition);
    }
    
    public boolean checkConditions(SqmRecord sqmRecord,String subType)
    {
        boolean allConditionsSatisfied = true;
        for(FilterCondition condition:conditions)
        {
            // The && short-circuits, so once one condition fails the rest are not evaluated; an
            // empty list leaves the result true.
            allConditionsSatisfied = allConditionsSatisfied && condition.isConditionSatisfied(sqmRecord, subType);
        } 
        return allConditionsSatisfied;
       
    }
    
    public SqmFilterUtil.FilterAction getType()
    {
        return type;
    }
    
    public boolean processFilter(SqmRecord sqmRecord, StringBuffer filterData, String recordType, String subType)
    {
        boolean result = false;
        String rplVal = null;
        
        if(conditions != null)
        {
            if(conditions.size() > 0)
            {
                if(!checkConditions(sqmRecord, subType))
                {
                    return result;
                }
            }
        }
        
        if(type != null)
        {
            switch (type)
            {
                // Discard yields an empty string, which still counts as a replacement and blanks
                // the element.
                case discard:
                    rplVal = "";
                    break;
                case replace:
                    rplVal = resolveValue(sqmRecord, recordType, subType);
                break;
            }
        }
        // Null here means the type was unset, or replace found no source value or failed to encode
        // it.
        if(rplVal != null)
        {
            result = true;
            filterData.append(rplVal);
        }
        return result;
    }
    
    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }
    
    public void setType(SqmFilterUtil.FilterAction filterAction)
    {
        type = filterAction;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }
    
    public void setVisibility(String visibility)
    {
        this.visibility = visibility;
    }
}
