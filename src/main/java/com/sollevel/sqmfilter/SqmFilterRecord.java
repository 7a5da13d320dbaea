/*
 * Filter settings for one record type. applyFilter runs each native element transform in list
 * order on the record. isRecordingDisabled returns true when collect is no, and otherwise
 * evaluates only the conditions of the first discard rule.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;

import java.util.ArrayList;

public class SqmFilterRecord
{

    private ArrayList<FilterRule> rules;
    private ArrayList<XpathTransform> nativeElements;
    private ArrayList<XpathTransform> spareElements;
    private String collect;
    private String type;

    public SqmFilterRecord()
    {
        rules = new ArrayList<FilterRule>();
        nativeElements = new ArrayList<XpathTransform>();
        spareElements = new ArrayList<XpathTransform>();
    }
    
    public void addNativeElements(XpathTransform xPathTransform)
    {
        nativeElements.add(xPathTransform);
    }
   
    public void addRule(FilterRule filterRule)
    {
        rules.add(filterRule);
    }

    public void applyFilter(SqmRecord sqmRecord)
    {
        String subType = sqmRecord.getSubRecType();
        for(XpathTransform xPathTransform : nativeElements)
        {
            // The configured type is passed rather than the record's own type; the manager
            // selected this filter record because the two match ignoring case.
            xPathTransform.transformNativeData(sqmRecord,type, subType);
        }
    }

    public String getType()
    {
        return type;
    }   
    
    public boolean isRecordingDisabled(SqmRecord sqmRecord)
    {
        boolean result = false;
        String subType = sqmRecord.getSubRecType();
        if(collect != null)
        {
            if(collect.equalsIgnoreCase("no"))
            {
                return true;
            }
        }
        for(FilterRule rule:rules)
        {
            if(rule.getType() != null)
            {
                // Only the first discard rule counts: all of its conditions holding disables
                // recording, and with no discard rule the result stays false. Example: rules
                // [replace, discard with one failing condition] give false.
                if(rule.getType() == SqmFilterUtil.FilterAction.discard )
                {
                    result = rule.checkConditions(sqmRecord, subType);
                    break;
                }
            }
        }
        return result;
    }
    
    
    public void setCollect(String collect)
    {
        this.collect = collect;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
}
