/*
 * Wraps Context receiver registration and records each registered receiver in a static map shared
 * by every caller, including the OsIntentRegistrar subclass, so callers can ask whether a receiver
 * is already registered. Register calls add an entry, and unregisterReceiver removes it after the
 * system call returns.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sollevel.util.OmLogger;

import java.util.HashMap;

class IntentHelper
{
   private static String logTag = "OM.IntentHelper";

   /**
    * Values are only ever set to true, so the presence of a key is what marks a receiver as
    * registered.
    */
   private static HashMap<OsEventReceiver, Boolean> registeredReceivers =
         new HashMap<OsEventReceiver, Boolean>();

   static void unregisterReceiver(Context context, OsEventReceiver receiver)
   {
      if (context != null && registeredReceivers != null)
      {
         // The map entry is removed only after this call returns, so if the system call throws,
         // the receiver stays recorded as registered.
         context.unregisterReceiver(receiver);
         // remove it from hash also
         if (registeredReceivers.containsKey(receiver))
         {
            registeredReceivers.remove(receiver);
         }
      }
   }

   static void registerReceiver(Context context,
                                OsEventReceiver receiver, IntentFilter filter)
   {
      if (receiver != null && filter != null)
      {
         // The returned intent is the current sticky broadcast matching the filter, or null when
         // there is none; here it is only logged.
         Intent ret = context.registerReceiver(receiver, filter);
         registeredReceivers.put(receiver, true);
         if (ret != null)
         {
            String action = ret.getAction();
            if (action != null)
            {
               OmLogger.debug(logTag, action + " is sticky");
            }
         }
      }
      else
      {
         OmLogger.error(logTag, "invalid parameter");
      }
   }

   static void registerReceiverWithHandler(Context context,
                                           OsEventReceiver receiver, IntentFilter filter, Handler handler)
   {
      if (receiver != null && filter != null)
      {
         // Works like registerReceiver, but onReceive runs on the given handler's thread, and
         // senders need no broadcast permission.
         Intent ret = context.registerReceiver(receiver, filter, null, handler);
         registeredReceivers.put(receiver, true);
         if (ret != null)
         {
            String action = ret.getAction();
            if (action != null)
            {
               OmLogger.debug(logTag, action + " is sticky");
            }
         }
      }
      else
      {
         OmLogger.error(logTag, "invalid parameter");
      }
   }

   /**
    * Returns false for a null receiver or one never recorded; otherwise it returns the stored
    * value, which is always true.
    */
   static boolean isReceiverRegistered(OsEventReceiver receiver)
   {
      // @formatter:off
      return receiver != null
             && registeredReceivers != null
             && registeredReceivers.containsKey(receiver)
            ? registeredReceivers.get(receiver)
            : false;
       // @formatter:on
   }
}
