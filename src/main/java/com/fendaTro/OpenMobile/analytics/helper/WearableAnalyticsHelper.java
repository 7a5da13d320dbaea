package com.fendaTro.OpenMobile.analytics.helper;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMGearNetworkConnectEvent;
import com.sollevel.events.OMGearNetworkNotifyEvent;
import com.sollevel.events.OMGearPairedEvent;
import com.sollevel.util.OmLogger;

/**
 * Class to handle all the events of the gear device to
 * log corresponding analytics for the event.
 */

public class WearableAnalyticsHelper {
	private ClientTracker analyticsSender;
	private static WearableAnalyticsHelper instance;
	/**
	 * Computed once per instance and shared by all three gear events.
	 */
	private String category=EventCategory.WEARABLE.toString().toLowerCase();
	
	/**
	 * Every gear event is sent with a value of 1.
	 */
	private long analyticsValue = 1;

	private WearableAnalyticsHelper(ClientTracker analyticsSender) {
		this.analyticsSender = analyticsSender;
	}

	/**
	 * when the user clicks on the network to connect on gear device then send
	 * analytics appropriately
	 * */
	private void handleGearNetworkConnect(OMGearNetworkConnectEvent event) {
		if ((event instanceof OMGearNetworkConnectEvent)) {
			OmLogger.debug("OM.WearableAnalyticsHelper", "sending analytics "
					+ "when user has clicked on the network to connect");
			// The SSID chosen on the gear device is the label.
			String label = event.getSsid();
			analyticsSender.sendEvent(category, "gear_network_connect", label, analyticsValue);

		}

	}

	/**
	 * when the gear device is notified with a message of ssid for the available
	 * wifi network then send analytics appropriately
	 * */
	private void handleGearNetworkNotify(OMGearNetworkNotifyEvent event) {
		if ((event instanceof OMGearNetworkNotifyEvent)) {
			OmLogger.debug("OM.WearableAnalyticsHelper", "sending analytics "
					+ "when the gear device is notified with a ssid");
			// The label is the SSID the gear device was notified about.
			String label = event.getSsid();
			analyticsSender.sendEvent(category, "gear_network_notification", label, analyticsValue);

		}

	}

	/**
	 * when the handheld is paired with the gear device then send analytics
	 * appropriately
	 * 
	 * */
	private void handleGearPaired(OMGearPairedEvent event) {
		if ((event instanceof OMGearPairedEvent)) {

			OmLogger.debug("OM.WearableAnalyticsHelper", "sending analytics "
					+ "when handheld is paired with gear device");
			// Pairing always produces the same action "gear" and label "paired".
			String label = "paired";
			analyticsSender.sendEvent(category, "gear", label, analyticsValue);

		}
	}

	/**
	 * Later calls return the existing instance and ignore the tracker passed in.
	 */
	public static WearableAnalyticsHelper getInstance(ClientTracker analyticsSender) {
		if (instance == null)
			instance = new WearableAnalyticsHelper(analyticsSender);

		return instance;
	}

	/**
	 * All the incoming OMEvents for Wearable Analytic helper are
	 * handled here by type
	 * 
	 */
	public void handleEvent(OMEvent event) {
		// The first matching branch wins, so an event of more than one gear type is handled once,
		// in this order; other events are ignored.
		if (event instanceof OMGearPairedEvent)
			handleGearPaired((OMGearPairedEvent) event);
		else if (event instanceof OMGearNetworkNotifyEvent)
			handleGearNetworkNotify((OMGearNetworkNotifyEvent) event);
		else if (event instanceof OMGearNetworkConnectEvent)
			handleGearNetworkConnect((OMGearNetworkConnectEvent) event);

	}
}
