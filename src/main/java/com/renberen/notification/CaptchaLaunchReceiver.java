/*
 * Opens the captcha screen for a broadcast, either at once or through a high-priority notification
 * that opens it on tap, and removes that notification on a dismiss broadcast. For a launch,
 * onReceive reads flags from the extras and checks that the wrapped intent resolves to an activity
 * in this package. It then wraps that intent in a PendingIntent and chooses between launchActivity
 * and showCaptchaNotification. The notification is always posted and cancelled under one fixed tag
 * and id pair, so a new post replaces the previous one.
 */
package com.renberen.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import com.renberen.R;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.log.Logger;

public class CaptchaLaunchReceiver extends BroadcastReceiver {

  private static final String NOTIFICATION_CHANNEL_ID = "Ui.SmartConnect.Notification.Channel";
  static final String BROADCAST_ACTION_LAUNCH_CAPTCHA = "com.renberen.LAUNCH_CAPTCHA";
  static final String BROADCAST_ACTION_DISMISS_CAPTCHA = "com.renberen.DISMISS_CAPTCHA";
  /**
   * Tag and id together identify the notification, so notify and cancel must both use this same
   * pair.
   */
  static final int CAPTCHA_NOTIFICATION_ID = 52;
  private static final String CAPTCHA_NOTIFICATION_TAG = "Ui.SMC.CaptchaNotification";

  /**
   * Returns null when the icon is not a BitmapDrawable (the cast throws) or the lookup fails, and
   * the caller then leaves out the large icon.
   */
  private Bitmap getAppIcon(Context context) {
    Bitmap appIcon = null;
    try {
      appIcon = ((BitmapDrawable) context.getPackageManager().getApplicationIcon(context.getApplicationInfo()))
          .getBitmap();
    } catch (Exception e) {
      Log.e("RENBEREN.CaptchaReceiver", e.getMessage());
    }
    return appIcon;
  }

  private void launchActivity(Context context, Intent intent) {
    context.startActivity(intent);
  }

  /**
   * Checks that the intent resolves to an activity whose package is this app's, then pins that
   * resolved component into the intent so it is launched explicitly. A null intent or no match
   * gives false and leaves the intent unchanged.
   */
  private boolean isOwnActivity(Context context, Intent intent) {
    if (intent == null) {
      return false;
    }
    ComponentName component = intent.resolveActivity(context.getPackageManager());
    if (component == null || !context.getPackageName().equals(component.getPackageName())) {
      return false;
    }
    intent.setComponent(component);
    return true;
  }

  private void showCaptchaNotification(Context context, String ssid, Intent notificationIntent, PendingIntent pendingIntent) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      // Channels are required from Android O on; creating one with an id that already exists does
      // not add a second channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String appLabel = getAppLabel(context);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appLabel, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
      }
      String title = context.getResources().getString(R.string.captcha_description, ssid);
      Notification.Builder notificationBuilder =
          new Notification.Builder(context)
              .setContentTitle(title)
              .setContentIntent(pendingIntent)
              .setSmallIcon(R.drawable.notification_icon)
              .setAutoCancel(true)
              .setDefaults(
                  Notification.DEFAULT_ALL);
      Bitmap appIcon = getAppIcon(context);
      if (appIcon != null) {
        notificationBuilder.setLargeIcon(appIcon);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
      }
      // Builder.build() exists only from Jelly Bean, so older releases use getNotification().
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        manager.notify(CAPTCHA_NOTIFICATION_TAG, CAPTCHA_NOTIFICATION_ID, notificationBuilder.getNotification());
      } else {
        manager.notify(CAPTCHA_NOTIFICATION_TAG, CAPTCHA_NOTIFICATION_ID, notificationBuilder.build());
      }
    } else {
      // With no notification service, the captcha activity is started directly instead.
      launchActivity(context, notificationIntent);
    }
  }

  /**
   * Uses the label resource when labelRes is set, otherwise nonLocalizedLabel; any exception, such
   * as a null nonLocalizedLabel, leaves the empty default.
   */
  private String getAppLabel(Context context) {
    String appLabel = "";
    try {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int stringId = applicationInfo.labelRes;
      appLabel = (stringId == 0) ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    } catch (Exception e) {
      Log.e("RENBEREN.CaptchaReceiver", e.getMessage());
    }
    return appLabel;
  }

  private void dismissCaptchaNotification(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.cancel(CAPTCHA_NOTIFICATION_TAG, CAPTCHA_NOTIFICATION_ID);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(BROADCAST_ACTION_LAUNCH_CAPTCHA)) {
          // Each missing flag counts as false, so an intent without foreground data falls through
          // to a direct launch.
          boolean hasForegroundInfo = intent.getBooleanExtra("hasForegroundData", false);
          boolean isForeground = intent.getBooleanExtra("isForeground", false);
          boolean isUserInitiatedConnection = intent.getBooleanExtra("inherited", false);
          String ssid = intent.getStringExtra("ssid");
          Logger logger = (Logger) intent.getParcelableExtra(CaptchaActivity.EXTRA_LOGGER);
          if (logger != null) {
            logger.info(
                String.format(
                    "hasForegroundInfo = %s, isForeground = %s, isUserInitiatedConnection = %s", hasForegroundInfo, isForeground, isUserInitiatedConnection));
          }
          Intent notificationIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
          // Besides checking, this call sets the explicit component on notificationIntent, and
          // that changed intent is used for both the PendingIntent and the launches below.
          if (!isOwnActivity(context, notificationIntent)) {
            Log.e("RENBEREN.CaptchaReceiver", "Intent does not target an activity of this application");
            return;
          }
          // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent for the same
          // intent and replaces its extras, and from M it is marked immutable.
          PendingIntent pendingIntent =
              PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                  | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
          // Only hasForegroundData true with both isForeground and inherited false shows a
          // notification, e.g. true, false, false; every other combination opens the activity at
          // once.
          if (hasForegroundInfo) {
            if (isForeground) {
              launchActivity(context, notificationIntent);
            } else if (isUserInitiatedConnection) {
              launchActivity(context, notificationIntent);
            } else {
              showCaptchaNotification(context, ssid, notificationIntent, pendingIntent);
            }
          } else {
            launchActivity(context, notificationIntent);
          }
        } else if (action.equals(BROADCAST_ACTION_DISMISS_CAPTCHA)) {
          dismissCaptchaNotification(context);
        }
      }
    }
  }
}
