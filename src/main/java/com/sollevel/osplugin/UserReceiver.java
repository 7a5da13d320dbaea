package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.util.OmLogger;

/**
 * A switch of the device user. While another user is in the foreground this user's screen is
 * not shown, so the switch is forwarded like a screen change (OMScreenEvent): off when this user
 * goes to the background, on when it comes back.
 */
class UserReceiver extends OsEventReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && intent.getAction() != null)
      {
         String action = intent.getAction();
         if (action.equals(Intent.ACTION_USER_BACKGROUND) || action.equals(Intent.ACTION_USER_FOREGROUND))
         {
            boolean foreground = action.equals(Intent.ACTION_USER_FOREGROUND);
            OmLogger.debug("OM.OSEventReceiver", "user in foreground: ", foreground);
            broadcastEvent(new OMScreenEvent(foreground));
         }
      }
   }
}
