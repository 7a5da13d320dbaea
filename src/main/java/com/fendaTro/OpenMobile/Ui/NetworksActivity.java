/*
 * Keeps the main screen in step with the connection engine. onResume registers the status, Wi-Fi
 * radio and VPN listeners and onPause removes them. Each connection event, tap or action ends in
 * refreshConnectionState, which reads ConnectionUtil2 again and picks connected, connecting or
 * not-connected for the status pane, action buttons and list alike. Two fields carry state between
 * callbacks: keyNetwork links askWifiKey to the dialog's answer, and captchaUrl links status
 * events to the browser button.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.dialog.WiFiKeyDialogFragment;
import com.fendaTro.OpenMobile.Ui.fragments.ActionFragment;
import com.fendaTro.OpenMobile.Ui.fragments.NavigationDrawerFragment;
import com.fendaTro.OpenMobile.Ui.fragments.NetworksFragment;
import com.fendaTro.OpenMobile.Ui.fragments.StatusPaneFragment;
import com.fendaTro.OpenMobile.Ui.view.NetworkFrameLayout;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.net.vpn.OMVpnStatusEvent;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.ConnectionStatusListener;
import com.fendatro.smartconnect.autoconnect.ConnectionManager.WifiStateListener;
import com.fendatro.smartconnect.autoconnect.ConnectionStatusEvent;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.List;

/**
 * The main screen: status pane of the current connection, the action buttons for it (log in,
 * open browser, disconnect), the list of Wi-Fi networks in range and the navigation drawer.
 * It is the host the fragments cast themselves to: it connects a tapped network (asking for its
 * Wi-Fi key first when one is needed), edits and deletes keys, runs the action buttons and opens
 * the VPN settings from the status pane.
 */
