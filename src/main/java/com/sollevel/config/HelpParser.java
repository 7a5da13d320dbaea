package com.sollevel.config;

import java.util.LinkedList;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser processes the help xml file
 */
public class HelpParser extends XmlParserBase
{
	/**
	 * The question text
	 */
	private String question;
	
	/**
	 * the answer text
	 */
	private String answer;
	
	/** 
	 * The file name
	 */
	private String fileName = "";
	
	private final String helpTag = "Help";
	private final String helpItemTag = "HelpItem";
	private final String questionTag = "Question";
	private final String answerTag = "Answer";

	private final String[] questionPath = new String[]{helpTag, helpItemTag, questionTag};
	private final String[] answerPath= new String[]{helpTag, helpItemTag, answerTag};

	// questions and answers in document order
	public Queue<String> queAnsQueue = new LinkedList<String>();

	/**
	 * Returns the live queue, not a copy.
	 */
	public Queue<String> getQueAnsQueue() 
	{
		return queAnsQueue;
	}

	/**
	 * Process the end tag event and collect questions and answers
	 * @param parser the XML pull parser
	 * @return true upon success
	 * @throws XmlPullParserException
	*/
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		boolean processOk = true;
		
		switch(parser.getEventType())
		{
			case XmlPullParser.END_TAG:
			{
				// Text is taken at the end tag, once the element's content has been read.
				if(isCurrentPath(questionPath))
				{
				    question = getText();
					// Questions and answers share one queue in document order. A consumer pairing
					// them relies on each Question preceding its Answer in the file.
					queAnsQueue.add(question);
				}
				else if(isCurrentPath(answerPath))
				{
					answer = getText();
					queAnsQueue.add(answer);
				}
				break;
			}
		}
		
		return processOk;
	}

	
	/**
	* set the file name value to the variable passed in the call
	* @param string
	*/
	public void setFileName(String string)
	{
	  fileName = string;
	
	}
	
	
}
