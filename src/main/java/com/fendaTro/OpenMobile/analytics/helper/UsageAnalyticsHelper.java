package com.fendaTro.OpenMobile.analytics.helper;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;
import com.sollevel.events.OMUsageLimitSetEvent;
import com.sollevel.util.OmLogger;

/**
 * Class to handle all the OMEevents for Usage Info as they arize
 */

public class UsageAnalyticsHelper {
	private ClientTracker analyticsSender;
	private static UsageAnalyticsHelper instance;
	/**
	 * Every usage event is sent with a value of 1.
	 */
	private long analyticsValue = 1;

	private UsageAnalyticsHelper(ClientTracker analyticsSender) {
		this.analyticsSender = analyticsSender;
	}

	/**
	 * when usage limt is reached then send analytics appropriately
	 *@param event - OMUsageLimitReachedEvent
	 */
	private void handleUsageLimitReached(OMUsageLimitReachedEvent event) {
		OmLogger.debug("OM.UsageAnalyticHelper", "sending analytics " + " Usage limit has been reached");

		// The label is always "true"; the event itself carries no other detail.
		String label = "true";
		analyticsSender.sendEvent(EventCategory.USAGE_LIMIT.toString().toLowerCase(), "Usage_Limit_Reached", label,
				analyticsValue);

	}

	/**
	 * when usage limit is set then send analytics appropriately
	 * 
	 */
	private void handleUsageLimitSet(OMUsageLimitSetEvent event) {
		// The limit is sent as String.valueOf, e.g. 2.5f becomes "2.5", and that string is used
		// both as the dimension value and as the event label.
		float usageLimit = event.getMDSLimit();
		OmLogger.debug("OM.UsageAnalyticHelper", "sending analytics " + "Usage limit is set - limit = ", usageLimit);
		// Unlike the limit-reached event, the category here is not lower-cased.
		analyticsSender.sendCustomDimensionWithEvent(CustomDimension.Usage_Limit.index(), String.valueOf(usageLimit),
				EventCategory.USAGE_LIMIT.toString(), "Usage_Limit_Set", String.valueOf(usageLimit), analyticsValue);

	}

	/**
	 * Later calls return the existing instance and ignore the tracker passed in.
	 */
	public static UsageAnalyticsHelper getInstance(ClientTracker analyticsSender) {
		if (instance == null)
			instance = new UsageAnalyticsHelper(analyticsSender);

		return instance;
	}

	/**
	 * All the incoming OMEvents for Usage Analytic helper are
	 * handled here by type
	 */

	public void handleEvent(OMEvent event) {
		// Only the two usage-limit event types are handled; anything else is ignored.
		if (event instanceof OMUsageLimitSetEvent)
			handleUsageLimitSet((OMUsageLimitSetEvent) event);
		else if (event instanceof OMUsageLimitReachedEvent)
			handleUsageLimitReached((OMUsageLimitReachedEvent) event);
	}
}
