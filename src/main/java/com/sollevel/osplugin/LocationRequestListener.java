/*
 * Subscribes to location-request events and applies each event's intervals and displacement to the
 * shared LocationSettingsRequester, then asks it to register. The priority is always set to
 * balanced power accuracy, whatever the event carries.
 */
package com.sollevel.osplugin;

import android.content.Context;

import com.sollevel.activation.LocationPriority;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.location.LocationSettingsRequester;
import com.sollevel.subscriber.EventSubscriber;

public class LocationRequestListener extends EventSubscriber<OMLocationRequestEvent>
{
   private Context context;

   LocationRequestListener(Context context)
   {
      this.context = context;
   }

   @Override
   public void onEvent(OMLocationRequestEvent event)
   {
      if (event != null)
      {
         long fastestInterval = event.getFastestInterval();
         long interval = event.getInterval();
         float displacement = event.getDisplacement();
         boolean monoUpdate = event.isMonoUpate();
         LocationSettingsRequester locationSettingsRequester = LocationSettingsRequester.getInstance(context);
         // A zero or negative displacement is not applied, so the requester keeps its previous
         // smallest displacement.
         if (displacement > 0)
         {
            locationSettingsRequester.setSmallestDisplacement(displacement);
         }
         locationSettingsRequester.setFastestInterval(fastestInterval);
         locationSettingsRequester.setInterval(interval);
         locationSettingsRequester.setPriority(LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY);
         // The settings are applied before this call so the registration uses them.
         locationSettingsRequester.register(monoUpdate, event.isForceUpdate());
      }
   }
}
