/*
 * Builds signal-strength bands from the threshold XML and looks them up by RSSI. processXml
 * handles one pull-parser event per call: it opens a new level list at each SignalNotification
 * start tag, adds a SignalLevel for each Level start tag, fills its IDs from the nested
 * Notification tag, and appends each Error text at its end tag. The fields currentLevelList and
 * currentLevel carry the element being built from one event to the next. Only PreConnect and
 * PostConnectFail lists go into levelsByType, which getPreSignalLevel and getPostSignalLevel
 * search.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignalThresholdParser extends XmlParserBase
{
    public static final ConfigFileName FILE_NAME = new ConfigFileName("SignalThreshold", "XML");

    private final String thresholdKey = "SignalThreashold";
    private final String wifiKey = "WiFi";
    private final String signalNotificationsKey = "SignalNotifications";
    private final String signalNotificationKey = "SignalNotification";
    private final String signalLevelsKey = "SignalLevels";
    private final String levelKey = "Level";

    private final String preConnectKey = "PreConnect";
    private final String idKey = "Id";
    private final String postConnectFailKey = "PostConnectFail";
    private final String includeErrorsKey = "IncludeErrors";
    private final String errorKey = "Error";
    private final String minKey = "Min";
    private final String maxKey = "Max";
    private final String typeKey = "Type";

    private final String notificationKey = "Notification";
    private final String messageIdKey = "MessageId";

    /**
     * Each deeper path extends the one before, so a Level must sit inside SignalLevels of a
     * SignalNotification, and an Error inside IncludeErrors of that Level's Notification.
     */
    private final String[] thresholdPath = {thresholdKey, wifiKey, signalNotificationsKey, signalNotificationKey};
    private final String[] levelPath = {thresholdKey, wifiKey, signalNotificationsKey, signalNotificationKey, signalLevelsKey, levelKey };
    private final String[] notificationPath = {thresholdKey, wifiKey, signalNotificationsKey, signalNotificationKey, signalLevelsKey, levelKey, notificationKey};
    private final String[] errorPath = {thresholdKey, wifiKey, signalNotificationsKey, signalNotificationKey, signalLevelsKey, levelKey, notificationKey, includeErrorsKey, errorKey};


    /**
     * Keys are the constants PreConnect and PostConnectFail, whatever case the XML's Type
     * attribute used.
     */
    Map<String, ArrayList<SignalLevel>> levelsByType = new HashMap<String, ArrayList<SignalLevel>>();

    /**
     * Receives Notification attributes and Error texts until the next Level start tag replaces it.
     */
    SignalLevel currentLevel;
    /**
     * Shared between parsing and the two lookup methods, which both reassign it.
     */
    private ArrayList<SignalLevel> currentLevelList;
    /**
     * Scratch string reused for every attribute and text read, not just the Type.
     */
    String currentType;

    private String readAttribute(XmlPullParser parser, String attributeName)
    {
        return parser.getAttributeValue(null, attributeName);
    }

    /**
     * Scans the PostConnectFail list in document order and returns the first level whose Min and
     * Max bracket rssi inclusively, or null when there is no list or no band matches; with bands
     * -100..-80 and -80..-60, rssi -80 returns the first. Min and Max must parse as integers, else
     * Integer.parseInt throws NumberFormatException. It assigns currentLevelList, the field
     * processXml adds levels to.
     */
    public SignalLevel getPostSignalLevel(int rssi)
    {
        currentLevelList = levelsByType.get(postConnectFailKey);
        if (currentLevelList == null)
            return null;
        SignalLevel sl;
        int min;
        int max;

        for (int k = 0; k < currentLevelList.size(); ++k)
        {
            sl = currentLevelList.get(k);
            min = Integer.parseInt(sl.getMin());
            max = Integer.parseInt(sl.getMax());

            if (rssi < min)
                continue;
            if (rssi > max)
                continue;
            return sl;
        }
        return null;
    }

    /**
     * Same inclusive first-match scan as getPostSignalLevel, over the PreConnect list.
     */
    public SignalLevel getPreSignalLevel(int rssi)
    {
        currentLevelList = levelsByType.get(preConnectKey);
        if (currentLevelList == null)
            return null;
        SignalLevel sl;
        int min;
        int max;

        for (int k = 0; k < currentLevelList.size(); ++k)
        {
            sl = currentLevelList.get(k);
            min = Integer.parseInt(sl.getMin());
            max = Integer.parseInt(sl.getMax());

            if (rssi < min)
                continue;
            if (rssi > max)
                continue;
            return sl;
        }
        return null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch(parser.getEventType())
        {
            case XmlPullParser.START_TAG:

                if (isCurrentPath(thresholdPath))
                {
                    currentType = readAttribute(parser, typeKey);
                    // Type is compared ignoring case, and a second SignalNotification of the same
                    // type replaces the stored list.
                    if (currentType.equalsIgnoreCase(preConnectKey))
                    {
                        currentLevelList = new ArrayList<SignalLevel>();
                        levelsByType.put(preConnectKey, currentLevelList);
                    }
                    else
                    if (currentType.equalsIgnoreCase(postConnectFailKey))
                    {
                        currentLevelList = new ArrayList<SignalLevel>();
                        levelsByType.put(postConnectFailKey, currentLevelList);
                    }
                    else
                    {
                        // Any other type still gets a fresh list so the Level tags beneath it have
                        // somewhere to go, but that list is not put in levelsByType, so the
                        // lookups cannot reach it.
                        currentLevelList = new ArrayList<SignalLevel>();
                    }
                }
                // Not chained with else to the check above, but the two paths differ in length, so
                // both cannot match one tag.
                if (isCurrentPath(levelPath))
                {
                    currentLevel = new SignalLevel();
                    currentLevelList.add(currentLevel);

                    // Min and Max stay as raw attribute strings and are parsed at lookup time.
                    currentType = readAttribute(parser, minKey);
                    currentLevel.setMin(currentType);
                    currentType = readAttribute(parser, maxKey);
                    currentLevel.setMax(currentType);
                    
                }
                else
                if (isCurrentPath(notificationPath))
                {                   
                    // Writes onto the Level opened most recently, which encloses this
                    // Notification.
                    currentType = readAttribute(parser, idKey);
                    currentLevel.setNotificationId(currentType);
                    
                    currentType = readAttribute(parser, messageIdKey);
                    currentLevel.setMessageId(currentType);
                    
                }
                break;

            case XmlPullParser.END_TAG:
                {
                	// Read at the end tag, like other element text in these parsers, and appended
                	// to the enclosing Level's includedErrors.
                	if (isCurrentPath(errorPath))
                	{
                		currentType = getText();
                		currentLevel.includedErrors.add(currentType);
                	}
                }
                break;
        }
        return true;

    }
}
