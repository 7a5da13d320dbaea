/*
 * Supplies a fallback NotificationHandler for the SmartConnect SDK in which nearly every callback
 * does nothing. Queries return fixed answers: empty lists and strings, blank Intents, null, false
 * for pre-connect and true for alerts. The only callback with any work is handleDeactivated, which
 * tears down configuration, activity detection and the SQM helper and reports provisioning as not
 * completed. The context given to the constructor is used only for that teardown.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.diagnostics.SqmConnectionHelper;
import com.sollevel.notification.AlertCallback;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.util.ActivityDetectionUtil;

import java.util.ArrayList;
import java.util.List;

class DefaultSmartConnectCallbacks implements NotificationHandler {
    private Context context;
    DefaultSmartConnectCallbacks(Context context) {
        this.context = context;
    }
    @Override
    public void deleteHotspotDb(Context context) {
    }

    @Override
    public void dismissAlert(String alert) {
    }

    @Override
    public List<String> getDependentPartnerFiles(String partner, List<String> files) {
        // Ignores both arguments and returns a new empty list on each call.
        return new ArrayList<>();
    }

    @Override
    public String getNotificationsVersion() {
        return "";
    }
    @Override
    public Class getWifiSessionLimitHandler(){
        // Supplies no handler class.
        return  null;
    }

    @Override
    public void handleAcaSucceeded() {
    }

    /**
     * Uninitializes the config manager and activity detection, tells the SDK provisioning did not
     * complete, then releases the SQM helper for the context saved at construction.
     */
    @Override
    public void handleDeactivated() {

        ConfigManager.uninitialize();
        ActivityDetectionUtil.uninitialize();
        SmartConnectSdk.sendProvisionCompleted(false);
        SqmConnectionHelper.getInstance(this.context).uninitialize();
    }

    @Override
    public void handleDeviceRegistrationStatusChange(int status, boolean registered) {
    }

    @Override
    public void handleNotifications() {
    }

    @Override
    public boolean handlePreConnectEvent(WifiNetwork network) {
        // Returns false for every network.
        return false;
    }

    @Override
    public void handleProvisionDeactivated() {
    }

    @Override
    public void handleRoamServerUser() {
    }

    @Override
    public void handleUpdate() {
    }

    @Override
    public Intent handleUserSuspendedInActivated() {
        return new Intent();
    }

    @Override
    public void handleUserSuspendedInDeactivated() {
    }

    @Override
    public void launchAcaDeactivatedActivity() {
    }

    @Override
    public void launchAcaEmailVerifiedActivity(ArrayList<String> extras) {
    }

    @Override
    public void launchAcaSucceededActivity() {
    }

    @Override
    public void launchEmailVerificationStartActivity(ArrayList<String> extras) {
    }

    @Override
    public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> extras) {
        return new Intent();
    }

    @Override
    public Intent makeAcaEmailRequiredIntent(ArrayList<String> extras) {
        return new Intent();
    }

    @Override
    public boolean showAlert(String alert, AlertCallback callback) {
        // Reports every alert as shown without displaying it or invoking the callback.
        return true;
    }

}
