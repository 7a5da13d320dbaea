/*
 * Maps each connection event to one tracker call. handleEvent tests the event's type in a fixed
 * else-if order, and only the first matching branch runs. Activation and pre-connect events use
 * sendCustomDimensionWithEvent, which sends a custom dimension along with the event. The other
 * types use plain sendEvent. The single instance holds only the tracker and keeps nothing between
 * events. An event that matches no branch, null included since instanceof is false for null, is
 * only logged.
 */
package com.sollevel.analytics.handlers;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.util.OmLogger;

/**
 * Sends the connection analytics events (activation, captcha, pre-connect, profile update and
 * replacement, preferred networks) to the tracker, in the CONNECTION category with a value of 1.
 */
public class ConnectionAnalyticsHandler {

    private static final String TAG = "OM.ConnectionAnalyticsHandler";
    private static ConnectionAnalyticsHandler instance;
    private final ClientTracker tracker;
    /**
     * Value sent with most events. Captcha events send their time difference instead, and
     * preferred-networks events send the list size.
     */
    private final long analyticsValue = 1;

    private ConnectionAnalyticsHandler(ClientTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Later calls return the existing instance and ignore the arguments.
     */
    public static synchronized ConnectionAnalyticsHandler getInstance(Context context, ClientTracker tracker) {
        // The handler is created lazily on the first call. Because the method is synchronized,
        // concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new ConnectionAnalyticsHandler(tracker);
        }
        return instance;
    }

    public void handleEvent(OMEvent event) {
        String category = EventCategory.CONNECTION.toString();
        if (event instanceof OMActivationEvent) {
            OMActivationEvent activation = (OMActivationEvent) event;
            String mode = String.valueOf(activation.getActivationMode());
            // Worked example: a successful URL_DRIVEN profile update is sent with dimension index
            // 3 (Activation_Params, ordinal 2 plus 1), dimension value "URL_DRIVEN", action
            // "Profile_Update" and label "success".
            String action = activation.isUpdate() ? "Profile_Update" : "Activation";
            String label = activation.isSuccess() ? "success" : "failure";
            tracker.sendCustomDimensionWithEvent(CustomDimension.Activation_Params.index(), mode, category, action,
                    label, analyticsValue);
        } else if (event instanceof OMConnectionCaptchaEvent) {
            OMConnectionCaptchaEvent captcha = (OMConnectionCaptchaEvent) event;
            // The action is "Captcha_" followed by the status text, the label is the SSID, and the
            // value is the captcha time difference rather than 1.
            tracker.sendEvent(category, "Captcha_" + captcha.getCaptchaStatus(), captcha.getSsid(),
                    captcha.getCaptchaDiffTime());
        } else if (event instanceof OMPreConnectEvent) {
            OMPreConnectEvent preConnect = (OMPreConnectEvent) event;
            // A pre-connect event without a network gets an empty label instead of failing on
            // getSSID.
            String ssid = preConnect.getWifiNetwork() != null ? preConnect.getWifiNetwork().getSSID() : "";
            tracker.sendCustomDimensionWithEvent(CustomDimension.Connection_Params.index(),
                    String.valueOf(preConnect.getConnectionMode()), category, "Pre_Connect", ssid, analyticsValue);
        } else if (event instanceof OMUpdateNetworkEvent) {
            tracker.sendEvent(category, "Manual_Profile_Update",
                    String.valueOf(((OMUpdateNetworkEvent) event).getUpdateNetworkAction()), analyticsValue);
        } else if (event instanceof OMReplaceProfileEvent) {
            tracker.sendEvent(category, "Replace_Profile",
                    String.valueOf(((OMReplaceProfileEvent) event).getReplaceState()), analyticsValue);
        } else if (event instanceof OMPreferredNetworksEvent) {
            java.util.List<String> preferred = ((OMPreferredNetworksEvent) event).getPreferredList();
            // The label is null. A null list counts as 0 networks, and a list of three SSIDs sends
            // the value 3.
            tracker.sendEvent(category, "Preferred_Networks", null, (long) (preferred == null ? 0 : preferred.size()));
        } else {
            // Logs the class name of the unhandled event, or null when the event itself is null.
            OmLogger.debug(TAG, "ignored ", event == null ? null : event.getClass().getName());
        }
    }
}
