/*
 * Declares, as method signatures only, what a notification handler has to provide. This covers
 * showing and dismissing alerts, with results passed back through AlertCallback. It covers
 * reacting to update, registration, suspension, deactivation and roaming events, and handling a
 * pre-connect WifiNetwork. It also covers building or launching the Aca screens from string lists.
 * Implementations also take on the Notifiable and NotificationConfig contracts.
 */
package com.sollevel.notification;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public interface NotificationHandler extends Notifiable, NotificationConfig
{
	/**
	 * The boolean result and the choice between onAccept and onDefault are left to the
	 * implementation.
	 */
	boolean showAlert(String msg, AlertCallback callback);
	void handleUpdate();
	void handleNotifications();

 	void handleDeviceRegistrationStatusChange(int deviceTriggerStatus, boolean rejected);

    void dismissAlert(String message);

    Intent handleUserSuspendedInActivated();

    void handleUserSuspendedInDeactivated();

    void handleProvisionDeactivated();
    
    String getNotificationsVersion();

    List<String> getDependentPartnerFiles( String toBePartner, List<String> toBeUpgradeNotificationsFiles );

    void handleRoamServerUser();

    boolean handlePreConnectEvent(WifiNetwork preConnectEventData);

    Class getWifiSessionLimitHandler();

    void deleteHotspotDb(Context context);

    void handleDeactivated();

    void launchAcaSucceededActivity();

    void launchAcaEmailVerifiedActivity(ArrayList<String> arrayList);

    void launchAcaDeactivatedActivity();

    Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> arrayList);

    Intent makeAcaEmailRequiredIntent(ArrayList<String> arrayList);

    void launchEmailVerificationStartActivity(ArrayList<String> arrayList);

    void handleAcaSucceeded();
}
