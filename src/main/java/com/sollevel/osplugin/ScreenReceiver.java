/*
 * Converts the system screen broadcasts into OMScreenEvent objects passed to broadcastEvent, after
 * the base receiver's own onReceive has run.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.util.OmLogger;

/**
 * Forwards screen on/off as OMScreenEvent on the main thread.
 */
class ScreenReceiver extends OsEventReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && intent.getAction() != null)
      {
         String action = intent.getAction();
         if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
         {
            // Only the two screen actions get here, so any action other than SCREEN_ON means the
            // screen went off.
            boolean screenOn = action.equals(Intent.ACTION_SCREEN_ON);
            OmLogger.debug("OM.OSEventReceiver", "screen on: ", screenOn);
            broadcastEvent(new OMScreenEvent(screenOn));
         }
      }
   }
}
