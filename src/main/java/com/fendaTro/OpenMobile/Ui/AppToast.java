package com.fendaTro.OpenMobile.Ui;

import android.content.Context;

import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.NotificationPolicy;
import com.sollevel.visibility.AppVisibilityHelper;

/**
 * Base class that to show toasts. To show toasts application wide
 * use this class instead of using Toast class directly. This class 
 * handles deciding whether or not to show the toast based on app's
 * notification policy.
 */

public abstract class AppToast
{
	/**
	 * Subclasses change this to pick which notification policy applies.
	 */
	protected NotificationCategory category = NotificationCategory.General;
	/**
	 * Consult the notification policy to decide whether or not to show a toast
	 **/
	protected boolean canShow() 
	{
		// In the foreground a toast is always allowed. In the background the policy for this
		// category decides.
		return (AppVisibilityHelper.isAppInForeground() || NotificationPolicy.canShow(category));
	}
	public abstract AppToast makeText(Context context, String name, int duration);
	public abstract AppToast makeText(Context context, int resId, int duration);
	public abstract void show();
}
