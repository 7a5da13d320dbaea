/*
 * Contract for running a device registration check, reading the resulting status as an int, and
 * adding or removing DeviceStatusCheckManager listeners.
 */
package com.fendatro.smartconnect;

public interface DeviceRegistrationManager {
    void registerDeviceStatusListener(DeviceStatusCheckManager.DeviceStatusListener deviceStatusCheckListener);
    void removeDeviceStatusListener( DeviceStatusCheckManager.DeviceStatusListener deviceStatusCheckListener);
    void performDeviceRegistrationCheck();
    int getDeviceStatus();
}
