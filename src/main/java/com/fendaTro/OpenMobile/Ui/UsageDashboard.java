/*
 * Fills a paged usage screen from one usage cache object: a meter with the billing period and days
 * left, a line graph, a per-app usage list and a list of recent connections. Every page is built
 * by populateUsage. onCreate calls it with a cache passed as the "data" intent extra, and onResume
 * calls it with UsageHelper's current data. A local broadcast receiver, registered in onResume and
 * unregistered in onPause, calls it again when the refresh action arrives. onViewChanged sets the
 * title on each page switch and shows or hides menu flags, tracking the one shown in menuFlags2 so
 * that onClear and later switches can hide it.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.Ui.view.AppUsageAdapter;
import com.fendaTro.OpenMobile.Ui.view.UsageConnectionAdapter;
import com.fendaTro.OpenMobile.Ui.view.UsageGraphView;
import com.fendaTro.OpenMobile.Ui.view.UsageMeterView;
import com.fendaTro.OpenMobile.Ui.view.UsageViews;
import com.fendaTro.OpenMobile.Ui.view.ViewIndicator;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConnectionRecord;
import com.sollevel.usage.AppUsage;
import com.sollevel.usage.BillingUtils;
import com.sollevel.usage.ConnectionLocation;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Usage screen with pages in UsageViews: usage meter with graph, app usage and recent connections.
 * Data comes from the usage cache (util.ConnectionRecord); a local broadcast refreshes it while the screen is in the
 * foreground.
 */
