/*
 * Applies the ordered rules to the single record element named by the configured path. Nothing
 * happens when the path is empty, no rules exist, the path does not resolve for this record type
 * and subtype, or the record lacks that element. Otherwise the first rule that produces a
 * replacement overwrites the element, and later rules are skipped.
 */
package com.sollevel.sqmfilter;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;

public class XpathTransform
{
    private ArrayList<FilterRule> rules;
    private String xpath;
    
    public XpathTransform()
    {
        rules = new ArrayList<FilterRule>();
    }
    
    public void addRule(FilterRule filterRule)
    {
        rules.add(filterRule);
    }
    
    public void setXpath(String xpath)
    {
        this.xpath = xpath;
    }
    
    public void transformNativeData(SqmRecord sqmRecord, String recordType, String subType)
    {
        //check if record type root element is same as the type in xpath
        if(StringUtil2.isNullOrEmpty(xpath))
        {
            return;
        }
        if(rules.size() <= 0)
        {
            return;
        }
        String elementName = SqmFilterUtil.getElementNameFromXPath(xpath, recordType, subType);
        if(StringUtil2.isNullOrEmpty(elementName) )
        {
            return;
        }
        
        if(!sqmRecord.containsAttribute(elementName))
        {
            return;
        }
        for(FilterRule rule : rules)
        {
            StringBuffer filterData = new StringBuffer();
            // if process filter returns true then the attribute is replaced in the sqmRecord
            if(rule.processFilter(sqmRecord,filterData, recordType, subType)==true)
            {
                // A discard rule writes an empty string here.
                sqmRecord.setAttribute(elementName, filterData.toString());
                break; 
            }
        }
        
    }
}
