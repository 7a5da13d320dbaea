package com.fendatro.smartconnect;

import android.content.Context;
import android.os.Handler;

import com.sollevel.aca.AcaRegistrationManager;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

import java.util.LinkedHashMap;

/**
 * Implementation of DeviceRegistrationManager
 */
public class DeviceStatusCheckManager implements DeviceRegistrationManager{

    /**
     * Singleton. The context from the first getInstance call is kept for the life of the instance.
     */
    private static DeviceStatusCheckManager instance;
    private Handler mainHandler = null;
    private Context context = null;

    /**
     * Keeps registration order, so listeners are notified in that order. A null handler means
     * delivery on the main thread. Every access locks this map.
     */
    private final LinkedHashMap<DeviceStatusListener, Handler> listeners;
    private RegistrationEventListener registrationListener;

    /**
     * Interface to notify listener of Device status
     */
    public interface DeviceStatusListener {

        /**
         * Report Device registration status code .
         *
         * @param code Status of the device registration
         */
        void onDeviceStatusUpdate(int code);
    }

    /**
     * Method to get the statusCode of device registration.
     *
     * @return the stored device status code
     */
    @Override
    public int getDeviceStatus() {
        return ApplicationPrefs.getInstance(context).getDeviceStatus();
    }

    /**
     * Method to make the actual device Check API call to the Server.
     */
    @Override
    public void performDeviceRegistrationCheck(){
        //We need to do the registration check, only if we are connected to the internet.
        if(ConnectionManager.getInstance(context).isWifiConnected() ||
                (MdsUtil.isMdsConnected(context) && !MdsUtil.isMdsRoaming(context))) {
            //Aca API
            AcaRegistrationManager.getInstance(context).doRegistrationCheck();
        } else {
            OmLogger.info("SMCDeviceStatusCheckManager", "Not Connected to internet or " +
                    "mobile data is in roaming");
        }
    }

    @Override
    public void removeDeviceStatusListener(DeviceStatusListener listener) {

        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }



    /**
     * Registering the same listener again replaces its handler but keeps its original position in
     * the order.
     */
    public synchronized void registerDeviceStatusListener(DeviceStatusListener listener,
                                                          Handler handler) {

        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.put(listener, handler);
        }
    }

    /**
     * Registers a device status listener with the current Handler/Thread.
     *
     * @param listener Listener Object
     */
    @Override
    public synchronized void registerDeviceStatusListener(DeviceStatusListener listener) {
        // With a null handler, updates arrive on the main looper, not on the caller's thread.
        registerDeviceStatusListener(listener,null);
    }

    /**
     * Returns Singleton instance
     *
     * @param context Context is required for the event center
     * @return instance of DeviceStatusCheckManager
     */
    public static synchronized DeviceStatusCheckManager getInstance(Context context) {
        if (null == instance) {
            instance = new DeviceStatusCheckManager(context);
        }
        return instance;
    }

    private class RegistrationEventListener extends EventSubscriber<ACADeviceRegistrationChangedEvent> {

        @Override
        public void onEvent(ACADeviceRegistrationChangedEvent event) {
            synchronized (listeners) {
                if (null != event) {
                    // The status is mapped once per event and shared by all listeners.
                    final int deviceStatusCode =
                            AcaRegistrationManager.getMappedDeviceStatusCode(event.getDeviceStatus());
                    OmLogger.info("SMCDeviceStatusCheckManager",
                            "Device Registration status : ", deviceStatusCode);


                    for (final DeviceStatusListener listener : listeners.keySet()) {
                        Handler handler = listeners.get(listener);
                        if (null == handler) {
                            handler = mainHandler;
                        }
                        // Delivery is posted, not called inline. A listener removed after this
                        // point can still receive this update.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener) {
                                    listener.onDeviceStatusUpdate(deviceStatusCode);
                                }
                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * The main handler is bound to the main looper. Subscription happens once, when the singleton
     * is created.
     */
    private DeviceStatusCheckManager(Context context) {
        this.context = context;
        mainHandler = new Handler(this.context.getMainLooper());
        listeners = new LinkedHashMap<>();
        registrationListener =  new RegistrationEventListener();
        EventCenter.getInstance().subscribe(ACADeviceRegistrationChangedEvent.class, registrationListener);
    }
}
