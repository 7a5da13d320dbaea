package com.fendaTro.OpenMobile.Ui.notification;

import com.fendaTro.OpenMobile.App;
import com.sollevel.config.UserPreferences;

/**
 * Manages various policy aspects regarding notifications
 */
public class NotificationPolicy
{
    /**
     * whether the specified NotificationCategory is enabled
     * @param nc
     * @return true when nc is enabled
     */
    private static boolean isEnabledFor(NotificationCategory nc) 
    {
        boolean result = false;
        // A null category makes this switch throw NullPointerException.
        switch (nc) {
            case General:
                result = UserPreferences.getInstance(App.getContext()).isAllNotificationsEnabled();
                break;
            case Critical: 
                result = true;
                // "Critical" messages cannot be prevented
                break;
            // Every category other than General and Critical follows the important-notifications
            // preference.
            default:
                     result = UserPreferences.getInstance(App.getContext()).isImportantNotificationsEnabled(); 
        }
        return result;
    }

    /**
     * whether notifications of the specified category can be shown on the system
     * @param nc
     * @return true when notifications of nc can be shown
     */
    public static boolean canShow(NotificationCategory nc) 
    {
        return isEnabledFor(nc);
    }
}
