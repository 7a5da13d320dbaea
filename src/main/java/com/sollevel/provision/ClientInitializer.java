package com.sollevel.provision;

import android.content.Context;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.history.RecentConnectionHelper;
import com.sollevel.jsonlog.JsonLogManager;
import com.sollevel.listener.EventRegistry;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.sqm.ClientRecordSender;
import com.sollevel.sqm.SqmReceiver;
import com.sollevel.diagnostics.SqmConnectionHelper;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceEventLog;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * <b>Title:</b>ClientInitializer.java<br>
 * <b>Description:</b> 
 * This is responsible for doing the basic client initialization. Not responsible for config and policy updates.
 * ProvisionListener will be called after policy updates and at that time this can be called to so that any 
 * initialization based on policy checks can be done. 
 */
public class ClientInitializer extends ProvisionListener
{
    private Context context;
    private CMPolicyManager dataManager;
    private NotificationHandler listener;
    private ClientRecordSender clientRecordSender;
    private JsonLogManager logger;
    private String logTag = "OM.ClientInitializer";
    /**
     * The no-argument getInstance throws until the two-argument version has created this.
     */
    private static ClientInitializer instance;
    private EventRegistry provisionNotifier;
    boolean initialized = false;
    
    private ClientInitializer(Context context, NotificationHandler listener)
    {
        provisionNotifier = new EventRegistry();
        this.context = context;
        // Uses its own registry, registered at construction.
        provisionNotifier.register(this);
        this.listener = listener;
        dataManager = CMPolicyManager.getInstance();
        dataManager.setContext(this.context);
        logger = new JsonLogManager(this.context);
    }
    
    /**
    * Initializes the client.
    */
    private void activate()
    {
        //SQM is sent only when the app activated state is 2
        boolean firstTime = false;
        
        // 2 marks the first-time state. It is read on every activate call, independently of the
        // initialized flag.
        if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 2)
            firstTime = true;
        // One-time setup. Later successful provisions skip it but can still send the client
        // record.
        if(!initialized)
        {
            OmLogger.info(logTag, "activate");
            
            if(clientRecordSender == null)
            {
                clientRecordSender = new ClientRecordSender(context);
            }
            
            // must initialize connection receiver
            SqmReceiver.getInstance(context);
            RecentConnectionHelper.getInstance(context);
            
            //Start the ACA migration manager
            AcaMigrationManager.getInstance(this.context);
            NetworkListStore networkListStore = NetworkListStore.getInstance(this.context);
            networkListStore.initialize();
            CMPolicyManager cmm = CMPolicyManager.getInstance();
            // Context was already passed in the constructor; initialize also receives the
            // notification listener.
            cmm.initialize(this.context, listener);
            DemeterManager.getInstance(this.context).initialize(false);
            initialized = true;
        }
        
        OmLogger.info(logTag, String.format("sendSQM=%s", firstTime));
        OmLogger.info(logTag, "SDK version:", AppUtil.getSDKVersion());
        
        if (firstTime) 
        {
            // Activity detection is skipped when the pre-suspension state is 2.
            if (ApplicationPrefs.getInstance(context).getPreSuspensionState() != 2) {
                ActivityDetectionUtil.init(context);
            }
            SqmReceiver.getInstance(context).initReceiver();
            SqmConnectionHelper.getInstance(context).initialize();
            // Set during the first activate, so this is non-null after one-time setup.
            if(clientRecordSender != null)
                clientRecordSender.sendClientRecord();
        }
    }
    
    public static ClientInitializer getInstance() throws Exception
    {
        if (instance == null)
        {
            throw new Exception("ClientInitializer is not initialized");
        }
        return instance;
    }
    
    public static ClientInitializer getInstance(Context context, NotificationHandler listener)
    {
        if (instance == null)
        {
            instance = new ClientInitializer(context, listener);
        }

        return instance;
    }
    
    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent)
    {
        if(isProvisionSuccessful(provisionEvent.getOperationState(), provisionEvent.getResult()))
        {
            // Startup provisions are not written to the device event log.
            if(!provisionEvent.isStartUp())
            {
                String profileId = StringUtil2.null2Empty(ConfigManager.getInstance(context).getProfileID());
                String profileVersion = StringUtil2.null2Empty(ConfigManager.getInstance(context).getProfileVersion());
                DeviceEventLog.log(logTag, "Provision Completed. ProfileId :  ", profileId, " Profile Version : ", profileVersion);
            }
            // Runs only for a completed provision with a SUCCESS result.
            activate();
        }
        super.onProvisionCallback(provisionEvent);
    }
    
    /**
     * Call this method when application resumed from suspended state.
     * this will re-initialize the connection receiver which was shut down 
     * when activity went back in background
     */
    public void onResumeState()
    {
        // Pairs with onSuspendState; each resume re-registers the receiver that suspend removed.
        SqmReceiver.getInstance(context).initReceiver();
    }
    
    /**
     * Call this method when application goes to suspended state.
     * this will unregister the ConnectionRequest receiver
     */
    public void onSuspendState()
    {
        SqmReceiver.getInstance(context).uninitReceiver();
    }

}
