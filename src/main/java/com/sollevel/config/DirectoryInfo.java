/*
 * Carries the settings of one directory, each passed in once through the constructor. Every field
 * is final and there are no setters, so a changed setting needs a new instance. toString gives a
 * short id-and-file label.
 */
package com.sollevel.config;

import com.sollevel.config.EngineConfigParser.AutoConnectMode;

/**
 * One network directory listed in the engine configuration: its id, the directory file, media
 * and account it belongs to, icon, USID use, authentication format and auto-connect settings.
 */
public class DirectoryInfo
{
	private final String directoryId;
	private final String dirFileName;
	private final String media;
	private final String account;
	private final String icon;
	/**
	 * Boolean settings are read through isUsidEnabled and getForcedAutoConnect; the two getter
	 * names follow different patterns.
	 */
	private final boolean usidEnabled;
	private final String authFormat;
	private final boolean forcedAutoConnect;
	/**
	 * Unlike the forced flag, this auto-connect setting is an AutoConnectMode value rather than a
	 * boolean.
	 */
	private final AutoConnectMode dirAutoConnect;

	public DirectoryInfo(String directoryId, String dirFileName, String media, String account, String icon,
			boolean usidEnabled, String authFormat, boolean forcedAutoConnect, AutoConnectMode dirAutoConnect)
	{
		this.directoryId = directoryId;
		this.dirFileName = dirFileName;
		this.media = media;
		this.account = account;
		this.icon = icon;
		this.usidEnabled = usidEnabled;
		this.authFormat = authFormat;
		this.forcedAutoConnect = forcedAutoConnect;
		this.dirAutoConnect = dirAutoConnect;
	}

	public String getDirectoryId() { return directoryId; }
	public String getDirFileName() { return dirFileName; }
	public String getMedia() { return media; }
	public String getAccount() { return account; }
	public String getIcon() { return icon; }
	public boolean isUsidEnabled() { return usidEnabled; }
	public String getAuthFormat() { return authFormat; }
	public boolean getForcedAutoConnect() { return forcedAutoConnect; }
	public AutoConnectMode getDirAutoConnect() { return dirAutoConnect; }

	/**
	 * Joins the id and the file name with a colon; for example, id "12" with file "dir.xml" gives
	 * "12:dir.xml", and a null part prints as "null".
	 */
	@Override
	public String toString()
	{
		return directoryId + ":" + dirFileName;
	}
}
