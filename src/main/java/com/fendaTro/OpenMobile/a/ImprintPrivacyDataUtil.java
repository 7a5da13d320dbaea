/*
 * Looks up imprint and data-privacy text by resource key, first from the Partner origin of
 * NotificationsManager and then from the iPass origin. It returns an empty string when neither
 * origin has content. The presence checks reuse the same lookup, so each check fetches the text
 * again.
 */
package com.fendaTro.OpenMobile.a;

import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.Origin;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.OmLogger;

public class ImprintPrivacyDataUtil
{
	private static final int TYPE_IMPRINT = 1;

	private static final int TYPE_DATAPRIVACY = 2;

	private static String loadFile(final int type)
	{
		final String key = fileKey(type);
		String content = NotificationsManager.getInstance()
				.getResourceValue(Origin.Partner, key);
		if (StringUtil2.isNullOrEmpty(content))
		{
			OmLogger.v("OM.ImprintPrivacyDataUtil",
					"file not found in Partner " + key);
			// try omclientconfig file
			content = NotificationsManager.getInstance().getResourceValue(
					Origin.iPass, key);
			if (StringUtil2.isNullOrEmpty(content))
			{
				OmLogger.v("OM.ImprintPrivacyDataUtil",
						"file not found in omclientconfig : " + key);
				// Turning a null result into "" lets callers use the string without a null check.
				content = "";
			}
		}
		return content;
	}
	
	private static boolean hasFile( final int type)
	{
		return !StringUtil2.isNullOrEmpty(loadFile(type));
	}
	
	private static String fileKey(final int type)
	{
		// Any type other than TYPE_IMPRINT maps to the data-privacy key, not only
		// TYPE_DATAPRIVACY.
		return type == TYPE_IMPRINT ? "WFM.Imprint"
				: "WFM.DataPrivacy";
	}
	
	public static String getImprintFile()
	{
		return loadFile(TYPE_IMPRINT);
	}

	public static String getDataPrivacyFile()
	{
		return loadFile(TYPE_DATAPRIVACY);
	}
	
	public static boolean isImprintFilePresent()
	{
		return hasFile(TYPE_IMPRINT);
	}


	public static boolean isDataPrivacyFilePresent()
	{
		return hasFile(TYPE_DATAPRIVACY);
	}
}
