package com.sollevel.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base of the configuration XML parsers. readXML walks the document with a pull parser, keeps the
 * stack of open element names and the text of the current element, and hands every START_TAG,
 * TEXT and END_TAG event to processXml. The closing element is popped after processXml, so END_TAG
 * handlers still see it on the path and can read its text with getText.
 */
public abstract class XmlParserBase
{
	private final List<String> path = new ArrayList<String>();

	private StringBuilder text = new StringBuilder();

	/**
	 * Parses the stream. Processing stops early when processXml returns false.
	 * @param in the XML input
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void readXML(InputStream in) throws IOException, XmlPullParserException
	{
		path.clear();
		text = new StringBuilder();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in, null);

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				path.add(xpp.getName());
				text = new StringBuilder();
			}
			else if (eventType == XmlPullParser.TEXT)
			{
				text.append(xpp.getText());
			}

			if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.TEXT
					|| eventType == XmlPullParser.END_TAG)
			{
				if (!processXml(xpp))
				{
					break;
				}
			}

			if (eventType == XmlPullParser.END_TAG && !path.isEmpty())
			{
				path.remove(path.size() - 1);
				text = new StringBuilder();
			}
			eventType = xpp.next();
		}
		if (eventType == XmlPullParser.END_DOCUMENT && !path.isEmpty())
		{
			throw new XmlPullParserException("unexpected end of document in " + path, xpp, null);
		}
	}

	/**
	 * Handles one parser event.
	 * @param parser the parser positioned on the event
	 * @return false to stop parsing
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected abstract boolean processXml(XmlPullParser parser) throws XmlPullParserException, IOException;

	/**
	 * True when the stack of open elements equals the given names, from the root down. A null
	 * name matches an element of any name.
	 */
	protected boolean isCurrentPath(String[] expected)
	{
		if (expected == null || expected.length != path.size())
		{
			return false;
		}
		for (int i = 0; i < expected.length; i++)
		{
			if (expected[i] != null && !path.get(i).equals(expected[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The text read so far inside the current element, trimmed.
	 */
	protected String getText()
	{
		return text.toString().trim();
	}

	/**
	 * Parsers that can tell a complete document override this.
	 */
	public boolean isValid()
	{
		return true;
	}

	/**
	 * True when the element's UseDefault attribute is "yes" (case ignored).
	 */
	protected boolean useDefaultResourceValue(XmlPullParser xpp)
	{
		String value = xpp.getAttributeValue(null, "UseDefault");
		return value != null && value.equalsIgnoreCase("yes");
	}
}
