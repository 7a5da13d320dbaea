package com.fendaTro.OpenMobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;

/**
 * Runs the notification checks that NotificationHelper and BootCompletedReceiver ask for.
 * It is enqueued as job 10340 (WorkDispatcher) and, from the screen-on check, started as a
 * foreground service; while started that way isForeground stays true.
 *   service_type 1: not on Wi-Fi, scan so that the networks-available notifications are refreshed.
 *   service_type 4: on the Wi-Fi network_ssid, test its connectivity while it is still the active one.
 *   no service_type (boot): resume the schedule: re-arm a running snooze (the reboot cleared
 *   its alarm), else scan at once.
 */
public class NotificationService extends JobIntentService
{
    private static final String TAG = "OM.NotificationService";

    static final String CHANNEL_ID = "Ui.SmartConnect.NotificationService.Channel";

    static final int FOREGROUND_ID = 10340;

    public static final int SERVICE_TYPE_SCAN = 1;

    public static final int SERVICE_TYPE_CONNECTED = 4;

    public static volatile boolean isForeground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Before Android O, JobIntentService queues started intents itself.
            return super.onStartCommand(intent, flags, startId);
        }
        // Started with startForegroundService: JobIntentService ignores such starts from
        // Android O on, so the work runs here, in the foreground.
        isForeground = true;
        startForeground(FOREGROUND_ID, buildForegroundNotification(this));
        final Intent work = intent;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onHandleWork(work);
                }
                finally
                {
                    isForeground = false;
                    stopForeground(true);
                    stopSelf(startId);
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        int serviceType = intent.getIntExtra("service_type", 0);
        OmLogger.info(TAG, "notification check, service_type " + serviceType);
        switch (serviceType)
        {
            case SERVICE_TYPE_SCAN:
                ConnectionUtil2.startScanForNetworks();
                break;
            case SERVICE_TYPE_CONNECTED:
                String ssid = intent.getStringExtra("network_ssid");
                Network2 active = ConnectionUtil2.getActiveNetwork();
                if (ssid != null && active instanceof WifiNetwork && ssid.equals(((WifiNetwork) active).getSsid()))
                {
                    ConnectionUtil2.testConnectivity();
                }
                else
                {
                    OmLogger.info(TAG, "network " + ssid + " is no longer active, scanning");
                    ConnectionUtil2.startScanForNetworks();
                }
                break;
            default:
                // After boot: a snooze still running is armed again, otherwise the networks
                // around are checked at once.
                ScanNotificationProcessor.getInstance().resetSnoozeNotification();
                if (!UserPreferences.getInstance(this).getNotificationSnoozeState())
                {
                    ConnectionUtil2.startScanForNetworks();
                }
                break;
        }
    }

    static android.app.Notification buildForegroundNotification(Context context)
    {
        CharSequence name = context.getString(com.bramevel.ui.R.string.entity_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(name)
                .setSmallIcon(R.drawable.notification_icon)
                .setOngoing(true)
                .build();
    }
}
