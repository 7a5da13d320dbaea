/*
 * Shows the VPN settings: one radio button per gateway from the VPN config, plus two mode buttons
 * whose selected state is shown by a selector background. Clicking a gateway stores its host name.
 * Clicking a mode button stores mode 0 or 1 and broadcasts an OMVpnModeEvent. hostIndexMap links
 * stored host names back to radio positions so the saved gateway can be restored. While the screen
 * is resumed, a preference listener watches the VPN enable key; on enable it shows the settings,
 * reapplies restrictions and asks for VPN permission through VpnManager2.prepare, and
 * onActivityResult records the acknowledgment.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.net.vpn.OMVpnModeEvent;
import com.fendaTro.OpenMobile.net.vpn.VpnManager2;
import com.fendaTro.OpenMobile.ViewUtil;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ProviderInfo;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.VpnConfig;
import com.sollevel.bus.EventCenter;
import com.sollevel.util.OmLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnSettingsActivity extends BaseActivity implements
        View.OnClickListener {
    private static String logTag = "OM.VpnSettingsActivity";

    private RadioGroup gatewayGroup;
    private ImageButton onDemandButton;
    private ImageButton ipassButton;
    private TextView onDemandText;
    private TextView ipassNetworksText;
    private Drawable selectorDrawable;
    /**
     * Sized gateways.size() + 1; each button's view id is its index, which gatewayClickListener
     * uses to find both the button and its gateway.
     */
    private android.support.v7.widget.AppCompatRadioButton[] gatewayRadios;

    private List<ProviderInfo> gateways;
    /**
     * Maps each gateway's host name to its radio index. Entries are only added, never removed, so
     * a repeated host keeps the last index written.
     */
    private Map<String, Integer> hostIndexMap = new HashMap<String, Integer>();
    private ScrollView settingsScrollView;

    /**
     * Maps three-letter country codes, ignoring case, to a flag drawable. Any other code returns
     * -1, which loadGateways treats as no icon.
     */
    private int getCountryFlag(String isoCode) {
        int resource = -1;
        if (isoCode.equalsIgnoreCase("USA")) {
            resource = R.drawable.us;
        } else if (isoCode.equalsIgnoreCase("GBR")) {
            resource = R.drawable.gb;
        } else if (isoCode.equalsIgnoreCase("SGP")) {
            resource = R.drawable.sg;
        } else if (isoCode.equalsIgnoreCase("DEU")) {
            resource = R.drawable.de;
        }
        return resource;
    }

    /**
     * Without a config or a gateway list it returns before creating any buttons, so gateways and
     * gatewayRadios keep their earlier values.
     */
    private void loadGateways() {
        VpnConfig vpnConfig = ConfigManager.getInstance(
                getApplicationContext()).getVpnConfig();

        if (vpnConfig == null) {
            OmLogger.e(logTag, "no vpn config");
            return;
        }

        gateways = vpnConfig.getGatewayList();
        if (gateways == null) {
            return;
        }

        int numGateways = gateways.size();
        gatewayRadios = new android.support.v7.widget.AppCompatRadioButton[numGateways + 1];

        int w, h;
        w = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        h = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

        // One WRAP_CONTENT params object is shared by every button added to the group.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(w, h);

        for (int i = 0; i < numGateways; i++) {
            ProviderInfo gateway = gateways.get(i);
            String hostName = gateway.getDisplayText();
            int flag = getCountryFlag(gateway.getIsoCountryCodeString());

            gatewayRadios[i] = new android.support.v7.widget.AppCompatRadioButton(this);
            // Using the loop index as the view id lets a click map straight back to
            // gateways.get(index).
            gatewayRadios[i].setId(i);
            gatewayRadios[i].setText(hostName);
            if (flag != -1)
                gatewayRadios[i].setCompoundDrawablesWithIntrinsicBounds(flag,
                        0, 0, 0);
            gatewayRadios[i].setCompoundDrawablePadding(10);

            gatewayRadios[i].setOnClickListener(gatewayClickListener);

            gatewayGroup.addView(gatewayRadios[i], params);

            // select the default gateway
            if (gateway.isDefault()) {
                gatewayRadios[i].setChecked(true);
            }

            // Keys on the host name rather than the display text, because the host name is what
            // setVpnHostName stores and selectSavedGateway looks up.
            hostIndexMap.put(gateway.getHostName(), i);
        }
    }
    
    /**
     * An identity check on the drawable reference, not a comparison of drawable content.
     */
    private boolean hasSelectorBackground(View view) {
        return view.getBackground() == selectorDrawable;     
    }

    private View.OnClickListener gatewayClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Ignores null views and ids at or past the array length; valid ids come from setId(i)
            // in loadGateways.
            if (v == null || v.getId() >= gatewayRadios.length) {
                return;
            }

            int gatewayIndex = v.getId();
            gatewayRadios[gatewayIndex].setChecked(true);
            ProviderInfo gateway = gateways.get(gatewayIndex);
            UserPreferences.getInstance(App.getContext()).setVpnHostName(
                    gateway.getHostName());
        }
    };
    
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = 
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                String key) {
            // Reacts only to the VPN-enable key; other preference changes, including the host name
            // and mode this screen writes, are ignored.
            if (key != null &&  key.equals(App.getContext().getString(R.string.pref_vpn_enable))) {
                if (UserPreferences.getInstance(App.getContext()).isVpnEnabled()) {
                    ViewUtil.setVisibility(settingsScrollView, View.VISIBLE);
                    applyConnectLevelRestrictions();
                    startVpnPrompt();
                } else {
                    ViewUtil.setVisibility(settingsScrollView, View.GONE);
                }
            }
        }
    };
    
    /**
     * When the config disallows changing the connect level, both mode buttons are disabled but
     * still show the saved gateway and mode.
     */
    private void applyConnectLevelRestrictions() {
        VpnConfig vpnConfig = ConfigManager.getInstance(
                getApplicationContext()).getVpnConfig();
        
        if (!vpnConfig.allowConnectLevelModify()) {
            onDemandButton.setEnabled(false);
            ipassButton.setEnabled(false);
        }
        
        // pre-select gateway
        selectSavedGateway();
        
        // pre-select mode
        updateModeSelection();
    }
    
    /**
     * prepare returns an intent when VPN permission is still needed. When it returns null and the
     * stored preference does not allow the app to launch the VPN, an explicit intent to the
     * platform's VPN confirm dialog is built instead. Either intent is started with request code
     * 0, which onActivityResult handles.
     */
    private void startVpnPrompt() {
        VpnManager2 vpnManager = VpnManager2.getInstance();
        if (vpnManager == null)
            return;
        Intent vpnPromptIntent = vpnManager.prepare(this);
        if (vpnPromptIntent == null
                && !UserPreferences.getInstance(App.getContext())
                        .allowAppToLaunchVpn()) {
            vpnPromptIntent = new Intent();
            vpnPromptIntent.setComponent(new ComponentName(
                    "com.android.vpndialogs",
                    "com.android.vpndialogs.ConfirmDialog"));
        }
        if (vpnPromptIntent != null) {
            startActivityForResult(vpnPromptIntent, 0);
        } else {
            OmLogger.e(logTag,
                    "already received acknowledgment for vpn connection");
        }
    }

    /**
     * A missing host, or a host not in hostIndexMap, leaves the current selection in place, such
     * as the config's default gateway.
     */
    private void selectSavedGateway() {
        String host = UserPreferences.getInstance(
                App.getContext()).getVpnHostName();
        Integer gIndex = hostIndexMap.get(host);
        if (gIndex == null)
            return;
        if (gIndex < gatewayRadios.length)
            gatewayRadios[gIndex].setChecked(true);
    }

    /**
     * Mode 0 highlights the on-demand button and mode 1 the other button; any other value also
     * highlights the second button. Existing highlights are not cleared here.
     */
    private void updateModeSelection() {
        int mode = UserPreferences.getInstance(App.getContext())
                .getVpnMode();
        if (mode == 0) {
            if (!hasSelectorBackground(onDemandButton))
            onDemandButton.setBackgroundResource(R.drawable.vpn_mode_selector);
        } else if (mode == 1) {
            if (!hasSelectorBackground(ipassButton))
            ipassButton.setBackgroundResource(R.drawable.vpn_mode_selector);
        } else {
            ipassButton.setBackgroundResource(R.drawable.vpn_mode_selector);
        }
    }

    /**
     * Setting resource 0 removes both highlights, so onClick can then mark just one.
     */
    private void clearModeSelection() {
        if (onDemandButton.getBackground() != null)
            onDemandButton.setBackgroundResource(0);
        if (ipassButton.getBackground() != null)
            ipassButton.setBackgroundResource(0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:
            // Only a RESULT_OK for request 0 records the acknowledgment; a cancel leaves the
            // prompt to appear again on the next enable or creation.
            if (resultCode == android.app.Activity.RESULT_OK) {
                OmLogger.i(logTag,
                              "onActivityResult: received acknowledgment for vpn connection");
                VpnManager2.allowAppToLaunchVpn();
            }
            break;
        }
    }

    /**
     * Every click clears both highlights first. mode starts at 0, so the on-demand button and any
     * unlisted id both store 0, and only the second button stores 1. The mode is saved before the
     * event is broadcast.
     */
    public void onClick(View view) {
        int mode = 0;
        clearModeSelection();
        UserPreferences prefs = UserPreferences.getInstance(App.getContext());

        switch (view.getId()) {
        case R.id.imgbtn_vpnondemand:
            onDemandButton.setBackgroundResource(R.drawable.vpn_mode_selector);
            break;
        case R.id.imgbtn_ipass:
            ipassButton.setBackgroundResource(R.drawable.vpn_mode_selector);
            mode = 1;
            break;
        }
        prefs.setVpnMode(mode);
        
        EventCenter.getInstance().broadcast(new OMVpnModeEvent(mode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.vpn_settings);
        setContentView(R.layout.vpn_settings_layout);

        gatewayGroup = (RadioGroup) findViewById(R.id.radiogrp_gateways);
        onDemandButton = (ImageButton) findViewById(R.id.imgbtn_vpnondemand);
        ipassButton = (ImageButton) findViewById(R.id.imgbtn_ipass);

        onDemandText = (TextView) findViewById(R.id.txt_vpnondemand);
        // Both labels format the entity name string into their templates.
        String onDemandString = String.format(
                getString(R.string.vpn_on_demand),
                getString(com.bramevel.ui.R.string.entity_name));
        onDemandText.setText(onDemandString);

        ipassNetworksText = (TextView) findViewById(R.id.txt_ipass_networks);
        String ipassNetworksString = String.format(
                getString(R.string.vpn_known_hotspots),
                getString(com.bramevel.ui.R.string.entity_name));
        ipassNetworksText.setText(ipassNetworksString);
        
        String.format(
                getString(R.string.vpn_public_hotspots),
                getString(com.bramevel.ui.R.string.entity_name));
        
        loadGateways();

        onDemandButton.setOnClickListener(this);
        ipassButton.setOnClickListener(this);
        
        // Loaded here, before onResume can reach updateModeSelection, as the reference that
        // hasSelectorBackground compares against.
        selectorDrawable = getResources().getDrawable(R.drawable.vpn_mode_selector);

        settingsScrollView = (ScrollView) findViewById(R.id.scroll_vpn_settings);
        // If vpn is disabled, hide the settings; otherwise show the VPN prompt
        if (!UserPreferences.getInstance(App.getContext()).isVpnEnabled()) {
            ViewUtil.setVisibility(settingsScrollView, View.GONE);
        } else {
            startVpnPrompt();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume. Enable toggles made while the screen is paused
        // are picked up only by onResume's own isVpnEnabled check.
        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(
                        prefListener);

    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext())
                .registerOnSharedPreferenceChangeListener(
                        prefListener);
        
        // Apply restrictions only if vpn is enabled.
        // Otherwise the screen is invisible.
        if (UserPreferences.getInstance(App.getContext()).isVpnEnabled()) {
            applyConnectLevelRestrictions();
        }
    }
}