public class UsageDashboard extends BaseActivity implements
        UsageViews.ViewChangeListener {

    /**
     * Recomputed on every populateUsage call from the WiFi-only preference: true fills the meter
     * region, false hides it.
     */
    private boolean showUsageMeter = true;
    /**
     * Assigned from the cache's start location in populateUsage and read later by
     * getUsagePercentage, so the percentage is only meaningful after populateUsage has set it.
     */
    private ConnectionLocation connectionLocation;
    /**
     * Holds the menu flag this screen currently shows: 16 on the meter page when not WiFi-only, 32
     * on the connections page when it has records, or 0 when none is shown.
     */
    private int menuFlags2 = 0;
    /**
     * Runs only between onResume and onPause, since that is when it is registered with the local
     * broadcast manager.
     */
    private BroadcastReceiver usageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent only signals a refresh; the data itself is read back from UsageHelper
            // rather than from the intent's extras.
            if (intent.getAction().equals(UsageHelper.usageRefreshAction)) {
                com.sollevel.util.ConnectionRecord cache = UsageHelper.getInstance(
                        getApplicationContext()).getData();
                populateUsage(cache);
            }
        }
    };

    /**
     * Rebuilds every page from one cache object; a null cache returns at once and leaves the
     * current views as they are. It also re-derives showUsageMeter and stores connectionLocation
     * for getUsagePercentage.
     */
    private void populateUsage(com.sollevel.util.ConnectionRecord cache) {

        if (cache == null)
            return;

        ApplicationPrefs appPrefs = ApplicationPrefs
                .getInstance(getApplicationContext());

        // Chosen together with showUsageMeter: 2 when the setup is not WiFi-only, 1 when it is,
        // and passed to the graph's initView below.
        int lineGraphIndex;
        if (!appPrefs.isWiFiOnly()) { // not WiFi only
            showUsageMeter = true;
            lineGraphIndex = 2;
        } else { // WiFi only
            showUsageMeter = false;
            lineGraphIndex = 1;
        }
        
        final UsageViews usageViews = (UsageViews) findViewById(R.id.usage_views);

        // Clears the container before setViews so that repeated calls from onCreate, onResume and
        // each broadcast rebuild the pages rather than add to them.
        usageViews.removeAllViews();

        double[][] graphData = new double[2][7];

        double[][] wifiEstGraphData = new double[2][4];

        double[][] wifiDelGraphData = new double[2][6];

        ArrayList<Integer> toHighlightX = new ArrayList<Integer>();
        ArrayList<Integer> toHighlightY = new ArrayList<Integer>();

        // Maps the cache's generic fields onto their uses here. score scales the views, the three
        // sample arrays become the graph series, label and description become the billing start
        // and end text, tag becomes the plan limit, events feed the app list, and the start and
        // end locations supply the byte counts.
        double maxBarHeight = cache.score;
        double[][] wifiChartV2 = cache.rssiSamples;
        double[][] wifiEstBilledV2 = cache.snrSamples;
        double[][] wifiDelBilledV2 = cache.throughputSamples;
        ArrayList<ConnectionRecord> recentConnections = cache.details;
        String billingStartDate = cache.label;
        String billingEndDate = cache.description;
        String planLimit = cache.tag;
        ArrayList<AppUsage> appUsageList = cache.events;
        connectionLocation = cache.startLocation;
        ConnectionLocation totalLocation = cache.endLocation;

        usageViews.setViews(appPrefs.isPreFroyo(), appPrefs.isWiFiOnly(),
                maxBarHeight, planLimit);
        usageViews.setViewChangeListener(this);
        usageViews.setHorizontalScrollBarEnabled(false);
        usageViews.setVerticalScrollBarEnabled(false);

        ViewIndicator indicator = (ViewIndicator) findViewById(R.id.usage_view_indicator);

        // The indicator is hidden on screens shorter than 400 pixels or on pre-Froyo setups. It is
        // attached to the pages only when neither condition holds.
        if (isSmallScreen()) {
            indicator.setVisibility(View.GONE);
        }
        if (appPrefs.isPreFroyo()) {
            indicator.setVisibility(View.GONE);
        } else {
            if (!isSmallScreen())
                usageViews.setViewIndicator(indicator);
            
          // Initialises the graph and pre-selects the one-week button; the null check lets layouts
          // without that button pass.
          UsageGraphView graph =  (UsageGraphView) findViewById(R.id.usage_graph);
          graph.initView(lineGraphIndex,0);
          RobotoButtonView btnView = (RobotoButtonView)findViewById(R.id.btn_oneWeek);
          if(btnView!= null){
              btnView.setSelected(true);
          }
        }
        if (!appPrefs.isPreFroyo()) {
            String usageLimit;
            // Builds the limit text from the stored limit with one decimal place, followed by the
            // unit string. For example, a limit of 2.5 becomes "2.5" plus the stored unit's text.
            usageLimit = String.format("%.1f",
                    UserPreferences.getInstance(getApplicationContext())
                            .getMdsUsageLimit());
            usageLimit += UsageHelper
                    .getUnitString(UserPreferences.getInstance(
                            getApplicationContext()).getMdsUsageUnit());

            // totalBytes adds both locations and is the base for the app list, while the meter
            // text shows only the start location's bytes.
            long totalBytes = connectionLocation.getTotalBytes()
                    + totalLocation.getTotalBytes();

            String wifiUsage = UsageHelper.getBytesString(connectionLocation
                    .getTotalBytes());

            // The period runs from the billing date to the last day of the current month; the end
            // date drives the days-remaining count on the meter.
            Date startDate = BillingUtils.getBillingDate(getApplicationContext());
            Date endDate = BillingUtils.getCurrentMonthLastDay(getApplicationContext());

            if (showUsageMeter) {
                updateUsageMeter(wifiUsage, usageLimit, getUsagePercentage(),
                        startDate, endDate);
            } else {
                View usageMeterRegion = findViewById(R.id.usage_meter_region);
                usageMeterRegion.setVisibility(View.GONE);
            }

            // The graph uses the current time as its reference date, together with the three
            // sample series and the billing labels.
            Date date = new Date();

            UsageGraphView graph = (UsageGraphView) findViewById(R.id.usage_graph);

            graph.setUsageData(date, wifiChartV2, wifiEstBilledV2, wifiDelBilledV2 ,billingStartDate, billingEndDate, planLimit);

            updateAppList(startDate, appUsageList, totalBytes);
        }

        // Filled on every path, including pre-Froyo setups where the meter, graph and app list are
        // skipped.
        updateConnectionList(recentConnections);

    }

    /**
     * Fills the meter's four text views and its dial. percentage arrives on a 0–100 scale and is
     * divided by 100 for the meter, so 45.0 becomes 0.45. daysRemaining both picks the plural form
     * and is the number formatted into it.
     */
    private void updateUsageMeter(String usage, String limit,
            double percentage, Date startDate, Date endDate) {

        Resources resources = getResources();

        String usageStart = DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(startDate);
        
        int daysRemaining = DateUtils.daysBetween(new Date(), endDate);
        
        RobotoTextView usageMeterSubHeading = (RobotoTextView)findViewById(R.id.usage_meter_sub_heading_id);
        RobotoTextView usageMeterUsage = (RobotoTextView)findViewById(R.id.usage_meter_usage_id);
        RobotoTextView usageMeterLimit = (RobotoTextView)findViewById(R.id.usage_meter_limit_id);
        RobotoTextView usageMeterRemaining = (RobotoTextView)findViewById(R.id.usage_meter_remaining_id);
        
        final String startDateText = String.format(
                resources.getString(R.string.usage_meter_sub_heading),
                usageStart);
        
        String usageRemaining = resources.getQuantityString(
                R.plurals.usage_meter_days_remaining, daysRemaining, daysRemaining);

        usageMeterSubHeading.setText(startDateText);
        usageMeterUsage.setText(usage);
        usageMeterLimit.setText(limit);
        usageMeterRemaining.setText(usageRemaining);
        
        UsageMeterView usageMeter = (UsageMeterView) findViewById(R.id.usage_meter);
        usageMeter.setPercentage((percentage / 100), true);

    }

    /**
     * Installs a fresh adapter on each call, so the list shows exactly the records passed in.
     */
    private void updateConnectionList(ArrayList<ConnectionRecord> connections) {
        UsageConnectionAdapter adapter = new UsageConnectionAdapter(
                connections, this);

        ListView connectionList = (ListView) findViewById(R.id.usage_connection_list);
        connectionList.setAdapter(adapter);
    }

    /**
     * The adapter gets totalBytes so each app row can be measured against the overall total. The
     * total and the billing start heading are written using the same sub-heading string as the
     * meter.
     */
    private void updateAppList(Date startDate,
            ArrayList<AppUsage> appUsageList, long totalBytes) {

        AppUsageAdapter appAdapter = new AppUsageAdapter(appUsageList, this,
                totalBytes);
       
        ListView appList = (ListView) findViewById(R.id.usage_app_list);

        appList.setAdapter(appAdapter);
        
        Resources resources = getResources();
        String startDateText = String.format(
                resources.getString(R.string.usage_meter_sub_heading),
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(startDate));
        
        TextView totalUsageView = (TextView)findViewById(R.id.total_usage);
        totalUsageView.setText(UsageHelper.getBytesString(totalBytes));
        
        TextView subHeader = (TextView)findViewById(R.id.app_usage_subheading);
        subHeader.setText(startDateText);
        
    }

    /**
     * Compares the default display's height in pixels with 400: a height of 399 counts as small,
     * and 400 does not. The reported height follows the current orientation.
     */
    private boolean isSmallScreen() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int screenHeight = display.getHeight();

        if (screenHeight < 400)
            return true;

        return false;
    }

    // current usage as a percentage of the configured limit
    private double getUsagePercentage() {

        // Divides only the start location's bytes by the limit in bytes. For example, 512 MB used
        // against a 2048 MB limit gives 25.0. A zero limit returns 0 instead of an infinite or NaN
        // result.
        double currentBytes = this.connectionLocation.getTotalBytes();
        
        double maxBytes = UserPreferences.getInstance(
                getApplicationContext()).getMdsUsageLimitBytes();

        if (maxBytes != 0)
            return (currentBytes / maxBytes) * 100;

        return 0;
    }

    /**
     * Clears the stored records through UsageHelper, then removes the list's adapter so the view
     * empties without waiting for a refresh.
     */
    public void clearRecentConnections() {
        UsageHelper.getInstance(getApplicationContext())
                .clearRecentConnectionRecords();

        ListView connectionList = (ListView) findViewById(R.id.usage_connection_list);
        connectionList.setAdapter(null);
    }

    /**
     * Hides flag 32, the flag the connections page shows, and resets menuFlags2 so a later page
     * switch does not hide it again.
     */
    @Override
    protected void onClear() {
        clearRecentConnections();
        hideMenuItem(32);
        menuFlags2 = 0;
       
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.option_usage_meter);
        setContentView(R.layout.data_usage_main);

        ApplicationPrefs appPrefs = ApplicationPrefs
                .getInstance(getApplicationContext());

        // The meter page is the starting page when the setup is not WiFi-only, so its flag 16 is
        // shown at creation.
        if (!appPrefs.isWiFiOnly()) {
            menuFlags2 = 16;
            show(menuFlags2);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The cache may arrive serialized under the "data" key. onResume runs right after and
            // repopulates from UsageHelper in any case.
            com.sollevel.util.ConnectionRecord cache = (com.sollevel.util.ConnectionRecord) intent.getSerializableExtra("data");
            if (cache != null) {
                populateUsage(cache);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(usageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers before reading the data, so a refresh broadcast sent after this point still
        // reaches the screen.
        IntentFilter filter = new IntentFilter(UsageHelper.usageRefreshAction);
        Context context = getApplicationContext();

        LocalBroadcastManager.getInstance(context).registerReceiver(
                usageReceiver, filter);
        com.sollevel.util.ConnectionRecord cache = UsageHelper.getInstance(context).getData();
        populateUsage(cache);
    }

    // This gets called when the user clicks on a button in the graph
    public void onUsageClick(View view) {
        // Lets the graph switch its range first, then marks only the clicked button as selected
        // among the four. A click from any other view changes the graph but no button state, and
        // nothing happens when the layout has no graph.
        RobotoButtonView oneWeekButton, fourWeeksButton, threeMonthsButton, sixMonthsButton;
        
        oneWeekButton = (RobotoButtonView) findViewById(R.id.btn_oneWeek);
        fourWeeksButton = (RobotoButtonView) findViewById(R.id.btn_fourWeeks);
        threeMonthsButton = (RobotoButtonView) findViewById(R.id.btn_threeMonths);
        sixMonthsButton = (RobotoButtonView) findViewById(R.id.btn_sixMonths);
        
        UsageGraphView graph = (UsageGraphView) findViewById(R.id.usage_graph);
        if (graph != null) {
            graph.updateChartType(view);

            if (oneWeekButton == view) {
                oneWeekButton.setSelected(true);
                fourWeeksButton.setSelected(false);
                threeMonthsButton.setSelected(false);
                sixMonthsButton.setSelected(false);
                
            }

            else if (fourWeeksButton == view) {
                oneWeekButton.setSelected(false);
                fourWeeksButton.setSelected(true);
                threeMonthsButton.setSelected(false);
                sixMonthsButton.setSelected(false);
                
            }

            else if (threeMonthsButton == view) {
                oneWeekButton.setSelected(false);
                fourWeeksButton.setSelected(false);
                threeMonthsButton.setSelected(true);
                sixMonthsButton.setSelected(false);
                
            }

            else if (sixMonthsButton == view) {
                oneWeekButton.setSelected(false);
                fourWeeksButton.setSelected(false);
                threeMonthsButton.setSelected(false);
                sixMonthsButton.setSelected(true);
                
            }
        }
    }

    @Override
    public void onViewChanged(int id) {
        // The title defaults to the meter title; an unknown id keeps that title and changes no
        // menu state.
        int titleId = R.string.option_usage_meter;

        if (id == R.id.data_usage_dashboard_layout) {
            // Usage Meter
            if (!ApplicationPrefs.getInstance(getApplicationContext())
                    .isWiFiOnly()) {
                  menuFlags2 = 16;
                show(menuFlags2);
            }

        } else if (id == R.id.usage_activity_layout) {
            // App Usage
            titleId = R.string.app_usage_heading;
            // Hides whatever flag the previous page showed; the check skips the call when nothing
            // is shown.
            if(menuFlags2 != 0){
                hideMenuItem(menuFlags2);
                menuFlags2 = 0;
            }
            
        } else if (id == R.id.usage_connections_layout) {
            // connection list
            titleId = R.string.recent_connection_heading;

            // Flag 32 is shown only when UsageHelper reports stored records, so an empty list
            // offers nothing to clear.
            if (!UsageHelper.getInstance(getApplicationContext())
                    .isRecentConnectionsEmpty()) {
                menuFlags2 = 32;
                show(menuFlags2);
            }
        }
        // else do nothing

        setTitle(titleId);
    }
}
