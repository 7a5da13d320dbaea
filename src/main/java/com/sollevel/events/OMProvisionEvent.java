package com.sollevel.events;

import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;

/**
 * Progress or result of provisioning. persistentWifiScan is set when the profile has a
 * forced auto-connect directory; startUp when the profile was loaded from the bundle.
 */
public class OMProvisionEvent extends OMEvent {

    private final ProvisionState operationState;
    private final ProvisionResult result;
    private final boolean persistentWifiScan;
    private final boolean startUp;

    public OMProvisionEvent(ProvisionState operationState, ProvisionResult result, boolean persistentWifiScan, boolean startUp) {
        this.operationState = operationState;
        this.result = result;
        this.persistentWifiScan = persistentWifiScan;
        this.startUp = startUp;
    }

    public ProvisionState getOperationState() {
        return operationState;
    }

    public ProvisionResult getResult() {
        return result;
    }

    public boolean isPersistentWifiScan() {
        return persistentWifiScan;
    }

    public boolean isStartUp() {
        return startUp;
    }
}
