/*
 * Builds the list of SqmFilterRecord objects from a filter XML stream. readXML empties the list
 * and lets XmlParserBase walk the document. processXml keeps the record, native transform and rule
 * being built in fields. It attaches each Rule to its record or transform on the Rule's start tag,
 * and each Condition to the latest rule on the Condition's end tag. A record joins the list only
 * when its Filter element closes.
 */
package com.sollevel.config;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.sqmfilter.ConnectionStatusCondition;
import com.sollevel.sqmfilter.DirectoryTypeCondition;
import com.sollevel.sqmfilter.FilterCondition;
import com.sollevel.sqmfilter.FilterRule;
import com.sollevel.sqmfilter.NeverMatchCondition;
import com.sollevel.sqmfilter.SqmFilterRecord;
import com.sollevel.sqmfilter.SqmFilterUtil;
import com.sollevel.sqmfilter.ValueCondition;
import com.sollevel.sqmfilter.XpathTransform;

/**
 * Reads the SQM record filters of the Custom SQMFilters.xml:
 * SQMFilters/Filter (attributes type, collect) holding Rule elements (attribute action
 * discard/replace, with Condition children) and Native elements (attribute xpath) whose Rule
 * elements (attributes action, visibility, source, value) rewrite that element of the record.
 * A Condition has attribute type value/connectionStatus/directoryType/never and its value as text.
 */
public class SqmFilterConfig extends XmlParserBase
{
	public static final ConfigFileName FILE_NAME = new ConfigFileName("SQMFilters", "XML");

	/**
	 * Element stacks matched against the open-element path; a Condition is accepted both under a
	 * Filter's Rule and under a Native element's Rule.
	 */
	private static final String[] filterPath = { "SQMFilters", "Filter" };
	private static final String[] rulePath = { "SQMFilters", "Filter", "Rule" };
	private static final String[] ruleConditionPath = { "SQMFilters", "Filter", "Rule", "Condition" };
	private static final String[] nativePath = { "SQMFilters", "Filter", "Native" };
	private static final String[] nativeRulePath = { "SQMFilters", "Filter", "Native", "Rule" };
	private static final String[] nativeConditionPath = { "SQMFilters", "Filter", "Native", "Rule", "Condition" };

	/**
	 * Returned as is by getFilterRecords; clearFilterRecord installs a new list, so a list taken
	 * before a later read keeps its old records.
	 */
	private ArrayList<SqmFilterRecord> filterRecords = new ArrayList<SqmFilterRecord>();

	/**
	 * Parse state shared between events: currentRule is whichever Rule started last, whether under
	 * Filter or under Native, and Condition end tags attach to it.
	 */
	private SqmFilterRecord currentRecord;
	private XpathTransform currentTransform;
	private FilterRule currentRule;
	private String conditionType;

	public ArrayList<SqmFilterRecord> getFilterRecords()
	{
		return filterRecords;
	}

	public void clearFilterRecord()
	{
		filterRecords = new ArrayList<SqmFilterRecord>();
	}

	@Override
	public void readXML(java.io.InputStream in) throws java.io.IOException, XmlPullParserException
	{
		// A new read replaces the filters of an earlier one.
		clearFilterRecord();
		super.readXML(in);
	}

	/**
	 * Matches the action attribute against the FilterAction names, ignoring case; an absent or
	 * unmatched action leaves setType uncalled.
	 */
	private FilterRule newRule(XmlPullParser parser)
	{
		FilterRule rule = new FilterRule();
		String action = parser.getAttributeValue(null, "action");
		if (action != null)
		{
			for (SqmFilterUtil.FilterAction a : SqmFilterUtil.FilterAction.values())
			{
				if (a.name().equalsIgnoreCase(action))
				{
					rule.setType(a);
				}
			}
		}
		rule.setVisibility(parser.getAttributeValue(null, "visibility"));
		rule.setDataSource(parser.getAttributeValue(null, "source"));
		rule.setValue(parser.getAttributeValue(null, "value"));
		return rule;
	}

	private FilterCondition newCondition(String type, String value)
	{
		FilterCondition condition;
		// An absent type attribute gives a null type, which matches none of the names and so
		// yields a ValueCondition, as does any other unlisted type.
		if ("connectionStatus".equalsIgnoreCase(type))
			condition = new ConnectionStatusCondition();
		else if ("directoryType".equalsIgnoreCase(type))
			condition = new DirectoryTypeCondition();
		else if ("never".equalsIgnoreCase(type))
			condition = new NeverMatchCondition();
		else
			condition = new ValueCondition();
		condition.setConditionValue(value);
		return condition;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		switch (parser.getEventType())
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(filterPath))
				{
					currentRecord = new SqmFilterRecord();
					currentRecord.setType(parser.getAttributeValue(null, "type"));
					currentRecord.setCollect(parser.getAttributeValue(null, "collect"));
				}
				else if (isCurrentPath(rulePath) && currentRecord != null)
				{
					currentRule = newRule(parser);
					currentRecord.addRule(currentRule);
				}
				else if (isCurrentPath(nativePath) && currentRecord != null)
				{
					currentTransform = new XpathTransform();
					currentTransform.setXpath(parser.getAttributeValue(null, "xpath"));
					currentRecord.addNativeElements(currentTransform);
				}
				else if (isCurrentPath(nativeRulePath) && currentTransform != null)
				{
					currentRule = newRule(parser);
					currentTransform.addRule(currentRule);
				}
				else if (isCurrentPath(ruleConditionPath) || isCurrentPath(nativeConditionPath))
				{
					// Only the type is read here; the condition's value is its text, which is
					// complete only at the end tag.
					conditionType = parser.getAttributeValue(null, "type");
				}
				break;
			case XmlPullParser.END_TAG:
				// XmlParserBase pops the element after this call, so getText still returns the
				// Condition's own trimmed text; for example, <Condition type="never"> x
				// </Condition> gives a NeverMatchCondition with value "x".
				if ((isCurrentPath(ruleConditionPath) || isCurrentPath(nativeConditionPath)) && currentRule != null)
				{
					currentRule.addConditions(newCondition(conditionType, getText()));
				}
				else if (isCurrentPath(filterPath) && currentRecord != null)
				{
					filterRecords.add(currentRecord);
					// Reset so no record, transform or rule of the finished Filter stays in the
					// state used for the next one.
					currentRecord = null;
					currentTransform = null;
					currentRule = null;
				}
				break;
		}
		return true;
	}
}
