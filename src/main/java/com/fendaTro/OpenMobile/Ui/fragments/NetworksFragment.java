/*
 * Shows nearby Wi-Fi networks in a single-group expandable list, with a status line and a footer
 * that links to a hotspot finder when conditions allow. Network updates arrive through
 * NetworksAvailableListener, pass through filterNetworks, and reach NetworkListAdapter via
 * showNetworks, which then recomputes the status text, the overlay flag and the footer. A hotspot
 * search registers a location listener. Each location far enough from the last queried one starts
 * an online or offline nearby query, and its callback stores the hotspots that
 * updateOverlayVisibility reads. The fields wifiEnabled, overlayVisible, hotspots and touching are
 * shared by these paths, and list updates are only received between the registration in onResume
 * and the unregistration in onPause.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.BitmapCache;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.Ui.view.NetworkFrameLayout;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils2;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.NetworkState;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.location.LSLocationListener;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiConnectionManager;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.bus.EventCenter;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworksFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Used as the OmLogger tag and also as the tag of the clear-password dialog shown by
     * onContextItemSelected.
     */
    private static String logTag = "OM.NetworksFragment";
    /**
     * Runs wifiStateRunnable after the delay posted in onResume; onPause removes any pending run
     * so it cannot touch views after the pause.
     */
    private Handler handler = new Handler();
    /**
     * Set from WifiUtil in onResume and kept current by onWiFiRadioStateChange; it gates the
     * status text, the overlay decision and the footer slide-out.
     */
    private boolean wifiEnabled;
    private ConnectListener connectListener;
    private NetworkKeyListener networkKeyListener;
    private LocationUpdateListener locationListener;
    private HotspotResponseCallback hotspotCallback;
    /**
     * A single instance is kept so that the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private NetworksFragment.NetworksAvailableListener networksListener = new NetworksFragment.NetworksAvailableListener();
    /**
     * Written by updateOverlayVisibility and cleared by onConnecting; updateHeaderVisibility and
     * the scroll gesture read it to show or restore the footer.
     */
    private boolean overlayVisible;
    /**
     * Re-read on each onResume; while false, searchHotspots does nothing, so no location listener
     * or hotspot query is started.
     */
    private boolean inAppHsfSupported = true;
    private boolean connected = false;
    /**
     * Read from ApplicationPrefs in onResume; when true, getChildView gives every row the same
     * custom icon instead of the per-network image.
     */
    private boolean fhisDebugMode;
    /**
     * Location of the last hotspot query, null until the first one; LocationUpdateListener
     * measures new fixes against it to avoid repeated queries.
     */
    private Location lastLocation;
    /**
     * Either null or a non-empty copy of the last HOTSPOT response; onDisconnected may also empty
     * it in place, and hasHotspots treats both null and empty as none.
     */
    private List<LSHotspot> hotspots = null;
    private ExpandableListView networkList;
    private NetworkListAdapter networkAdapter;
    private LinearLayout inRangeStatusContainer;
    private RobotoTextView statusText;
    private SwitchCompat wifiSwitch;
    private RobotoTextView hotspotFooter;
    private ImageView refreshButton;
    /**
     * Set by onCreateContextMenu on long press and read later by onContextItemSelected and by the
     * clear dialog's OK callback.
     */
    private WifiNetwork selectedNetwork;
    /**
     * Handed to each NetworkFrameLayout when its row is first inflated, so it must be set before
     * the rows are created for them to receive it.
     */
    private NetworkFrameLayout.NetworkConnectListener networkConnectListener;
    /**
     * True from the moment searchHotspots registers the location listener until onPause,
     * preventing a second registration in between.
     */
    private boolean querying = false;
    FrameLayout headerLayout;

    /**
     * Cached host activity reference.
     */
    protected android.support.v4.app.FragmentActivity hostActivity;
    /**
     * Maintained by HeaderScrollTouchListener; while true, shouldRescan holds back timed list
     * refreshes so the list does not change under the finger.
     */
    boolean touching = false;
    /**
     * Wall-clock milliseconds of the last accepted network update; starting at 0 lets the first
     * check pass the 5-second test.
     */
    private long lastUpdateTime = 0L;

    /**
     * Builds the displayed list from the raw scan list, which must not be null. It drops null
     * entries and keeps networks that either do not support EAP or report isIpassNetwork, adding
     * network.clone() rather than the instance itself. Example: [null, EAP-only, PSK, EAP with
     * isIpassNetwork] gives [clone of PSK, clone of the last one]; an empty input gives an empty
     * list.
     */
    private List<WifiNetwork> filterNetworks(List<WifiNetwork> networks)
    {
        List<WifiNetwork> filtered = new ArrayList<>();
        for(WifiNetwork network : networks)
        {
            if (network != null)
            {
                if (!network.supportsEap() || network.isIpassNetwork())
                {
                    filtered.add(network.clone());
                }
            }
        }

        return filtered;
    }

    private void queryNearbyHotspots(Location location)
    {
        // A null location starts no query. Otherwise the online path is used when Wi-Fi or MDS is
        // connected and the offline path when not; both use the same arguments and deliver to the
        // shared hotspotCallback.
        if (location != null)
        {
            boolean online = isWifiOrMdsConnected();
            OmLogger.i(logTag, String.format("Initiating %s query", online ? "online" : "offline"));
            if (online)
            {
                LSCore.getHotspotFinder().performNearbyQueryByLocation (location.getLatitude(), location.getLongitude(), 50, 3, null, null, hotspotCallback);
            }
            else
            {
                LSCore.getHotspotFinder().performOfflineQueryByLocation (location.getLatitude(), location.getLongitude(), 50, 3, null, null, hotspotCallback);
            }
        }
    }

    /**
     * Stores the hotspots of a Nearby Hotspot query response and updates the footer
     * when any hotspots were found.
     *
     * @param hotspotResponse The response from the Nearby Hotspot query.
     *
     */
    private void handleHotspotResponse(LSHotspotResponse hotspotResponse)
    {
        // Responses of any other type leave hotspots unchanged. When the result list is null or
        // empty, hotspots becomes null, but the overlay and footer are not recomputed in that
        // branch; they change on the next showNetworks or connection event.
        if (hotspotResponse.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT)
        {
            List<LSHotspot> result = hotspotResponse.getHotspots();
            if (result != null && result.size() > 0)
            {
                hotspots = new ArrayList<>(result);
                updateOverlayVisibility();
                updateHeaderVisibility();
            }
            else
            {
                hotspots = null;
            }
        }
    }

    /**
     * Set the status text, emphasizing its first characters
     */
    private void setStatusText(String text, int length)
    {
        // Both calls span characters 0 to length, so passing the length of a first line (for
        // example "Wi-Fi disabled" before "\n") enlarges and styles only that line, while passing
        // the full length covers the whole text.
        ViewUtil.setSpannableSize(statusText, text, 1.5f, 0, length);
        ViewUtil.setSpannableStyle(statusText, text, 1, 0, length);
    }

    private void handleWifiRadioState(boolean enabled)
    {
        OmLogger.d(logTag, "handleWifiRadioState:", enabled);
        // Views and string resources are touched below, so the method returns early when the
        // fragment is detached.
        if (!isAdded())
        {
            OmLogger.e(logTag, "Fragment not added!");
            return;
        }

        if (enabled)
        { //Wifi enabled
            // With Wi-Fi on, the switch and status container are hidden and refresh is offered
            // instead; the status container may be shown again by updateWifiStatusVisibility if
            // the list turns out to be empty.
            wifiSwitch.setChecked(true);
            ViewUtil.setVisibility(wifiSwitch, View.GONE);
            ViewUtil.setVisibility(inRangeStatusContainer, View.GONE);
            ViewUtil.setVisibility(refreshButton, View.VISIBLE);
        }
        else
        { //Wifi disabled
            if (networkAdapter != null) {
                // The list is emptied so no stale networks remain visible while the radio is off.
                networkAdapter.notifyScannedNetworks(new ArrayList<WifiNetwork>());
            }
            ViewUtil.setVisibility(wifiSwitch, View.VISIBLE);
            wifiSwitch.setEnabled(true);
            wifiSwitch.setChecked(false);

            //--visually indicate that wifi is off and must be turned on in order to see nearby networks
            // Modify status field
            String ssid = App.getContext().getString(R.string.wifi_disabled);
            String turnOnWifi = App.getContext().getString(R.string.tap_to_turn_on_wifi);
            StringBuilder str = new StringBuilder();
            str.append(ssid);
            str.append("\n");
            str.append(turnOnWifi);
            // The emphasized span is the length of the first line only, so the "tap to turn on"
            // hint keeps normal size and style.
            setStatusText(str.toString(), ssid.length());
            ViewUtil.setVisibility(inRangeStatusContainer, View.VISIBLE);

            //Hide refresh
            ViewUtil.setVisibility(refreshButton, View.GONE);
        }
    }

    /**
     *  Handle networks viewContainer when network list is available
     */
    private void updateWifiStatusVisibility(List<WifiNetwork> networks)
    {
        OmLogger.d(logTag, "setWiFiStatusVisibility");

        // Update status only if Wi-Fi is enabled
        if (wifiEnabled)
        {
            if (networks!= null && networks.size() != 0)
            {
                ViewUtil.setVisibility(inRangeStatusContainer, View.GONE);
                OmLogger.d(logTag, "status visibility:", "gone");
            }
            else
            {
                OmLogger.d(logTag, "no SSID List available");
                // On API 23 and above with every location provider off, an empty list may come
                // from missing location access rather than from no networks. Releases flagged by
                // isFaultyMarshmallowReleaseVersion get a hint to enable location; other releases
                // defer to countScanResults, which shows "no networks" only if the raw scan is
                // also empty.
                if (DeviceInfo.getAndroidSdkVersion() >= 23 && !LocationUtils.isAnyProviderEnabled(App.getContext()))
                {
                    if (DeviceInfo.isFaultyMarshmallowReleaseVersion()) {
                        String locationText = String.format(App.getContext().getString(R.string.enable_gps_for_scanlist), App.getContext().getString(com.bramevel.ui.R.string.entity_name));
                        setStatusText(locationText, locationText.length());
                        statusText.setText(Html.fromHtml(locationText));
                        ViewUtil.setVisibility(inRangeStatusContainer, View.VISIBLE);
                    }
                    else
                    {
                        countScanResults();
                    }
                }
                else
                {
                    String noNetworks = App.getContext().getString(R.string.wifi_no_networks);
                    setStatusText(noNetworks, noNetworks.length());
                    ViewUtil.setVisibility(inRangeStatusContainer, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Display the final list of networks to the user
     * @param nearbyNetworks list of networks to be displayed to the user
     */
    private void showNetworks(List<WifiNetwork> nearbyNetworks)
    {
        // The adapter is null until onCreateView runs, so an early update only refreshes the
        // status and footer.
        if (networkAdapter != null)
        {
            networkAdapter.notifyScannedNetworks(nearbyNetworks);
        }
        updateWifiStatusVisibility(nearbyNetworks);
        // overlayVisible is recomputed before the header is updated, so the footer follows the
        // current overlay decision.
        updateOverlayVisibility();
        updateHeaderVisibility();
    }

    /**
     * The list is refreshed if there are no WiFi networks displayed in the UI, or
     * if the list is not being touched and 5 seconds have passed since lastUpdateTime.
     *
     * @return TRUE if the network list should be refreshed.
     */
    private boolean shouldRescan()
    {
        // An empty list always allows a refresh. Otherwise a refresh needs no finger on the list
        // and at least 5000 ms since lastUpdateTime. Example: last update at 10 000 ms, now 14 000
        // ms gives 4000, so no refresh; at 15 000 ms without touching it refreshes.
        return isNoSsidDisplayed() || (!touching && ((System.currentTimeMillis() - lastUpdateTime) >= 5000));
    }

    private void countScanResults()
    {
        // Reads the raw scan results off the main thread. A failure leaves count null, so nothing
        // is shown; a non-zero count also leaves the status untouched, and only an exact zero
        // shows the "no networks" text.
        new AsyncTask<Void, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                Integer count = null;
                try
                {
                    List<ScanResult> accessPoints = WifiUtil.getsInstance(App.getContext()).getScanResult();
                    count = (accessPoints != null ? accessPoints.size():0) ;
                }
                catch (Exception ex)
                {
                    OmLogger.e(logTag, ex.getMessage());
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer count)
            {
                // The task can finish after the fragment is detached, and the views and resources
                // used below need it attached.
                if (isAdded())
                { // Check if fragment is still added
                    super.onPostExecute(count);
                    if (count != null && count == 0)
                    {
                        String noNetworks = App.getContext().getString(R.string.wifi_no_networks);
                        setStatusText(noNetworks, noNetworks.length());
                        ViewUtil.setVisibility(inRangeStatusContainer, View.VISIBLE);
                    }
                }
            }
        }.execute();
    }

    private void registerLocationListener()
    {
        LSCore.getLocationHelper().registerListener(true, locationListener);
    }

    private boolean isWifiOrMdsConnected()
    {
        // Either connection type counts as online; this picks the online or offline hotspot query
        // and gates searchHotspots in onResume.
        return WifiUtil.getsInstance(App.getContext()).isConnected() || MdsUtil.isMdsConnected(App.getContext());
    }

    private void refreshNetworkList()
    {
        // Pulls the current state directly instead of waiting for the listener. This path skips
        // shouldRescan and does not update lastUpdateTime; a null state changes nothing.
        NetworkState networkState = ConnectionUtil2.getNetworkList();
        if (networkState != null)
        {
            showNetworks(filterNetworks(networkState.getNetworkList()));
        }
    }

    private void updateHeaderVisibility()
    {
        //Show the footer link to access hotspots
        int visibility = overlayVisible ? View.VISIBLE : View.GONE;
        ViewUtil.setVisibility(hotspotFooter, visibility);
    }

    private boolean updateOverlayVisibility()
    {
        boolean display = false;

        // check if we should display the Hotspot Finder header
        if ( !hasIpassNetwork() && hasHotspots())
        {
            if (ConnectionUtil2.isMobileConnected())
            {
                display = true;
            }
            else if (wifiEnabled)
            {
                boolean isWifiConnected = ConnectionUtil2.isWiFiConnected();
                Network2 activeNetwork = ConnectionUtil2.getActiveNetwork();
                if (isWifiConnected)
                {
                    WifiNetwork activeWifi = null;
                    // The active network may be of another Network2 type; activeWifi then stays
                    // null and the footer is hidden.
                    if (activeNetwork != null && activeNetwork instanceof WifiNetwork)
                    {
                        activeWifi = (WifiNetwork)activeNetwork;
                    }
                    // Show the overlay only if the connected Wi-Fi network does not require authentication
                    if ((activeWifi != null) && (!activeWifi.requiresAuthentication()))
                    {
                        display = true;
                    }
                    else
                    {
                        display = false;
                    }
                }
                else
                {
                    // Display the overlay if there is no pending Wi-Fi connection
                    boolean isWifiConnecting = ConnectionUtil2.isWiFiConnecting();
                    display = !isWifiConnecting;
                }
            }
        }
        OmLogger.d(logTag, "display overlay: ", display);
        overlayVisible = display;

        return overlayVisible;
    }

    private boolean hasIpassNetwork()
    {
        boolean hasIpassNetwork = false;
        NetworkState networkState = ConnectionUtil2.getNetworkList();
        if (networkState != null)
        {
            // check the active network first
            if (networkState.getActiveNetwork() != null && networkState.getActiveNetwork() instanceof WifiNetwork)
            {
                hasIpassNetwork = ((WifiNetwork)networkState.getActiveNetwork()).isIpassNetwork();
            }
            // if the active network is not iPass, check all nearby networks
            if (!hasIpassNetwork)
            {
                List<WifiNetwork> nearbyNetworks = networkState.getNetworkList();
                for (WifiNetwork network : nearbyNetworks)
                {
                    if (network.isIpassNetwork()) {
                        hasIpassNetwork = true;
                        break;
                    }
                }
            }
        }
        return hasIpassNetwork;
    }

    boolean hasHotspots()
    {
        // Null and an emptied list both count as no hotspots.
        return hotspots != null && hotspots.size() > 0 ? true : false;
    }

    public List<WifiNetwork> getDisplayedNetworks() {
        // Returns the adapter's own list for group 0, not a copy. The cast holds because group 0
        // only ever holds the constructor's initial list or lists passed to notifyScannedNetworks.
        // Before onCreateView, a fresh empty list is returned.
        return (networkAdapter != null ? (List<WifiNetwork>) networkAdapter.getGroupChildren(0) : new ArrayList<WifiNetwork>());
    }

    public int getDisplayedSSIDCount() {
        // Without an adapter the count is 0, which makes isNoSsidDisplayed true and lets
        // shouldRescan accept the next update.
        return (networkAdapter != null ? networkAdapter.getChildrenCount(0) : 0);
    }

    public boolean isNoSsidDisplayed() {
        return getDisplayedSSIDCount() == 0;
    }

    @Override
    public void onActivityCreated(Bundle theSavedInstanceState)
    {
        super.onActivityCreated(theSavedInstanceState);
        OmLogger.i(logTag, "NetworksFragment: onActivityCreated");

        // The footer text is the tap hint followed by the title; the span from
        // appModeText.length() to the end enlarges only the title. Example: a 10-character hint
        // and a 15-character title give characters 10 to 25 at 1.2 times size.
        String hotspotTitleText = String.format(getString(R.string.nearby_hotspots), getString(com.bramevel.ui.R.string.entity_name));
        String appModeText = getString(R.string.tap_to_see);
        String labelText = appModeText + hotspotTitleText;
        ViewUtil.setSpannableSize(hotspotFooter, labelText, 1.2f, appModeText.length(), labelText.length());

        Context context = getActivity().getApplicationContext();
        // The touch listener tracks the touching flag for shouldRescan and slides the footer while
        // the list scrolls.
        networkList.setOnTouchListener(new HeaderScrollTouchListener(context));

        // Enables long-press menus on rows, which are built in onCreateContextMenu.
        registerForContextMenu(networkList);
    }

    /***
     * Caches the host activity and its listeners when the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement both ConnectListener and NetworkKeyListener; if either
        // cast fails, attaching throws a ClassCastException naming the missing interface.
        hostActivity = (android.support.v4.app.FragmentActivity) activity;

        try
        {
            connectListener = (ConnectListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+" must implement onConnectListener");
        }

        try
        {
            networkKeyListener = (NetworkKeyListener)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString()+" must implement onNetworkKeyListener");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The setChecked calls in handleWifiRadioState also reach here when the checked state
        // changes. onWifiSwitchSlide then compares with the radio's actual state, so a switch
        // value that already matches ENABLED or DISABLED changes nothing.
        switch(buttonView.getId())
        {
            case R.id.wifi_switch:
                onWifiSwitchSlide(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.tv_action_refresh:
                // The icon starts spinning here and stops in onNetworksAvailable. Emptying the
                // list makes isNoSsidDisplayed true, so the scan result requested next is shown
                // whatever the touch state or timing.
                ViewUtil.rotate(refreshButton, true);
                if (networkAdapter != null) {
                    networkAdapter.notifyScannedNetworks(new ArrayList<WifiNetwork>());
                }
                updateHeaderVisibility();
                EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
                break;
            case R.id.tv_header_nearby_hotspots_footer:
                // No activity is started when HotspotUtils2 returns no intent.
                Intent hotspotFinderIntent = HotspotUtils2.getHotspotFinderIntent(getActivity().getApplicationContext());
                if (hotspotFinderIntent != null)
                {
                    startActivity(hotspotFinderIntent);
                }
                break;
        }
    }

    public void onConnected()
    {
        // Hotspots are searched only while attached and activated. The overlay flag is recomputed
        // even when detached; the footer picks it up on the next updateHeaderVisibility.
        if (isAdded() && !App.isUnActivated())
        {
            searchHotspots();
            updateHeaderVisibility();
        }
        updateOverlayVisibility();
    }

    public void onConnecting()
    {
        // overlayVisible is cleared before the header is updated, so the footer is hidden while
        // connecting.
        overlayVisible = false;
        if (isAdded())
        {
            updateHeaderVisibility();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu actions need a selected network with a non-empty SSID; otherwise the item falls
        // through to the superclass unchanged.
        boolean passwordContextMenuEnabled = selectedNetwork != null && !StringUtil2.isNullOrEmpty(selectedNetwork.getSsid()) ? true : false;
        if (item != null && passwordContextMenuEnabled)
        {
            String message;
            switch (item.getItemId())
            {
                case R.id.edit_wifi_password:
                    OmLogger.i(logTag, "edit key for:", selectedNetwork.getSsid());
                    if (networkKeyListener != null)
                    {
                        networkKeyListener.onEditNetworkKey(selectedNetwork);
                    }
                    break;
                case R.id.clear_wifi_password:
                    OmLogger.i(logTag, "clear password for:", selectedNetwork.getSsid());

                    message = App.getContext().getString(R.string.clear_wifi_password);
                    // Clearing asks for confirmation first; the key is deleted only when OK is
                    // pressed.
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(selectedNetwork.getSsid(), message, 1, MessageDialogFragment.MessageLevel.INFO);
                    if (dialog != null)
                    {
                        dialog.setOkListener(new MessageDialogFragment.OkListener()
                        {
                            @Override
                            public void onClickOk()
                            {
                                if (networkKeyListener != null)
                                {
                                    // selectedNetwork is read when OK is pressed, not when the
                                    // dialog was built, so a later long press changes which
                                    // network is affected.
                                    networkKeyListener.onDeleteNetworkKey(selectedNetwork);
                                }
                            }
                        });
                        dialog.show(getFragmentManager(), logTag);
                    }
                    break;
                default:
                    break;
            }
        }

        // The superclass result is returned in every case, including after this method has handled
        // the item.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
        // The packed position is converted to a child index in group 0, which matches an index
        // into getDisplayedNetworks.
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        List<WifiNetwork> networkList = getDisplayedNetworks();
        if (childPosition != networkList.size())
        {
            selectedNetwork = networkList.get(childPosition);
            // The menu is inflated only for networks that support PSK and do not report
            // isIpassNetwork; any other network, including a null entry, is logged and gets no
            // menu.
            if (selectedNetwork != null && selectedNetwork.supportsPsk() && !selectedNetwork.isIpassNetwork())
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    MenuInflater inflater = activity.getMenuInflater();
                    inflater.inflate(R.menu.network_menu, menu);
                    menu.setHeaderTitle(selectedNetwork.getSsid());
                }
            }
            else
            {
                OmLogger.e(logTag, "invalid position");
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater theInflater, ViewGroup theContainer, Bundle theSavedInstanceState)
    {
        // A new adapter is created for each view, so the list stays empty until the next network
        // update or wifiStateRunnable.
        View view = theInflater.inflate(R.layout.networks_list_view, theContainer, false);

        headerLayout = (FrameLayout) view.findViewById(R.id.ssid_header_layout);
        inRangeStatusContainer = (LinearLayout) view.findViewById(R.id.inrange_status_container);
        wifiSwitch = (SwitchCompat) view.findViewById(R.id.wifi_switch);
        wifiSwitch.setOnCheckedChangeListener(this);
        hotspotFooter = (RobotoTextView) view.findViewById(R.id.tv_header_nearby_hotspots_footer);
        hotspotFooter.setOnClickListener(this);
        refreshButton = (ImageView) view.findViewById(R.id.tv_action_refresh);
        refreshButton.setOnClickListener(this);
        statusText = (RobotoTextView) view.findViewById(R.id.tv_status_inrange_networks);
        networkList = (ExpandableListView) view.findViewById(android.R.id.list);
        networkAdapter = new NetworkListAdapter();
        networkList.setAdapter(networkAdapter);
        networkList.setOnChildClickListener(new ChildClickListener());
        // Both callbacks hold the fragment weakly and are recreated with each view.
        hotspotCallback = new HotspotResponseCallback(this);
        locationListener = new LocationUpdateListener(this);
        // The references cleared in onDestroyView are taken again for the new view.
        hostActivity = getActivity();
        // These casts do not catch failure; onAttach has already checked that the activity
        // implements both interfaces.
        connectListener = (ConnectListener) hostActivity;
        networkKeyListener = (NetworkKeyListener) hostActivity;

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cleared so the fragment does not keep the activity while it has no view; the click and
        // context-menu paths check for null before using these.
        connectListener = null;
        networkKeyListener = null;
        hostActivity = null;
    }

    public void onDisconnected()
    {
        if (isAdded() && !App.isUnActivated())
        {
            if(connected)
            {
                searchHotspots();
            }
            else if(hotspots != null)
            {
                // The list is emptied in place, so hasHotspots turns false and
                // updateOverlayVisibility below hides the footer.
                hotspots.clear();
            }
            updateOverlayVisibility();
            updateHeaderVisibility();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Resetting querying lets the searchHotspots call in the next onResume register again.
        querying = false;
        handler.removeCallbacks(wifiStateRunnable);
        ConnectionUtil2.unregisterNetworksListener(networksListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Nothing to set up while unactivated
        if(App.isUnActivated())
        {
            OmLogger.i(logTag, "unactivated fragment");
            return;
        }

        // Set the title background color based on promiscuous mode
        if (DemeterManager.getInstance(App.getContext()).isPromiscuousMode())
        {
            headerLayout.setBackgroundColor(Color.RED);
        }
        else
        {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.activated_color));
        }

        inAppHsfSupported = HotspotUtils2.isInAppHSFSupported(getActivity().getApplicationContext());

        //pre-expand
        if(networkList!= null &&(!networkList.isGroupExpanded(0)))
        {
            networkList.expandGroup(0);
        }


        // Query hotspots if we are connected to Wi-Fi or MDS
        if (isWifiOrMdsConnected())
        {
            searchHotspots();
        }

        // Register for listener for available networks
        ConnectionUtil2.registerNetworksListener(networksListener);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(App.getContext());
        fhisDebugMode = appPrefs.isFhisDebugModeON();

        wifiEnabled = WifiUtil.getsInstance(App.getContext()).isWifiEnabled();
        if (wifiEnabled)
        {
            // After 200 ms, wifiStateRunnable applies the enabled state and pulls the current
            // network list; when Wi-Fi is off, the disabled state is applied directly.
            handler.postDelayed(wifiStateRunnable, 200);
            ViewUtil.setVisibility(refreshButton, View.VISIBLE);
        }
        else
        {
            onWiFiRadioStateChange(WifiManager.WIFI_STATE_DISABLED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Nothing extra is saved; all displayed state is rebuilt in onResume.
        super.onSaveInstanceState(savedInstanceState);
    }

    // Show wifi state, from various receivers
    public void onWiFiRadioStateChange(int wifiState)
    {
        OmLogger.i(logTag, "onWiFiStateChange", WifiConnectionManager.getHumanReadableWifiState(wifiState));
        // DISABLING locks the switch until a final state arrives. ENABLING only sets the flag. The
        // two final states update the whole UI through handleWifiRadioState. UNKNOWN re-enables
        // the switch but leaves its checked state as it was.
        switch (wifiState)
        {
            case WifiManager.WIFI_STATE_DISABLING:
                // Wi-Fi feature is locked until wifi enabled or disabled
                wifiEnabled = false;
                wifiSwitch.setEnabled(false);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                wifiEnabled = false;
                handleWifiRadioState(false);
                if (connected)
                {
                    // Always do a query to retrieve nearby hotspots
                    searchHotspots();
                }
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                wifiEnabled = true;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                //Check the Wi-Fi feature toggle ...
                wifiEnabled = true;
                handleWifiRadioState(true);
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                //Allow Wi-Fi feature to be clicked and still show OFF
                wifiSwitch.setEnabled(true);
                break;
        }
    }

    /**
     * Marks the Wi-Fi radio as enabled and refreshes the network list.
     */
    private Runnable wifiStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The enabled state is applied first so the status container is hidden.
            // refreshNetworkList can then show it again through updateWifiStatusVisibility if the
            // list is empty.
            onWiFiRadioStateChange(WifiManager.WIFI_STATE_ENABLED);
            refreshNetworkList();
        }
    };

    /**
     * Toggle Wi-Fi network state (enable or disable Wi-Fi radio).
     * @param isChecked new state of the Wi-Fi switch
     */
    public void onWifiSwitchSlide(boolean isChecked)
    {
        OmLogger.ui(logTag, isChecked ? "enable Wi-Fi (slide right)" : "disabled Wi-Fi");
        WifiUtil wifiUtil = WifiUtil.getsInstance(App.getContext());
        // The action depends on the radio's actual state, not only on the switch. DISABLING always
        // requests enabling, DISABLED enables only when checked, ENABLED disables only when
        // unchecked, and ENABLING or UNKNOWN do nothing. Example: sliding off while ENABLED
        // disables Wi-Fi; sliding on while ENABLED does nothing.
        switch(wifiUtil.getWifiState())
        {
            case WifiManager.WIFI_STATE_DISABLING:
                OmLogger.i(logTag, "Enabling WiFi");
                wifiUtil.enableWiFi(true); // Enable Wi-Fi!
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                if (isChecked)
                {
                    OmLogger.i(logTag, "Enabling WiFi");
                    wifiUtil.enableWiFi(true); // Enable Wi-Fi!
                }
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                if (!isChecked)
                {
                    OmLogger.i(logTag, "Disabling WiFi");
                    wifiUtil.enableWiFi(false); // Disable Wi-Fi!
                }
                break;
        }
    }

    /**
     * Perform Hotspot Finder query to retrieve nearby
     * hotspots.
     */
    public void searchHotspots()
    {
        // The result arrives asynchronously: location updates reach LocationUpdateListener, which
        // calls queryNearbyHotspots, and the answer comes back through HotspotResponseCallback.
        if (!querying && inAppHsfSupported)
        {
            querying = true;
            OmLogger.i(logTag, "Querying current location");
            registerLocationListener();
        }
    }

    public void setNetworkConnectListener(NetworkFrameLayout.NetworkConnectListener networkConnectListener)
    {
        this.networkConnectListener = networkConnectListener;
    }

    /**
     * Listener for a connection request to be initiated by the user
     */
    public interface ConnectListener
    {
        /**
         * position is the child index in group 0, as passed by ChildClickListener, which equals an
         * index into getDisplayedNetworks.
         */
        public void onConnect(int position);
    }

    public interface NetworkKeyListener
    {
        /**
         * Each method receives the network chosen through the context menu; the delete call is
         * only made after the confirmation dialog.
         */
        public void onEditNetworkKey(WifiNetwork network);
        public void onDeleteNetworkKey(WifiNetwork network);
    }

    /**
     * Tracks whether a finger is on the list and forwards events to a gesture detector that slides
     * the footer.
     */
    private class HeaderScrollTouchListener implements View.OnTouchListener
    {
        private GestureDetector gestureDetector;

        public HeaderScrollTouchListener(Context context)
        {
            gestureDetector = new GestureDetector(context, new ScrollGestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // touching stays true from ACTION_DOWN through any MOVE events. An UP or CANCEL event
            // sets it back to false, so during a drag shouldRescan treats the list as touched.
            int action = event.getActionMasked();
            touching = (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
            gestureDetector.onTouchEvent(event);
            // Returning false leaves the event to the list, so scrolling, clicks and long presses
            // still work.
            return false;
        }
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Belongs to this gesture listener instance and records whether the footer has been slid
         * out, so each slide runs once per direction.
         */
        private boolean headerHidden;
        public ScrollGestureListener()
        {
            this.headerHidden = false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            int totalItemCount = networkList.getCount();
            int lastVisiblePosition = networkList.getLastVisiblePosition();
            // The footer only moves when the list overflows the screen. Example: with 20 items and
            // the last visible position 19, 20 is not greater than 20, so nothing happens; with
            // the last visible position 10, it slides.
            if (totalItemCount > (lastVisiblePosition + 1)) // no need to do anything when the items are not out of the screen
            {
                // A positive distanceY means content scrolling up; movements between 0 and 1 pixel
                // are ignored, which filters out jitter.
                if (distanceY > 1) {
                    // swipe up
                    if (wifiEnabled && !headerHidden)
                    {
                        ViewUtil.slideOut(hotspotFooter, 200);
                        headerHidden = true;
                    }
                }
                else if (distanceY < 0)
                {
                    // swipe down
                    if (overlayVisible && headerHidden)
                    {
                        ViewUtil.slideIn(hotspotFooter);
                        headerHidden = false;
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


    private class HotspotResponseCallback implements ILSHotspotResponseCallback
    {
        private final WeakReference<NetworksFragment> fragmentRef;
        HotspotResponseCallback(NetworksFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onHotspotResponse(EnumSearchStatus status, final LSHotspotResponse hotspotResponse, int errorCode)
        {
            NetworksFragment fragment = fragmentRef.get();
            // Responses are dropped when the fragment is gone, detached or its activity is
            // finishing; search statuses other than the two successes are ignored.
            if (fragment != null && fragment.isAdded() && !fragment.getActivity().isFinishing())
            {
                if ((status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) || (status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS))
                {
                    fragment.handleHotspotResponse(hotspotResponse);
                }
            }
        }
    }

    private class LocationUpdateListener implements LSLocationListener
    {
        private final WeakReference<NetworksFragment> fragmentRef;
        LocationUpdateListener(NetworksFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            NetworksFragment fragment = fragmentRef.get();
            if (fragment != null)
            {
                if (location != null)
                {
                    // Perform query if distance between current location and last query location is notable...
                    boolean veryFar = (lastLocation == null || lastLocation.distanceTo(location) >= 50);
                    if (veryFar)
                    {
                        lastLocation = location;
                        fragment.queryNearbyHotspots(lastLocation);
                    }
                }
            }
        }
    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View child, int groupPosition, int childPosition, long id)
        {
            switch (groupPosition)
            {
                case 0: //connect to network
                    // The listener is null between onDestroyView and the next onCreateView.
                    if (connectListener != null)
                    {
                        connectListener.onConnect(childPosition);
                    }
                    break;
            }

            // Returning true consumes every child click, including those in groups other than 0.
            return true;
        }
    }

    private class NetworkListAdapter extends BaseExpandableListAdapter
    {
        /**
         * Children are keyed by group index, and only key 0 is used; groupNames holds a single
         * empty name for that group.
         */
        private SparseArray<List<?>> groupChildren;
        private List<String> groupNames;
        private View placeholderView; // Needed to expand group, since we do not actually display a group view...

        NetworkListAdapter()
        {
            super();
            groupChildren = new SparseArray<>();
            groupNames = new ArrayList<>();

            groupNames.add("");

            // Group 0 starts with an empty list, so getChildrenCount(0) is 0 before the first
            // update.
            groupChildren.put(0, new ArrayList<>());
        }

        // We use the android style resource attributes as a convenient way to save
        // values we want to display for ui state. (ie: encrypted, hidden, active, etc)
        private final int[] emptyStateAttrs = new int[] {};
        private final int[] encryptedStateAttrs = new int[] { R.attr.state_encrypted };

        /**
         * Return the state attributes for the specified network.
         * @param network network to retrieve the state attributes for.
         * @return state attribute set (R.attr.*).
         */
        private int[] getStateAttributes(WifiNetwork network)
        {
            // A null or empty security value, or exactly "Open", gives the empty state; any other
            // value, such as "WPA2" or a lower-case "open", gives the encrypted state.
            return (StringUtil2.isNullOrEmpty(network.getSecurity())  || network.getSecurity().equals("Open") ? emptyStateAttrs : encryptedStateAttrs);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            List<?> child = groupChildren.get(groupPosition);
            // An empty or missing group yields null instead of throwing; an index past the end of
            // a non-empty list still throws from List.get.
            return child != null && child.size() > 0 ? child.get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are positional; hasStableIds returns false, so the list does not rely on them
            // across updates.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            WifiNetwork network;
            // Views are inflated once and reused through a ViewHolder tag; networkConnectListener
            // is applied only when a row is first inflated.
            if (convertView == null)
            {
                LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.network_list_item, parent, false);
                holder = new ViewHolder();
                holder.networkFrame = (NetworkFrameLayout)convertView.findViewById(R.id.network_frame_layout);
                holder.networkFrame.setNetworkConnectListener(networkConnectListener);
                holder.ssidText = (RobotoTextView)convertView.findViewById(R.id.text1);
                holder.signalIcon = (ImageView)convertView.findViewById(R.id.icon2);
                holder.annotationText = (RobotoTextView)convertView.findViewById(R.id.text2);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            Object currentItem = getChild(groupPosition, childPosition);
            switch (groupPosition)
            {
                case 0: // in range ssids

                    Context context = parent.getContext().getApplicationContext();
                    network = (WifiNetwork) currentItem ;
                    boolean isIpassNetwork = network.isIpassNetwork();
                    String dirId = network.getDirId();
                    String accessType = network.getAccessType();

                    Bitmap bitmap = null;

                    /** if iPass Network load the bitmap */
                    if(isIpassNetwork) {
                        // Inside this branch the third argument is always false.
                        bitmap = BitmapCache.getInstance().getBitmap(context, dirId, !network.isIpassNetwork(), accessType);
                    }
                    holder.ssidText.setText(network.getSsid());

                    // Debug mode overrides the icon for every row; otherwise isIpassNetwork rows
                    // get setNetworkIcon with the cached bitmap, and other rows receive a null
                    // bitmap, replacing whatever a recycled row showed.
                    if(fhisDebugMode){
                        Drawable icon = getResources().getDrawable(R.drawable.custom_wifi_network_icon);
                        holder.networkFrame.setImageDrawable(icon);
                    }else {
                        if(isIpassNetwork) {
                            holder.networkFrame.setNetworkIcon(network, bitmap);
                        }else{
                            holder.networkFrame.setImageBitmap(bitmap);
                        }
                    }

                    // Set the annotation text
                    SpannableString annotation = NetworksActivity.getAnnotation(network, getContext());
                    holder.annotationText.setText(annotation);

                    // Mark the element as enabled
                    convertView.setEnabled(true);

                    // Display the signal level icon given the state of the network
                    holder.signalIcon.setImageResource(R.drawable.wifi_signal);
                    int[] state = getStateAttributes(network);
                    // The drawable picks its image from the state set and then the level, so both
                    // are set on each bind to override values left by a recycled row.
                    holder.signalIcon.setImageState(state, true);
                    holder.signalIcon.setImageLevel(network.getUiSignalLevel());
                    break;
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            List<?> child = groupChildren.get(groupPosition);
            return child != null ? child.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return groupNames.get(groupPosition);
        }

        public List<?> getGroupChildren(int groupPosition)
        {
            // Returns the live list, not a copy; getDisplayedNetworks relies on this.
            return groupChildren.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return 1;// there is always only one heading group
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // We do not want to show group view, but we must return something
            // to fire the onGroupExpanded event.
            if (convertView == null)
            {
                Context context = parent.getContext();
                placeholderView = new View(context);
            }
            return placeholderView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children must be selectable for ChildClickListener to receive clicks.
            return true;
        }

        public void notifyScannedNetworks(List<WifiNetwork> networkList)
        {
            // A null list is ignored and the previous list stays; the given list is stored by
            // reference, so callers pass a fresh list each time.
            if(networkList != null)
            {
                groupChildren.put(0, networkList);//maintain only one ssid list
                notifyDataSetChanged();
            }
        }

        @Override
        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
        }

        class ViewHolder
        {
            ImageView signalIcon;
            NetworkFrameLayout networkFrame;
            RobotoTextView ssidText;
            RobotoTextView annotationText;
        }
    }

    private class NetworksAvailableListener implements ConnectionManager.NetworksListener
    {
        @Override
        public void onNetworksAvailable(NetworkState state, int reason)
        {
            // Updates are throttled by shouldRescan. An accepted update stops the refresh spin,
            // stamps lastUpdateTime and shows the filtered list; a null state shows an empty list.
            if (shouldRescan())
            {
                ViewUtil.rotate(refreshButton, false);
                lastUpdateTime = System.currentTimeMillis();
                List<WifiNetwork> networks = (state != null ? state.getNetworkList() : new ArrayList<WifiNetwork>());
                List<WifiNetwork> filteredNetworks = filterNetworks(networks);

                OmLogger.d(logTag, "Filtered networks size :", filteredNetworks.size());
                showNetworks(filteredNetworks);
            }
            // The footer is refreshed on every callback, including throttled ones, using the last
            // overlay decision.
            updateHeaderVisibility();
        }
    }
}
