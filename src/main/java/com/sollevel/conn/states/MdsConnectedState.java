/*
 * Marks an Mds connection as up. It fills the connection accumulator with user, client and network
 * fields, sets the connection status, and broadcasts CONNECTED plus an ONLINE "mobile"
 * connectivity event. On SDK versions above Lollipop it broadcasts probe eligibility as true on
 * entry and false on exit, so the two broadcasts pair up over the state's life.
 * ConnectionAccumulatorHelper is told of the entry before the leaves are added, and of the exit
 * before the base onExit runs.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.conn.mds.connection.MdsConnection;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil2;

public class MdsConnectedState extends BaseConnectionState2
{
    public MdsConnectedState(ConnectionManager cm)
    {
        super("MdsConnectedState", cm);
    }

    private void addConnectionInfoToAccumulator(MdsNetworkInfo network)
    {
        UserPreferences userPrefs = UserPreferences.getInstance(appContext);
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
        // gets username
        String userName = userPrefs.getUserName();
        // get domain
        String domain = userPrefs.getDomain();

        // creates UserId
        if (domain.length() > 0 && !StringUtil2.isNullOrEmpty(userName))
        {
            // Example: user name "user" with domain "corp" becomes "user@corp". An empty domain or
            // an empty user name leaves the name unchanged.
            userName = userName + "@" + domain;
        }

        // The first five leaves are added on every call, even when there is no network. The status
        // pair "1" and 14407 is the same pair that onEnter passes to setConnectionStatus.
        GroupAccumulator ga = accumulator;
        // LeafAccumulator for 'userId'
        ga.addLeafAccumulator(new LeafAccumulator("userId", userName));
        // LeafAccumulator for 'clientId'
        ga.addLeafAccumulator(new LeafAccumulator("clientId", appPrefs.getClientID()));
        // LeafAccumulator for 'timestamp'
        ga.addLeafAccumulator(new LeafAccumulator("timestamp", userPrefs.getClientIDTimestamp()));
        // LeafAccumulator for 'connectionStatus'
        ga.addLeafAccumulator(new LeafAccumulator("connectionStatus", "1"));
        // LeafAccumulator for 'connectionStatusCode'
        ga.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(14407)));
        // With no network info, only the user and status leaves are present; the five network
        // leaves are skipped.
        if (network == null)
        {
            return;
        }
        // LeafAccumulator for 'country'
        ga.addLeafAccumulator(new LeafAccumulator("country",
                        network.getNetworkCountryIso()));
        // LeafAccumulator for 'networkId'
        ga.addLeafAccumulator(new LeafAccumulator("networkId",
                network.getSimOperator()));
        // LeafAccumulator for 'networkName'
        ga.addLeafAccumulator(new LeafAccumulator("networkName",
                        network.getSimOperatorName()));
        // LeafAccumulator for 'networkType'
        ga.addLeafAccumulator(new LeafAccumulator("networkType",
                StringUtil2.networkType2String(network.getMdsNetworkType())));
        // LeafAccumulator for 'roamingIndicator'
        ga.addLeafAccumulator(new LeafAccumulator("roamingIndicator",
                Boolean.toString(network.isRoaming())));
    }
    
    private void broadcastProbeEligible(boolean probeEligible) {
        EventCenter.getInstance().broadcast(new OMProbeEligibleEvent(probeEligible));
    }
    
    @Override
    public void onEnter()
    {
        super.onEnter();
        MdsConnection pl = (MdsConnection) getPayload();
        // the addConnectionInfoToAccumulator needs some information from the mdsNetworkInfo, so get that first
        MdsNetworkInfo mdsNetworkInfo = null;
        // A missing payload is tolerated. mdsNetworkInfo stays null and still reaches the
        // accumulator and the CONNECTED broadcast.
        if (pl != null)
        {
            mdsNetworkInfo = (MdsNetworkInfo) pl.getNetwork();
        }
        
        // The helper gets the accumulator before addConnectionInfoToAccumulator adds its leaves.
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsConnectedState(getAccumulator());
        addConnectionInfoToAccumulator(mdsNetworkInfo);

        // The status is set before the broadcasts below go out.
        super.setConnectionStatus(1, 14407);
        super.broadcastConnectionEvent(ConnectionStatus.CONNECTED, mdsNetworkInfo);
        
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "mobile"));
        
        // The test is strictly greater than Lollipop, so Lollipop itself gets no probe event.
        if(DeviceInfo.getAndroidSdkVersion() > android.os.Build.VERSION_CODES.LOLLIPOP){
            broadcastProbeEligible(true);
        }
    }
    
    @Override
    public void onExit()
    {
        // This uses the same version test as onEnter, so false is only sent where true was sent.
        if(DeviceInfo.getAndroidSdkVersion() > android.os.Build.VERSION_CODES.LOLLIPOP){
            broadcastProbeEligible(false);
        }
        ConnectionAccumulatorHelper.getInstance(appContext).onMdsExitState();        
        super.onExit ();
    }     

}