public class NetworksActivity extends BaseActivity implements NetworksFragment.ConnectListener,
        NetworksFragment.NetworkKeyListener, ActionFragment.ActionClickListener,
        StatusPaneFragment.VpnImageClickListener, NetworkFrameLayout.NetworkConnectListener,
        WiFiKeyDialogFragment.WiFiKeyListener
{
    private static final String TAG = "OM.NetworksActivity";

    /** Menu flags of BaseActivity shown on this screen: speed test and hotspot finder. */
    private static final int MENU_FLAGS = 0x2 | 0x4;

    /**
     * The three fragments are looked up from the layout in onCreate; apart from the isAdded test
     * on statusPane, the listeners and refreshConnectionState use them without a null check, so
     * networks_activity must contain all three.
     */
    private NetworksFragment networksFragment;

    private StatusPaneFragment statusPane;

    private ActionFragment actionFragment;

    /** The network whose key the Wi-Fi key dialog asks for. */
    private WifiNetwork keyNetwork;

    /**
     * The captcha page of the pending captcha (115), as its status brought it: the networks that a profile update or
     * the ACA migration rebuilds while the captcha waits replace the active network with one that has none.
     */
    private String captchaUrl;

    /**
     * Registered only between onResume and onPause; every event, whatever its arguments, leads to
     * a full re-read of the engine's state.
     */
    private final ConnectionStatusListener statusListener = new ConnectionStatusListener()
    {
        @Override
        public void onConnectionStatusChanged(int event, int state, Network2 network, int reason, int nid, Object arg)
        {
            if (event == 115 && network instanceof WifiNetwork)
            {
                // Overwrites any earlier page, even with an empty value; refreshConnectionState
                // replaces it only with a non-empty one.
                captchaUrl = ((WifiNetwork) network).getCaptchaUrl();
            }
            refreshConnectionState();
        }
    };

    /**
     * Forwards the radio state to the list alone; it is added and removed together with
     * statusListener.
     */
    private final WifiStateListener wifiStateListener = new WifiStateListener()
    {
        @Override
        public void onWiFiRadioStateChanged(int wifiState)
        {
            networksFragment.onWiFiRadioStateChange(wifiState);
        }
    };

    /**
     * The VPN's status reaches the status pane: its detail is the VPN library's state name, CONNECTED once the
     * tunnel is up (the value VpnManager2 compares).
     */
    private final EventSubscriber<OMVpnStatusEvent> vpnStatusListener = new EventSubscriber<OMVpnStatusEvent>()
    {
        @Override
        public void onEvent(OMVpnStatusEvent event)
        {
            // A null event is ignored and leaves the pane as it was.
            if (event != null)
            {
                // Any non-null event makes the VPN area visible; the pane shows connected only
                // when the detail is exactly CONNECTED, so a null detail counts as not connected.
                statusPane.showVpn(NetworksActivity.this, true);
                statusPane.setVpnState("CONNECTED".equals(event.getDetailStatus()));
                statusPane.setVpnDetailedStatus(event.getDetailStatus());
            }
        }
    };

    /**
     * The line under a network's name: the app's own networks are named as such, the others as
     * secured or open; the text is coloured by kind.
     */
    public static SpannableString getAnnotation(WifiNetwork network, Context context)
    {
        if (network == null || context == null)
        {
            return null;
        }
        String text;
        int color;
        // The app's own networks are tested first, so one that also needs a key still gets the app
        // text and the activated colour.
        if (network.isIpassNetwork())
        {
            text = String.format(context.getString(R.string.nl_ipass_message), context.getString(com.bramevel.ui.R.string.entity_name));
            // These are colour resource ids; they are turned into colour values only when the span
            // is built.
            color = R.color.activated_color;
        }
        else if (network.requiresPsk() || network.supportsEap())
        {
            text = context.getString(R.string.network_annotation_secured);
            color = R.color.help_text_color;
        }
        else
        {
            text = context.getString(R.string.network_annotation_open);
            color = R.color.help_text_color;
        }
        SpannableString annotation = new SpannableString(text);
        // The span runs over the whole text, from 0 to its length.
        annotation.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return annotation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragments below come from this layout, so it must be set before they are looked up.
        setContentView(R.layout.networks_activity);

        networksFragment = (NetworksFragment) getSupportFragmentManager().findFragmentById(R.id.frag_networks);
        statusPane = (StatusPaneFragment) getSupportFragmentManager().findFragmentById(R.id.frag_status_pane);
        actionFragment = (ActionFragment) getSupportFragmentManager().findFragmentById(R.id.frag_action);

        // drawerLayout and navigationDrawer are not declared here, so they are fields inherited
        // from BaseActivity.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = getNavigationDrawerFragment();
        // Without a drawer fragment the drawer is not initialized; onBackPressed still checks
        // drawerLayout for null on its own.
        if (navigationDrawer != null)
        {
            navigationDrawer.initialize(R.id.frag_left_drawer, drawerLayout, getString(com.bramevel.ui.R.string.entity_name));
        }
        // MENU_FLAGS is 0x2 | 0x4, which is 6.
        show(MENU_FLAGS);
        // The splash comes up once, on the first open that no notification suppresses.
        App app = (App) getApplicationContext();
        // The shown flag is kept in App, not in this activity. An open with the suppress extra set
        // to true skips the splash and leaves the flag false, so the next plain open still shows
        // it.
        if (!getIntent().getBooleanExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", false) && !app.splashDisplayed())
        {
            // The flag is set before the splash starts, so an open that follows it does not start
            // a second splash.
            app.setSplashDisplayed(true);
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    @Override
    protected void onResume()
    {
        // Paired with onCloseGui in onPause.
        super.onResume();
        ((App) getApplicationContext()).onShowGui();
        statusPane.setNetworkConnectListener(this);
        networksFragment.setNetworkConnectListener(this);
        // The listeners are registered before the refresh below, so a change that happens after
        // the state is read still reaches the screen.
        ConnectionUtil2.registerConnectionProgressListener(statusListener);
        ConnectionUtil2.registerWifiStateListener(wifiStateListener);
        EventCenter.getInstance().subscribe(OMVpnStatusEvent.class, vpnStatusListener);
        // Catches up with changes made while paused, when no listener was registered.
        refreshConnectionState();
    }

    @Override
    protected void onPause()
    {
        // The steps of onResume are undone here.
        ConnectionUtil2.unregisterConnectionProgressListener(statusListener);
        ConnectionUtil2.unregisterWifiStateListener(wifiStateListener);
        EventCenter.getInstance().unsubscribe(vpnStatusListener);
        ((App) getApplicationContext()).onCloseGui();
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and leaves the activity only when none is open.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Status pane, action buttons and list follow the engine's connection state.
     */
    void refreshConnectionState()
    {
        // Called from engine callbacks as well; until the pane is added, nothing is updated,
        // neither the buttons nor the list.
        if (statusPane == null || !statusPane.isAdded())
        {
            return;
        }
        Network2 active = ConnectionUtil2.getActiveNetwork();
        // An active network that is not Wi-Fi counts as none here: its name is empty and its
        // signal 0.
        WifiNetwork wifi = active instanceof WifiNetwork ? (WifiNetwork) active : null;
        String name = wifi != null ? wifi.getSsid() : "";
        // Only a non-empty page is kept, so an active network rebuilt without one does not erase
        // the page of a pending captcha.
        if (wifi != null && !StringUtil2.isNullOrEmpty(wifi.getCaptchaUrl()))
        {
            captchaUrl = wifi.getCaptchaUrl();
        }
        // Connected is tested before connecting; if neither holds, the screen shows not connected.
        if (ConnectionUtil2.isWiFiConnected())
        {
            statusPane.setNetwork(name, String.format(getString(R.string.nl_connected_to_network), name), null,
                    wifi != null ? wifi.getUiSignalLevel() : 0, NetworkType.WIFI);
            // When connected, Disconnect is the only button.
            actionFragment.setAction(getResources(), ActionFragment.ActionType.DISCONNECT);
            showAction();
            networksFragment.onConnected();
        }
        else if (ConnectionUtil2.isWiFiConnecting())
        {
            statusPane.setNetwork(name, getString(R.string.status_connecting), null, 0, NetworkType.WIFI);
            // A failed login (129) and a pending captcha (115) count as connecting; both wait on the user.
            ConnectionStatusEvent state = ConnectionUtil2.getConnectionState();
            if (ConnectionUtil2.isWaitingInLoginFailedState())
            {
                // After a failed login, the buttons are Login and Disconnect if the engine allows
                // a retry, else Disconnect only.
                if (ConnectionUtil2.canRetryConnection())
                {
                    actionFragment.setActions(getResources(), ActionFragment.ActionType.LOGIN, ActionFragment.ActionType.DISCONNECT);
                }
                else
                {
                    actionFragment.setAction(getResources(), ActionFragment.ActionType.DISCONNECT);
                }
                showAction();
            }
            else if (state != null && state.getConnectionStatusCode() == 115 && wifi != null
                    && !StringUtil2.isNullOrEmpty(captchaUrl))
            {
                // The browser button appears only for status 115 on a Wi-Fi network with a known
                // captcha page, and opens it from captchaUrl.
                actionFragment.setActions(getResources(), ActionFragment.ActionType.LAUNCH_BROWSER, ActionFragment.ActionType.DISCONNECT);
                showAction();
            }
            else
            {
                // Any other connecting step shows no buttons.
                actionFragment.clear();
            }
            networksFragment.onConnecting();
        }
        else
        {
            statusPane.clearActiveNetwork(getString(R.string.status_not_connected), null);
            statusPane.setStatus("");
            actionFragment.clear();
            networksFragment.onDisconnected();
        }
    }

    private void showAction()
    {
        // No transaction is committed when the fragment is already visible.
        if (actionFragment.isHidden())
        {
            getSupportFragmentManager().beginTransaction().show(actionFragment).commit();
        }
    }

    private void connect(WifiNetwork network)
    {
        OmLogger.ui(TAG, "connect to:", network.getSsid());
        // Refreshed right away, so the screen shows the state the engine reports straight after
        // the call, before any event comes in.
        ConnectionUtil2.connect(network);
        refreshConnectionState();
    }

    private void askWifiKey(WifiNetwork network, boolean keyConfigured)
    {
        // Remembered for onWiFiKeyClickOK; a second dialog replaces the network of the first.
        keyNetwork = network;
        WiFiKeyDialogFragment dialog = WiFiKeyDialogFragment.newInstance();
        // false asks for a key before connecting; true only changes a stored key.
        dialog.setInfo(network.getSsid(), keyConfigured);
        dialog.show(getSupportFragmentManager(), "wifi_key");
    }

    @Override
    public void onConnect(int position)
    {
        List<WifiNetwork> networks = networksFragment.getDisplayedNetworks();
        // A stale position is ignored, for example a tap on row 5 after the list has shrunk to 3
        // rows.
        if (networks == null || position < 0 || position >= networks.size())
        {
            return;
        }
        WifiNetwork network = networks.get(position);
        // The key is asked for only when the network needs a PSK, carries no key and has no saved
        // configuration for its SSID and security; a network saved earlier connects without the
        // dialog.
        if (network.requiresPsk() && StringUtil2.isNullOrEmpty(network.getWifiKey())
                && !ConnectionUtil2.hasSavedConfiguration(network.getSsid(), network.getSecurity()))
        {
            askWifiKey(network, false);
        }
        else
        {
            connect(network);
        }
    }

    @Override
    public void onNetworkConnect(WifiNetwork network)
    {
        if (network != null)
        {
            connect(network);
        }
    }

    @Override
    public void onEditNetworkKey(WifiNetwork network)
    {
        // Passing true means OK stores the new key but does not connect.
        askWifiKey(network, true);
    }

    @Override
    public void onDeleteNetworkKey(WifiNetwork network)
    {
        OmLogger.ui(TAG, "delete key of:", network.getSsid());
        ConnectionUtil2.deleteNetworkKey(network);
    }

    @Override
    public boolean onWiFiKeyClickOK(String inSsid, String key, boolean inKeyConfigured)
    {
        WifiNetwork network = keyNetwork;
        // An answer whose SSID differs from the network asked about changes nothing, and
        // keyNetwork keeps its value.
        if (network == null || !network.getSsid().equals(inSsid))
        {
            return true;
        }
        // Cleared before use, so a second OK from the same dialog is ignored by the check above.
        keyNetwork = null;
        // The key is set on the network before it is stored and before connect, which therefore
        // uses it.
        network.setWifiKey(key);
        ConnectionUtil2.updateNetworkKey(network);
        if (!inKeyConfigured)
        {
            // Connects only when the key was asked for before a connect, not when it was edited.
            connect(network);
        }
        return true;
    }

    @Override
    public boolean onCancelClick()
    {
        // Cancel drops the pending network, so a late OK is ignored.
        keyNetwork = null;
        return true;
    }

    @Override
    public void OnActionClickedListener(ActionFragment.ActionType action)
    {
        OmLogger.ui(TAG, "action:", action);
        switch (action)
        {
            case LOGIN:
                ConnectionUtil2.retryConnection();
                break;
            case LAUNCH_BROWSER:
                Network2 active = ConnectionUtil2.getActiveNetwork();
                // Uses the page kept from status events; nothing opens if it is empty or the
                // active network is not Wi-Fi.
                if (active instanceof WifiNetwork && !StringUtil2.isNullOrEmpty(captchaUrl))
                {
                    // The captcha page is shown in the app's captcha browser, which follows the
                    // connection until the login completes.
                    startActivity(new Intent(this, CaptchaBrowserActivity.class)
                            .putExtra("com.fendaTro.OpenMobile.CAPTCHAURL", captchaUrl)
                            .putExtra("com.fendaTro.OpenMobile.SSID", ((WifiNetwork) active).getSsid()));
                }
                break;
            case DISCONNECT:
                ConnectionUtil2.disconnect();
                break;
            default:
                break;
        }
        // Runs after every action, including unknown ones, so the buttons match the engine's new
        // state.
        refreshConnectionState();
    }

    @Override
    public void onVpnImageClicked()
    {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
