package com.sollevel.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollevel.AppResources;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

import java.util.Map;

/**
 * The ClientTracker supports the following...<br>
 * <ol>
 *  <li>The option to turn off App Analytics collection.</li>
 *  <li>The option to enable auto activity tracking.</li>
 *  <li>Reporting of the app's uncaught exceptions.</li>
 * </ol>
 *
 * Based on the public API of the {@link Tracker} this class encapsulates its functionality to support the following...<br>
 * <ol>
 *  <li>Screen View data</li>
 *  <li>Event data</li>
 *  <li>Custom Dimensions data</li>
 *  <li>The option to auto tracking</li>
 * </ol>
 */
public class ClientTracker {

    /**
     * Both fields are static, so the most recently constructed ClientTracker sets them for every
     * instance.
     */
    private static Tracker tracker;
    protected static Context context;
    private static String TAG = "OM.ClientTracker";

    /**
     * Creates a Google Analytics Tracker with the app's tracking id, or with the SDK's tracking id
     * when the app is branded, and installs the exception reporter.
     * @param context  Cannot be a null reference
     * @param isAutoActivityTrackingEnabled whether automatic activity tracking is enabled
     */
    public ClientTracker(final Context context, final boolean isAutoActivityTrackingEnabled){
        ClientTracker.context = context;

        GoogleAnalytics tracker_service =  GoogleAnalytics.getInstance(context);
        // Branded builds report under the SDK tracking id instead of the app id.
        if(!AppUtil.isBranded(context)) {
            this.tracker = tracker_service.newTracker(this.context.getResources().getString(AppResources.StringRes.ga_trackingId));
        } else {
            this.tracker = tracker_service.newTracker(this.context.getResources().getString(AppResources.StringRes.sdk_trackerId));
        }

        // The exception reporter is installed before auto activity tracking is enabled.
        installExceptionReporter();

        // Auto activity tracking is only ever turned on here. A false argument leaves the
        // tracker's current setting unchanged.
        if(isAutoActivityTrackingEnabled == true) {
            this.tracker.enableAutoActivityTracking(true);
        }
    }

    /**
     * Installs an ExceptionReporter, wrapping the current default handler, that sends uncaught
     * exceptions of the application to Analytics.
     */
    private void installExceptionReporter(){
        try {
            // The current default handler is wrapped, so it still receives each exception after it
            // is reported. Each construction wraps whatever handler is current at that time.
            ExceptionReporter exReporter =
                    new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), context);
            exReporter.setExceptionParser(new ThreadExceptionDescriber());
            Thread.setDefaultUncaughtExceptionHandler(exReporter);
        }
        catch (Exception e)
        {
            // A failure here is only logged. Construction still completes, but uncaught exceptions
            // are not reported.
            OmLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Sets the app to opt out of data collection.
     * No hits are sent if true.
     * @param disableTracking whether to opt out
     */
    public void setAppOptOut(boolean disableTracking)
    {
        OmLogger.debug(TAG, new Object[]{"OptOut=", Boolean.toString(disableTracking)});
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        boolean trackerOptedOut;
        trackerOptedOut = ga.getAppOptOut();
        // Nothing is changed when the requested state already matches the current opt-out state.
        if(trackerOptedOut != disableTracking) {
            ga.setAppOptOut(disableTracking);
            if (disableTracking)
            {
                // A negative period turns off automatic dispatch while opted out.
                ga.setLocalDispatchPeriod(-1);
            }
            else
            {
                // Hits queued while opted out are flushed first, then dispatch resumes every 60
                // seconds.
                ga.dispatchLocalHits();
                ga.setLocalDispatchPeriod(60);
            }
        }
    }

    /**
     * Sends a single event to Google Analytics.
     *
     * @param category event category
     * @param action event action
     * @param label event label
     * @param value Cannot be null reference
     */
    public void sendEvent(String category, String action,
                             String label, Long value){
        // setValue takes a primitive long, so a null value throws NullPointerException while
        // unboxing.
        HitBuilders.EventBuilder trackedEvent = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value);
        // Exceptions from building or sending propagate to the caller. This method has no catch.
        this.tracker.send(trackedEvent.build());
    }

    /*
     * Sends a screen view hit with each entry of the map set as a custom dimension of the hit.
     *
     * @param Map containing key/value pairs representing an id of a custom dimension and its value.
     *        Must not be null.
     */
    public void sendCustomDimension(final Map<Integer, String> mapOfKeyToValues) {
        try {
            HitBuilders.ScreenViewBuilder tracking_data_with_custom_dimensions = new HitBuilders.ScreenViewBuilder();
            for (Map.Entry<Integer, String> pairs : mapOfKeyToValues.entrySet()) {
                tracking_data_with_custom_dimensions.setCustomDimension(pairs.getKey(), pairs.getValue());
            }
            this.tracker.send(tracking_data_with_custom_dimensions.build());
        } catch (IllegalStateException exc) {
                OmLogger.error(TAG, exc.getMessage());
        }
    }

    /**
     * Send a custom dimension value to the Google Analytics server.
     * @param key  Identifies the Google Analytics custom dimension.
     * @param valueOfDimension value of the custom dimension; can be null
     */
    public void sendCustomDimension(final int key, final String valueOfDimension)
    {
        // key is the custom dimension index. The dimension goes out on its own screen view hit.
        HitBuilders.ScreenViewBuilder custom_dimension = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(key, valueOfDimension);
        this.tracker.send(custom_dimension.build());
    }

    /**
     * Sets the screen name on the tracker and sends a screen view to the Google Analytics server.
     *
     * @param screenName name of the screen
     */
    public void sendScreenView(String screenName){

        try{
            // The screen name stays on the tracker, so later hits from this tracker carry it too.
            this.tracker.setScreenName(screenName);
            this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch(Exception exce){
            // Any failure is logged and swallowed, so callers never see an exception from a screen
            // view.
            OmLogger.error(TAG, exce.getMessage());
        }
    }


    /**
     * This will send an event together with a custom dimension value
     * to Google Analytics.
     */
    public void sendCustomDimensionWithEvent(final int key,
                                                final String valueOfDimension,
                                                final String category,
                                                final String action,
                                                final String label,
                                                final Long value)
    {
        // The dimension rides on the event hit rather than on a separate screen view. As in
        // sendEvent, a null value throws while unboxing.
        HitBuilders.EventBuilder gaEventTrackBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .setCustomDimension(key, valueOfDimension);
        tracker.send(gaEventTrackBuilder.build());
    }

    // Activity start and stop are not tracked.
    public void sendActivityStart(Activity context){ }
    public void sendActivityStop(Activity context){ }
}
