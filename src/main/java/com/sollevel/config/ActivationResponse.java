/*
 * Collects the fields of an activation reply from the parser events handed to processXml, then
 * exposes each through a plain getter. Only end tags are handled, because only then has the
 * element's text been gathered; each matched absolute path stores that text in its own field. A
 * field whose element never appears stays null, so a caller must check a getter's result for null
 * before using it. The parse must finish before any getter is read.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The credentials, client id and directory-service registration result an activation reply
 * carries, read from its principal, clientInfo and dsRegisterResponse elements.
 */
public class ActivationResponse extends XmlParserBase
{
	/**
	 * Protected, so a subclass can build further paths that start at the same root element.
	 */
	protected static final String rootTag = "ActivationResponse";

	/**
	 * Paths are matched from the root down, so this top-level status and the dsRegisterResponse
	 * status further below land in separate fields even though both elements are named "status".
	 */
	private static final String[] statusPath = { rootTag, "status" };
	/**
	 * The credential fields are read only inside principal; a userName element placed anywhere
	 * else in the reply is ignored.
	 */
	private static final String[] userNamePath = { rootTag, "principal", "userName" };
	private static final String[] passwordPath = { rootTag, "principal", "password" };
	private static final String[] prefixPath = { rootTag, "principal", "prefix" };
	private static final String[] domainPath = { rootTag, "principal", "domain" };
	private static final String[] credTypePath = { rootTag, "principal", "credType" };
	private static final String[] activationEmailPath = { rootTag, "principal", "activationEmail" };
	private static final String[] secretPath = { rootTag, "principal", "secret" };
	private static final String[] authTokenPath = { rootTag, "principal", "authToken" };
	private static final String[] sessionPrefixPath = { rootTag, "principal", "sessionIdentifierPrefix" };
	/**
	 * The client id is the only field read from clientInfo.
	 */
	private static final String[] dialerIdPath = { rootTag, "clientInfo", "dialerId" };
	private static final String[] dsStatusPath = { rootTag, "dsRegisterResponse", "status" };
	private static final String[] dsErrMsgPath = { rootTag, "dsRegisterResponse", "errMsg" };
	private static final String[] dsErrCodePath = { rootTag, "dsRegisterResponse", "errCode" };

	/**
	 * None of these fields has an initializer, so a getter returns null, not an empty string, when
	 * its element was missing from the reply.
	 */
	private String status;
	private String username;
	private String password;
	private String prefix;
	private String domain;
	private String credType;
	private String activationEmail;
	private String secret;
	private String authToken;
	private String sessionIdentifierPrefix;
	private String dialerId;
	private String dsResponseStatus;
	private String dsResponseMsg;
	private String dsResponseCode;

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
	{
		// Start tags and text events fall through unchanged; a field is only assigned once its
		// element closes. If an element occurs more than once, the last copy's text overwrites the
		// earlier ones.
		if (parser.getEventType() == XmlPullParser.END_TAG)
		{
			// At most one branch can match per event because each path is distinct; the order of
			// the branches does not change the result.
			if (isCurrentPath(statusPath))
				status = getText();
			else if (isCurrentPath(userNamePath))
				username = getText();
			else if (isCurrentPath(passwordPath))
				password = getText();
			else if (isCurrentPath(prefixPath))
				prefix = getText();
			else if (isCurrentPath(domainPath))
				domain = getText();
			else if (isCurrentPath(credTypePath))
				credType = getText();
			else if (isCurrentPath(activationEmailPath))
				activationEmail = getText();
			else if (isCurrentPath(secretPath))
				secret = getText();
			else if (isCurrentPath(authTokenPath))
				authToken = getText();
			else if (isCurrentPath(sessionPrefixPath))
				sessionIdentifierPrefix = getText();
			else if (isCurrentPath(dialerIdPath))
				dialerId = getText();
			else if (isCurrentPath(dsStatusPath))
				dsResponseStatus = getText();
			else if (isCurrentPath(dsErrMsgPath))
				dsResponseMsg = getText();
			else if (isCurrentPath(dsErrCodePath))
				dsResponseCode = getText();
		}
		// True is returned for every event, whether or not the element was one of those read.
		return true;
	}

	/**
	 * Each getter hands back the last stored text unchanged, or null when that element never
	 * appeared.
	 */
	public String getStatus() { return status; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getPrefix() { return prefix; }
	public String getDomain() { return domain; }
	public String getCredType() { return credType; }
	public String getActivationEmail() { return activationEmail; }
	public String getSecret() { return secret; }
	public String getAuthToken() { return authToken; }
	public String getSessionIdentifierPrefix() { return sessionIdentifierPrefix; }
	public String getDialerId() { return dialerId; }
	public String getDSResponseStatus() { return dsResponseStatus; }
	public String getDSResponseMsg() { return dsResponseMsg; }
	public String getDSResponseCode() { return dsResponseCode; }
}
