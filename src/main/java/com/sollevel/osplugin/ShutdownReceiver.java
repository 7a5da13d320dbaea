package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMShutdownEvent;

/**
 * Forwards the device shutdown as OMShutdownEvent, so usage counters are saved before power off.
 */
class ShutdownReceiver extends OsEventReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      super.onReceive(context, intent);
      if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
      {
         broadcastEvent(new OMShutdownEvent());
      }
   }
}
