/*
 * Reports the version attributes of the CMPolicy element of one store's policy file to a
 * StoreInfoListener, tagged with the store name given at construction.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the id, delimiter and version attributes of the CMPolicy element
 * and hands them with the store name to a listener.
 */

public class StoreInfoParser extends XmlParserBase
{
	private final String cmPolicyTag = "CMPolicy";
	private final String idAttr = "id";
	private final String delimiterAttr = "delimiter";
	private final String versionAttr = "version";

	private final String[] policyPath = {cmPolicyTag};
	public interface StoreInfoListener {
		public void addStoreInfo(String name, String id, String delimiter, String version);
	}

	private String storeName = null;
	private StoreInfoListener listener = null;

	/**
	 * The listener is called during parsing, so it must be non-null.
	 */
	public StoreInfoParser(StoreInfoListener storeListener, String name)
	{
		super();
		this.listener = storeListener;
		this.storeName = name;
	}

	@Override
	protected boolean processXml(XmlPullParser myParser) throws XmlPullParserException
	{
		switch(myParser.getEventType())
		{
			case XmlPullParser.START_TAG:
				if(isCurrentPath(policyPath))
				{
					// Missing attributes reach the listener as null, since nothing is checked. The
					// listener is called once for each start tag that isCurrentPath accepts with
					// policyPath.
					String id = myParser.getAttributeValue(null, idAttr);
					String delimiter = myParser.getAttributeValue(null, delimiterAttr);
					String version = myParser.getAttributeValue(null, versionAttr);

					listener.addStoreInfo(this.storeName, id, delimiter, version);
				}
				break;

		}
		return true;}
}
