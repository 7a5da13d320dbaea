/*
 * Holds a lazily created singleton. Its init call stores the context and subscribes an inner
 * listener that reacts to provisioning events.
 */
package com.fendaTro.OpenMobile.a;

import android.content.Context;

import com.fendaTro.OpenMobile.net.vpn.VpnManager2;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.VpnConfig;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;

/**
 * Listens for OMProvisionEvent and, after a successful provisioning,
 * reloads the VpnConfig and initializes or uninitializes the VPN.
 */
public class VpnProvisionManager {
    private static VpnProvisionManager instance;
    private Context context;
    
    private VpnProvisionManager(){}

    public static VpnProvisionManager getInstance(){
        if(instance == null)
            instance = new VpnProvisionManager();
        return instance;
    }

    public void init(Context ctx) {
        this.context = ctx;
        // The listener reads the context field, so init has to set it before any provisioning
        // event arrives.
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, new ProvisionEventListener());
    }
    
    private class ProvisionEventListener extends EventSubscriber<OMProvisionEvent>{
        @Override
        public void onEvent(OMProvisionEvent event){
            ProvisionState state = event.getOperationState();
            ProvisionResult result = event.getResult();
            
            // Any other state or result is ignored, so failed or unfinished provisioning leaves
            // the VPN as it was.
            if(state == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS) {
                // The VPN config is reloaded before it is read, so the read follows the
                // provisioning that just completed.
                ConfigManager.getInstance(context).loadVpnConfig();
                VpnConfig config = ConfigManager.getInstance(context).getVpnConfig();
                if(config != null){
                    VpnManager2 vm = VpnManager2.getInstance();
                    int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
                    if(vm != null) {
                        // The VPN is initialized only when the feature is enabled and the
                        // activation state is not 3. A disabled feature or state 3 uninitializes
                        // it, and a null config or manager leaves it unchanged.
                        if (config.isFeatureEnabled() && activationState != 3)
                            vm.initialize(context);
                        else
                            vm.uninitialize();
                    }
                }
            }
        }
    }
}
