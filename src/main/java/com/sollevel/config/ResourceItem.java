package com.sollevel.config;

import java.io.File;

import android.content.Context;

import com.sollevel.http2.HttpUtil;
import com.sollevel.util.OmLogger;

/**
 * One resource listed in an update response (Profile, Directory, Policy, ...): its name, whether
 * the downloaded file is a zip to extract, and the URL it is downloaded from.
 */
public class ResourceItem
{
	private final String name;
	private final boolean compressed;
	private final String url;

	public ResourceItem(String name, boolean compressed, String url)
	{
		this.name = name;
		this.compressed = compressed;
		this.url = url;
	}

	public String getName()
	{
		return name;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The name the resource is stored under: the last path segment of its URL, or the resource
	 * name (with ".zip" when compressed) when the URL names no file.
	 */
	public String getFilename()
	{
		String path = url == null ? "" : url;
		int query = path.indexOf('?');
		if (query >= 0)
		{
			path = path.substring(0, query);
		}
		int slash = path.lastIndexOf('/');
		String file = slash >= 0 ? path.substring(slash + 1) : "";
		if (file.length() == 0 || path.indexOf("://") + 2 == slash)
		{
			file = compressed ? name + ".zip" : name;
		}
		return file;
	}

	/**
	 * Downloads the resource into the app directory of the given name.
	 * @return true when the whole file was written
	 */
	public boolean downloadToInternalMemory(Context context, String dirName)
	{
		File dir = context.getDir(dirName, Context.MODE_PRIVATE);
		File target = new File(dir, getFilename());
		boolean ok = HttpUtil.downloadFile(url, target.getPath());
		if (!ok)
		{
			OmLogger.e("OM.ResourceItem", String.format("download of %s failed", name));
		}
		return ok;
	}

	@Override
	public String toString()
	{
		return name + (compressed ? " (compressed) " : " ") + url;
	}
}
