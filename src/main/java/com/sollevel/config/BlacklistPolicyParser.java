/*
 * Loads blacklisted networks from policy XML into a BlacklistNetworkDb. getBlacklistNetworkFile
 * picks which policy files to read from a profile directory, and readXML wraps the base-class
 * parse in one store transaction. While parsing, processXml keeps the Action and Type of the
 * enclosing policy element and the ssid and mac of the current network element in fields. It
 * inserts one row when each network element closes, so every network takes the action and type of
 * the policy around it.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.f.blacklist.BlacklistNetworkDb;
import com.sollevel.util.OmFormat;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser to load the blacklist xml file
 *
 */
public class BlacklistPolicyParser extends XmlParserBase
{
    /**
     * Through toString this renders as GlobalCMPolicy.XML, which is how it is joined into the
     * paths below.
     */
    private static final ConfigFileName GLOBAL_POLICY_FILE = new ConfigFileName("GlobalCMPolicy", "XML");
    private static final ConfigFileName FALLBACK_FILE = CmPolicyConfig.CM_POLICY_FILE;

	/*
	 * Need a db to store the networks and the information in the xml
	 */
    protected BlacklistNetworkDb store;

    // Tags in the xml file
    private final String cmPolicyTag = "CMPolicy";
    private final String cannedPolicyTag = "CannedPolicy";
    private final String networkFilterTag = "NetworkFilter";
    private final String networksTag = "Networks";
    private final String networkTag = "Network";

    /**
     * These two tag lists are handed to isCurrentPath to tell a policy element from a network
     * element inside it.
     */
    private final String[] policyTags = {cmPolicyTag, cannedPolicyTag, networkFilterTag};
    private final String[] networkPath = {cmPolicyTag, cannedPolicyTag, networkFilterTag, networksTag, networkTag};

    // Attributes in the xml file
    private final String typeAttr = "Type";
    private final String actionAttr = "Action";
    private final String ssidAttr = "ssid";
    private final String macAttr = "mac";

    /**
     * Parse state shared between start and end events; each value is reset to empty when its
     * element closes, so it never carries into the next policy or network.
     */
    private String action = "";
    private String type = "";
    private String ssid = "";
    private String mac = "";

    public BlacklistPolicyParser(BlacklistNetworkDb blacklistDb) {
        super();
        this.store = blacklistDb;
    }

    /**
     * Insert the current entry in the database
     */
    private boolean insertEntry() {
        boolean ret = false;
        // The mac is not checked, so a network with an ssid but no mac is still stored. A missing
        // ssid, action or type skips the row and returns false, and store errors are logged and
        // also give false.
        if (!isEmpty(this.ssid) && !isEmpty(this.action) && !isEmpty(this.type)) {
            try {
                ret = this.store.insert(this.ssid, this.mac, this.action, this.type);
            } catch (Exception e) {
                OmLogger.error("OM.BlacklistParser", e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Check if this is null or its length is zero
     */
    private boolean isEmpty(String src) {
        return src == null || src.length()==0;
    }

    /**
     * Do a check on all the possible places to find the blacklist
     *
     * @param isUserProfile profile directory selector; true selects Profile, false selects Profile_update
     */
    public static ArrayList<String> getBlacklistNetworkFile(Context ctx, boolean isUserProfile) {
        ArrayList<String> files = new ArrayList<>();
        try {
            // Possible paths
            String profileG = isUserProfile ? ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + GLOBAL_POLICY_FILE : ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + GLOBAL_POLICY_FILE;
            String profileF = isUserProfile ? ctx.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + FALLBACK_FILE : ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + FALLBACK_FILE;
            String defaultProfG = isUserProfile ?  ctx.getDir("Profile", Context.MODE_PRIVATE) + "/" + GLOBAL_POLICY_FILE : ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + GLOBAL_POLICY_FILE;
            String defaultProfF = isUserProfile ? ctx.getDir("Profile", Context.MODE_PRIVATE) + "/" + FALLBACK_FILE : ctx.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + FALLBACK_FILE;

            File customGlobalPolicyFile = new File(profileG);
            File defaultGlobalPolicyFile = new File(defaultProfG);
            File customFallbackFile = new File(profileF);
            File defaultFallbackFile = new File(defaultProfF);

            // Custom files win as a group: if either exists, the default files are ignored even
            // when the custom folder holds only one of the two. For example, a custom fallback
            // file plus a default global file returns only the custom fallback. Within a group the
            // global policy comes before the fallback.
            if (customGlobalPolicyFile.exists() || customFallbackFile.exists()) {
                if (customGlobalPolicyFile.exists()) {
                    files.add(profileG);
                }
                if (customFallbackFile.exists()) {
                    files.add(profileF);
                }
            } else if (defaultGlobalPolicyFile.exists() || defaultFallbackFile.exists()) {
                if (defaultGlobalPolicyFile.exists()) {
                    files.add(defaultProfG);
                }
                if (defaultFallbackFile.exists()) {
                    files.add(defaultProfF);
                }
            } else {
                OmLogger.info("OM.BlacklistParser", "File for blacklist networks does not exist");
            }
            return files;
        } catch (Exception e) {
            OmLogger.info("OM.BlacklistParser", e.getMessage());
        }
        return files;
    }

    /**
     * The xml portion of the parser has started. This is where the entries are inserted in the database
     */
    @Override
    protected boolean processXml(XmlPullParser myParser) throws XmlPullParserException
    {
        switch (myParser.getEventType())
        {
            case XmlPullParser.START_TAG:
                // Attributes missing from the tag come back as null, which insertEntry treats as
                // empty.
                if (isCurrentPath(policyTags)) {
                    this.action = myParser.getAttributeValue(null, actionAttr);
                    this.type = myParser.getAttributeValue(null, typeAttr);
				} else if (isCurrentPath(networkPath)) {
					this.ssid = myParser.getAttributeValue(null, ssidAttr);
					// The mac is normalised through OmFormat before it is kept for the insert.
					this.mac = OmFormat.convertToOMFormat(myParser.getAttributeValue(null, macAttr));
				}
				break;
			case XmlPullParser.END_TAG:
				if (isCurrentPath(policyTags)) {
					this.action = "";
                    this.type = "";
				} else if (isCurrentPath(networkPath)) {
					// The insert happens when the network element closes, after its attributes
					// were read at its start; the return value is ignored.
					insertEntry();
					this.ssid = "";
                    this.mac = "";
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Initializing the parser and parsing the file
	 * @param in - the xml input
	 * @throws IOException
	 */
    @Override
	public void readXML(InputStream in) throws IOException {
		try {
			// All inserts from one file share a transaction. setTransactionSuccessful is only
			// reached when super.readXML returns normally. An IOException is logged and rethrown,
			// other exceptions are logged and swallowed, and endTransaction runs in every case.
			this.store.beginTransaction();
			super.readXML(in);
			this.store.setTransactionSuccessful();
		} catch (IOException e) {
			OmLogger.error("OM.BlacklistParser", e.getMessage());
			throw e;
		} catch (Exception e) {
			OmLogger.error("OM.BlacklistParser", e.getMessage());
		} finally {
			this.store.endTransaction();
		}
	}
}
