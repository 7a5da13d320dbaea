/*
 * State entered once the Wi-Fi network has a client IP. onEnter records the client IP, time and
 * DHCP details in the accumulator, broadcasts RECEIVED_IP, and asks for Themis status when it is
 * unknown. It then advances the base session id, except for some 802.1x connections, and adds the
 * current session id to connectionFlow. Last, it hands off to a handler chosen by SDK level in the
 * constructor: below 21 it posts a PreAmIonEvent with the am-i-on config, and otherwise a
 * WifiTransportRequestEvent. The payload is expected to be a ClientIpResult holding a WifiNetwork;
 * a null payload is only logged.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.result.ClientIpResult;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppInfo;
import com.sollevel.util.DeviceInfo;

import java.util.ArrayList;

public class IPAcquiredState extends BaseConnectionState2 {
    /**
     * Chosen once in the constructor and never changed afterwards.
     */
    private EnterHandler enterHandler;

    public IPAcquiredState(ConnectionManager parentSM) {
        super("IPAcquiredState", parentSM);
        // For example, SDK 19 gets AmIOnHandler and SDK 21 or higher gets WifiTransportHandler.
        if (DeviceInfo.getAndroidSdkVersion() < 21) {
            enterHandler = new AmIOnHandler();
        } else {
            enterHandler = new WifiTransportHandler();
        }
    }

    /**
     * payload.getDhcp() is dereferenced and must not be null. The client IP is stored twice, as
     * clientIPAddress on the state and as NIC inside the DHCPInfo group.
     */
    private void logDhcpInfo(ClientIpResult payload) {
        String clientIP = payload.getClientIP();
        DhcpInfo2 dhcpInfo = payload.getDhcp();
        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String dhcpServer = dhcpInfo.getServerAddress();
        String gw = dhcpInfo.getGateway();

        super.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("clientIPAddress", clientIP));
        super.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("dhcpAcquiredMillis",
                Long.toString(System.currentTimeMillis())));
        com.sollevel.accumulator.GroupAccumulator dhcpAccumulator = new com.sollevel.accumulator.GroupAccumulator("DHCPInfo");
        dhcpAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("NIC", clientIP));
        dhcpAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("DNS1", dns1));
        dhcpAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("DNS2", dns2));
        dhcpAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("DHCP", dhcpServer));
        dhcpAccumulator.addLeafAccumulator(new com.sollevel.accumulator.LeafAccumulator("Gateway", gw));
        super.addAccumulator(dhcpAccumulator);
    }

    private void postAmIonEvent(ConnectionSource connectionMode, WifiNetwork wifiNetwork) {
        PreAmIonEvent preAmIonEvent =
                new PreAmIonEvent(connectionMode, wifiNetwork);

        ConfigManager configMgr = ConfigManager.getInstance(appContext);
        ArrayList<AmIOnEntry> amionList = configMgr.getAmIOnList();
        // Only a null list triggers the fallback; an empty configured list is passed on as it is.
        if (null == amionList) {
            ConnectionLog.error(ownerName, "no AmIOn entry configured, getting default config");
            amionList = buildDefaultAmIonList();
        }
        if (null != amionList) {
            preAmIonEvent.setAmIOnConfig(amionList);
        }

        // The accumulator is attached before posting so the receiver gets the tree built in
        // onEnter.
        preAmIonEvent.setAccumulator(super.getAccumulator());
        super.postEvent(preAmIonEvent);
    }

    private void requestWifiTransport() {
        ConnectionLog.info(ownerName, "request traffic over Wi-Fi network");

        // The payload is checked for null again here; a null payload logs an error and posts
        // nothing.
        ClientIpResult payload = (ClientIpResult) getPayload();
        if (null == payload) {
            ConnectionLog.error(ownerName, "received null payload - failure to start internet check");
        } else {
            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionSource connectionMode = payload.getConnectionMode();
            WifiTransportRequestEvent wifiTransportReqEvent = new
                    WifiTransportRequestEvent(connectionMode, wifiNetwork);
            wifiTransportReqEvent.setAccumulator(getAccumulator());
            super.postEvent(wifiTransportReqEvent);
        }
    }

    /**
     * Called to initiate post connection am-i-on check
     */
    private void requestAmIonCheck() {
        ClientIpResult payload = (ClientIpResult) getPayload();
        if (payload == null) {
            ConnectionLog.error(ownerName, "received null payload - failure to start internet check");
        } else {
            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            ConnectionSource connectionMode = payload.getConnectionMode();
            postAmIonEvent(connectionMode, wifiNetwork);
        }
    }

    /**
     * Builds a single entry from the configured am-i-on URL, the app's expected response and the
     * app name.
     */
    private ArrayList<AmIOnEntry> buildDefaultAmIonList() {
        ArrayList<AmIOnEntry> arrayList = new ArrayList<>();
        AmIOnEntry defaultAmIOnEntry = new AmIOnEntry(ConfigManager.getInstance(appContext).getAmIOnUrl(),
                AppInfo.getAmIOnResponse(), AppConstants.appName);
        arrayList.add(defaultAmIOnEntry);
        return arrayList;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ClientIpResult payload = (ClientIpResult) getPayload();
        if (null == payload) {
            ConnectionLog.error(ownerName, "received null payload in IPAcquiredState");
        } else {
            logDhcpInfo(payload);

            WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
            broadcastConnectionEvent(ConnectionStatus.RECEIVED_IP, wifiNetwork);

            // The Themis lookup is a broadcast and onEnter does not wait for it, so the rest of
            // entry runs whatever the result.
            if (!wifiNetwork.isThemisStatusKnown()) {
                ConnectionLog.info(ownerName, "Themis status not known! Checking..");
                EventCenter.getInstance().broadcast(new OMFindThemisStatusEvent(wifiNetwork));
            }

            ConnectionSource connSrc = payload.getConnectionMode();
            ConnectionLog.info(ownerName, "Incrementing BaseSessionID for ", connSrc);

            // With no current auth record the method stays Unknown, so the base session id is
            // still incremented, with a null auth record passed.
            AuthMethod authMethod = AuthMethod.Unknown;
            if (wifiNetwork.getCurrentAuthRecord() != null) {
                authMethod = wifiNetwork.getCurrentAuthRecord().getAuthMethod();
            }

            // the base session id is not incremented for 802.1x connections
            // unless the connection source is OS_CONN or UNINITIALIZED
            boolean skipCaIncrement = false;

            // For example, X8021 over OS_CONN or UNINITIALIZED increments, X8021 over any other
            // source skips, and every non-X8021 method increments.
            if (authMethod == AuthMethod.X8021) {
                 if ((connSrc != ConnectionSource.OS_CONN) &&
                        (connSrc != ConnectionSource.UNINITIALIZED)) {
                    skipCaIncrement = true;
                }
            }

            if (!skipCaIncrement) {
                // increment the base session id
                connectionManager.incrementBaseSessionId(wifiNetwork.getCurrentAuthRecord());
            }

            // ca must not be null. The connectionFlow child is looked up by name and may be null
            // when handed to the helper.
            GroupAccumulator ca = getAccumulator();
            GroupAccumulator connectionFlow = ca.getAccumulator("connectionFlow");
            ConnectionAccumulatorHelper.getInstance(appContext).
                    addSessionId(getAccumulator(), connectionFlow, connectionManager.getCurrentSessionId());
            // Runs last, so the event posted by the handler carries an accumulator that already
            // holds the DHCP data and session id.
            enterHandler.onEnter();
        }
    }

    private class AmIOnHandler implements EnterHandler {
        @Override
        public void onEnter() {
            requestAmIonCheck();
        }
    }

    private class WifiTransportHandler implements EnterHandler {
        @Override
        public void onEnter() {
            requestWifiTransport();
        }
    }

    /**
     * Lets the constructor fix the post-entry behaviour once instead of checking the SDK level on
     * every entry.
     */
    private interface EnterHandler {
        void onEnter();
    }
}
