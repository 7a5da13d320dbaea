/*
 * Shows the about screen: the logo, app and SDK versions, profile ID, activation email and, for
 * suspended auto-provisioned devices, an account status line, plus buttons for a manual profile
 * update, profile replacement, more info and legal info. refreshAccountState rebuilds all of these
 * views from ApplicationPrefs, UserPreferences, ConfigManager and SmartConnectSdk. It runs on
 * every resume, after a successful provisioning callback, and when the device status listener
 * reports status 3. A manual update sets updateInProgress, which onResume uses to turn the pending
 * progress dialog into a result alert. The status listener is registered in onResume and removed
 * in onPause, and taps in the bottom-left corner count toward enabling a debug menu.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.a.LegalInfoUtil;
import com.fendaTro.OpenMobile.Ui.dialog.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendatro.smartconnect.DeviceRegistrationManager;
import com.fendatro.smartconnect.DeviceStatusCheckManager;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.CredentialType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

public class AboutActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
    private static String logTag = "OM.AboutActivity";
    /**
     * Created in the constructor and used by showAlert and showProgress for every dialog on this
     * screen.
     */
    private DialogHelper dialogManager;
    private ScrollView scrollLayout;
    private ImageView logoImageView;
    private RobotoTextView appVersionView;
    private RobotoTextView profileIdView;
    private RobotoTextView activationEmailView;
    private RobotoTextView accountStatusView;
    private Button updateButton;
    private Button replaceProfileButton;
    private Button moreInfoButton;
    private Button legalButton;
    /**
     * Set only when the update button starts an update that reports it is in progress;
     * onProvisionCallback and onResume clear it.
     */
    private boolean updateInProgress = false;
    private String statusMessage;

    /**
     * Static, so the tap count and timing survive when this activity is recreated; onTouch is the
     * only place that changes them.
     */
    private static int tapCount = 0;
    /**
     * Holds the down time of the last counted tap in milliseconds, or briefly the gap between two
     * taps while onTouch compares it to 500.
     */
    private static long lastTapTime = 0;
    /**
     * Stays null if SmartConnectSdk.getDeviceCheckManager throws in onCreate; onPause and onResume
     * check for that before using it.
     */
    private DeviceRegistrationManager deviceCheckManager;
    private DeviceStatusListener deviceStatusListener;
    
    public AboutActivity()
    {
        dialogManager = new DialogHelper(this.getSupportFragmentManager());
    }

    /**
     * Device Status listener will be invoked when device status changes
     */
    private class DeviceStatusListener implements DeviceStatusCheckManager.DeviceStatusListener {

		@Override
		public void onDeviceStatusUpdate(int statusCode) {
			// Forwards every SDK status update to the activity so the views and the alert can be
			// refreshed.
			handleDeviceStatus(statusCode);
		}
    }

    /**
     * Handle device status change. If device is in suspended state, account status is 
     * set to suspend state.
     */
    private void handleDeviceStatus(int statusCode) {
		OmLogger.uiInfo(logTag, "Device status:", statusCode);
    	// Only code 3 gets a response; it is the same code updateAccountStatusVisibility and
    	// onResume treat as suspended, so the views are rebuilt before the alert is shown. Every
    	// other code is only logged.
    	switch(statusCode){
    	case 3:{
			refreshAccountState();
			statusMessage = getString(R.string.aca_account_status_suspended);
    		showAlert("", statusMessage);
        	break;
    	}
    	default: {
    		break;
    	}
    	}
    }


    /**
     * refresh all view
     */
    private void refreshAccountState() {
    	// One catch covers the whole refresh, so an exception in any step is logged and the
    	// remaining views keep their previous contents.
    	try {
	    	boolean isAppActivated = false;
	    	boolean isActivated;
	    	
	        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(this.getApplicationContext());
	        
	        // Two activation sources are used: the update and replace buttons follow the app state
	        // stored in ApplicationPrefs (value 2), while the profile ID and email follow
	        // SmartConnectSdk.isActivated().
	        if(appPrefs.getAppActivatedState() == 2)
	        {
	            isAppActivated = true;
	        }
	        
	        isActivated = SmartConnectSdk.isActivated();
	        	
	        loadLogo();
	        
			showAppVersion();
			showProfileId(isActivated);
			
			setUpdateButtonVisible(isAppActivated);
			updateReplaceProfileButton(isAppActivated);
			showActivationEmail(isActivated);
			updateAccountStatusVisibility();
    	} catch(Exception ex) {
    		OmLogger.error(logTag, "Exception: " + ex.getMessage());
    	}
    }

    /**
     * set account status string
     */
	private void showAccountStatus(String accountStatus) {
    	StringBuilder sb = new StringBuilder();
		String label = getString(R.string.account_status_label);
		String stringToShow = String.format("%s %s", label, accountStatus);
		sb.append(stringToShow);
	    int color = this.getResources().getColor(R.color.ab_title_txt_color);
	    // Only the first label.length() characters are coloured and made bold. For example, with a
	    // 7-character label, characters 0 to 6 are styled and the space and status text after them
	    // stay plain.
	    ViewUtil.setSpannableColor(accountStatusView, sb.toString(), color, 0, label.length());
		ViewUtil.setSpannableStyle(accountStatusView, sb.toString(), Typeface.BOLD, 0, label.length());
	}

	private void showAlert(String title, String message) {
        dialogManager.showOkAlert("", message, true, MessageDialogFragment.MessageLevel.INFO);
    }

    private void setUpdateButtonVisible(boolean isActivated)
    {
        if(isActivated == true)
        {
            updateButton.setVisibility(View.VISIBLE);
        }
            // Hide the "Update" button if the app is not activated
            else{
            	updateButton.setVisibility(View.GONE);
    			OmLogger.info(logTag, "Updates not allowed");
            }

    }

    // showing account status in user interface if device is in suspended status
    private void updateAccountStatusVisibility()
    {
        // The status line is shown only when three things hold: the app state in ApplicationPrefs
        // is 3, the credentials were auto-assigned, and the device manager reports status 3. In
        // every other case it ends up GONE.
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(this.getApplicationContext());
        UserPreferences userPrefs = UserPreferences.getInstance(this.getApplicationContext());
        boolean isDeviceDeActivated = false;
        
        boolean autoProvisioned = userPrefs.isAutoAssignedCredentials();
        

        if(appPrefs.getAppActivatedState() == 3){
        	isDeviceDeActivated = true;
        }
        
        if(isDeviceDeActivated == true && autoProvisioned)
        	{
        	int DeviceStatus = deviceCheckManager.getDeviceStatus();
        	// Made visible first and hidden again in the else branch, so the view ends up GONE
        	// whenever the device status is not 3.
        	accountStatusView.setVisibility(View.VISIBLE);
        	if(DeviceStatus == 3) {
   		 		showAccountStatus(getString(R.string.aca_suspended));
        	}
        	else{
        		accountStatusView.setVisibility(View.GONE);
        	}
        } else {
            accountStatusView.setVisibility(View.GONE);
        }
    }

    private void showProgress(String title, String message)
    {
        dialogManager.showProgressMessage(title, message, true);
    }

    // Showing activation email address in user interface only when app is activated and credentials are auto assigned.
    private void showActivationEmail(boolean isActivated)
    {
	    StringBuilder sb = new StringBuilder();
        UserPreferences userPrefs = UserPreferences.getInstance(this.getApplicationContext());
        // Uses isAutoAssignedCredentials, whereas updateReplaceProfileButton checks getCredType()
        // against CredentialType.AUTO_ASSIGNED.
        boolean autoProvisioned = userPrefs.isAutoAssignedCredentials(); 
        if(isActivated && autoProvisioned)
        {
            String label = getString(R.string.lbl_email);
			activationEmailView.setVisibility(View.VISIBLE);
		    // Built as "<label> <email>", with the label styled the same way as the other info
		    // lines.
		    String stringToShow = String.format("%s %s", label, userPrefs.getActivationEmail());
		    sb.append(stringToShow); 
		    int color = this.getResources().getColor(R.color.ab_title_txt_color);
		    ViewUtil.setSpannableColor(activationEmailView, sb.toString(), color, 0, label.length());
			ViewUtil.setSpannableStyle(activationEmailView, sb.toString(), Typeface.BOLD, 0, label.length());
        }else {
			activationEmailView.setVisibility(View.GONE);

        }
    }

	
	private String getProfileVersionLabel() 
	{
		String profileVersion;
		// Builds "v" plus the profile version, with a space and the test-mode string appended for
		// test profiles. For example, version 12 gives "v12", or "v12 <test-mode text>" for a test
		// profile.
		if (ConfigManager.getInstance(this.getApplicationContext()).isTestProfile())
        {
            String screeningName = getString(R.string.moreinfo_test_mode);
            profileVersion = "v" + ConfigManager.getInstance(this.getApplicationContext()).getProfileVersion() + " " + screeningName;
        } else {
            profileVersion = "v" + ConfigManager.getInstance(this.getApplicationContext()).getProfileVersion();
        }		
		return profileVersion;
	}

	// replace profile button is visible only when activated without auto assigned credentials and replace is enabled
    private void updateReplaceProfileButton(boolean isActivated)
    {
        boolean autoProvisioned = false;
        UserPreferences userPrefs = UserPreferences.getInstance(this.getApplicationContext());
        
        // The button is visible only when three things hold: the app is activated, the credentials
        // are not auto-assigned, and ConfigManager enables profile replacement.
        if(isActivated == true)
        {
            if (userPrefs.getCredType() == CredentialType.AUTO_ASSIGNED) {
                autoProvisioned = true;
            }
            if (autoProvisioned){
            	replaceProfileButton.setVisibility(View.GONE);
            }
            else 
            {
                if (ConfigManager.getInstance(this.getApplicationContext()).isReplaceProfileEnabled())
                {
                    replaceProfileButton.setVisibility(View.VISIBLE);
                } else {
                	replaceProfileButton.setVisibility(View.GONE);
                }
            }
        }
        else
        {
        	replaceProfileButton.setVisibility(View.GONE);
        }
    }

	// Showing app version in user interface
    private void showAppVersion()
    {
        String appName = getString(R.string.moreinfo_app_version);
        StringBuilder sb = new StringBuilder(appName).append(" ");

        try {
            // The text takes the form "<label> <versionName> [ <sdk> ]". Branded builds show "[
            // <internal>/<sdk> ]" instead. If the package lookup throws, the view is not updated.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            sb.append(pInfo.versionName);
            String sdkVersion = AppUtil.getSDKVersion();
            if(App.isBranded())
            {
                String internalVersion = getString(R.string.ipass_internal_version_number);
                sb.append(" [ ").append(internalVersion).append("/").append(sdkVersion).append(" ]");
            }else{
                sb.append(" [ ").append(sdkVersion).append(" ]");               
            }
            int color = this.getResources().getColor(R.color.ab_title_txt_color);
            ViewUtil.setSpannableColor(appVersionView, sb.toString(), color, 0, appName.length());
    		ViewUtil.setSpannableStyle(appVersionView, sb.toString(), Typeface.BOLD, 0, appName.length());
			
        } catch (PackageManager.NameNotFoundException e) {
            OmLogger.error(logTag, "Name not found");
        }

    }

    private void showProfileId(boolean isActivated)
    {
        // Activated devices show "<label> <profile ID> <version label>"; others show "<label>
        // <unactivated text>".
        String profileLabel = getString(R.string.moreinfo_profile_id);
        StringBuilder sb = new StringBuilder(profileLabel).append(" ");
        if(isActivated == true){
         	 String profileVer = getProfileVersionLabel();
             sb.append(ConfigManager.getInstance(this.getApplicationContext()).getProfileID()).append(" ").append(profileVer);
		

        } else {
             sb.append(getString(R.string.moreinfo_unactivated));
        }
        int color = this.getResources().getColor(R.color.ab_title_txt_color);
        ViewUtil.setSpannableColor(profileIdView, sb.toString(), color, 0, profileLabel.length());
		ViewUtil.setSpannableStyle(profileIdView, sb.toString(), Typeface.BOLD, 0, profileLabel.length());
		
    }

    // Showing logo in user interface
    private void loadLogo()
    {
        // A non-empty logo name from the configuration is loaded from the app-private "Profile"
        // directory. If decoding returns null, the image view keeps whatever it already showed. An
        // empty name falls back to the launcher icon.
        if(ConfigManager.getInstance(this.getApplicationContext()).getLogoImage().length() > 0)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap logoIcon = BitmapFactory.decodeFile(getDir("Profile",MODE_PRIVATE) + "/" + 
                ConfigManager.getInstance(this.getApplicationContext()).getLogoImage(),options);

            if(logoIcon != null) {
                logoImageView.setImageBitmap(logoIcon);
            }

        } else { // use default logo
            logoImageView.setImageResource(R.drawable.launcher_icon);
        }
    }
    
    
    /**
     * Called from onResume only when the device reports status 3, after the status listener has
     * been registered, so a status update triggered by the registration check can reach
     * handleDeviceStatus.
     */
    private void resetSuspendIndexAndRegister() {

    	//create instance of ApplicationPrefs
    	ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(this.getApplicationContext());

        // reset the ACA suspend index
    	appPrefs.resetAcaSuspendIndex();

    	// check device status in order to display message to user.
        deviceCheckManager.performDeviceRegistrationCheck();
    }   

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_ipass_open_mobile);
        setContentView(R.layout.about_activity);
        
        scrollLayout = (ScrollView) findViewById(R.id.about_scroll_layout);
        logoImageView = (ImageView) findViewById(R.id.logoimage);
       
        // Update button
        updateButton = (Button)findViewById(R.id.update_btn);
        replaceProfileButton = (Button)findViewById(R.id.btn_replace_profile);
        moreInfoButton = (Button) findViewById(R.id.more_info_btn);
        legalButton = (Button)findViewById(R.id.btn_legal_information);
        appVersionView = (RobotoTextView)findViewById(R.id.AboutActivity_appversion);
        profileIdView = (RobotoTextView) findViewById(R.id.AboutActivity_proifle_ID);
        activationEmailView = (RobotoTextView)findViewById(R.id.AboutActivity_activation_email);
        accountStatusView = (RobotoTextView)findViewById(R.id.AboutActivity_account_status);
        scrollLayout.setOnTouchListener(this);
		        
        updateButton.setOnClickListener(this);
        replaceProfileButton.setOnClickListener(this);
        moreInfoButton.setOnClickListener(this);
        legalButton.setOnClickListener(this);

        EventCenter.getInstance().broadcast(new OMFalsePositiveEvent("aasad","asdasda"));
        try {
        	// If the SDK throws here, the field stays null and every device status feature on this
        	// screen is skipped.
        	deviceCheckManager = SmartConnectSdk.getDeviceCheckManager();
        } catch (SmcException exception) {
            OmLogger.error(logTag, exception.getMessage());
        }		
        
        // Created once for the activity's lifetime; the same instance is added in onResume and
        // removed in onPause, so the two calls match.
        deviceStatusListener = new DeviceStatusListener();
    }    

    
    @Override
	protected void onPause() {
    	super.onPause();
    	// Removing the listener here pairs with the registration in onResume, so status updates
    	// stop while the screen is not in the foreground.
    	if(deviceCheckManager != null){
    		OmLogger.info(logTag,"UnRegister Device Status Listener");
    		deviceCheckManager.removeDeviceStatusListener(deviceStatusListener);
    	}
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent oPEvent)
    {
        ProvisionManager.ProvisionState operationState = oPEvent.getOperationState();
        ProvisionManager.ProvisionResult result = oPEvent.getResult();

        // Only a completed operation acts here; every event is still passed on to the base class
        // at the end.
        if(operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED)
        {
            updateInProgress = false;
            switch (result){
                case SUCCESS:
                        // A successful update can change the profile, so the views are rebuilt
                        // before the success message is shown.
                        refreshAccountState();
                        statusMessage = getString(R.string.update_successful);
                        EventCenter.getInstance().broadcast(new OMUpdateNetworkEvent(OMUpdateNetworkEvent.UpdateNetworkAction.AVAILABLE));
                        break;
                case PROFILE_UP_TO_DATE:
                        statusMessage = getString(R.string.no_updates_available);
                        EventCenter.getInstance().broadcast(new OMUpdateNetworkEvent(OMUpdateNetworkEvent.UpdateNetworkAction.NOT_AVAILABLE));
                        break;
                default:
                        statusMessage = getString(R.string.update_failed);
                        EventCenter.getInstance().broadcast(new OMUpdateNetworkEvent(OMUpdateNetworkEvent.UpdateNetworkAction.FAILED));
                        break;
            };

            // The result alert is shown even when updateInProgress was already cleared by
            // onResume, because this branch does not check the flag.
            showAlert("", statusMessage);
        }
        super.onProvisionCallback(oPEvent);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        showDebugMenuIfEnabled();
        ProvisionManager provManager = ProvisionManager.getInstance(this.getApplicationContext());
        ProvisionManager.ProvisionStatus status = provManager.getLastProvisionStatus();

        // Covers leaving the screen during a manual update. On return, the last provision status
        // either re-opens the progress dialog (update or configuration still running) or picks the
        // result message: successful, no updates, or anything else as failed.
        if(updateInProgress)
        {
            if(status == ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS ||
                    status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS)
            {
                statusMessage = getString(R.string.about_checking_update);
                showProgress("", statusMessage);
            } else {

                if (status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_SUCCESSFUL)
                    statusMessage = getString(R.string.update_successful);
                else {
                    if (status == ProvisionManager.ProvisionStatus.STATUS_NO_UPDATES)
                        statusMessage = getString(R.string.no_updates_available);
                    else
                        statusMessage = getString(R.string.update_failed);
                }

                showAlert("", statusMessage);
            }
            // Cleared in both branches, so the check runs once per started update; a later
            // completion still reaches onProvisionCallback.
            updateInProgress = false;
       }
       	// Registration happens before the suspend check below, so updates caused by
       	// resetSuspendIndexAndRegister can reach the listener.
       	if(deviceCheckManager != null){
       		OmLogger.info(logTag,"Register Device Status Listener");
       		deviceCheckManager.registerDeviceStatusListener(deviceStatusListener);
       	}

       	// reset the suspend index and re-check registration only if device is suspended.
        boolean deviceSuspended = deviceCheckManager != null && deviceCheckManager.getDeviceStatus() == 3;
    	// Both branches refresh the views; the suspended branch first resets the suspend index and
    	// starts the registration check.
    	if(deviceSuspended) {
	        resetSuspendIndexAndRegister();
	        
	        // display updated account status based on the device state.
	    	refreshAccountState();
       	}
    	else {
            refreshAccountState();
        }
    
    	// If no legal files are present, hide the legal info. button.
    	if(!LegalInfoUtil.isTermsFilePresent() && !LegalInfoUtil.isPrivacyFilePresent())
    		legalButton.setVisibility(View.GONE);
    	
    	    	
    }    

    /**
     * Replace profile button was clicked. We need to show a dialog asking
     * user if the replace is confirmed.
     */
    private void showReplaceProfileDialog()
    {
        // The dialog has an OK (Accept) and a Cancel (Reject) button. The listener below handles
        // only those two response types.
        NotificationBuilder notif = new NotificationBuilder(new ResponseKey("ID"), NotificationType.Dialog);
        notif.setTitle(new Title(R.string.hdr_profile))
            .addMessage(new Message2(R.string.moreinfo_replace_warning_message))
            .addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok))
            .addButton(new Button2(Button2.ResponseType.Reject, com.bramevel.ui.R.string.Cancel));
        
        NotificationsManager.getInstance().postNotification(notif, 
            new NotificationListener()
            {
                @Override
                public void onNotificationDismissed(Button2 response)
                {
                    switch(response.getType())
                    {
                        case Accept:
                            // Start Activation
                            Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);
                            // Accept reopens ActivationActivity with CLEAR_TOP, replace_profile
                            // set to true and finish set to false.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("finish", false);
                            intent.putExtra("replace_profile", true);
                            startActivity(intent);
                            break;
                            
                        case Reject:
                            // notify that the profile replacement was aborted
                            EventCenter.getInstance().broadcast(new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceState.ABORTED));
                            break;
                        default:
                            break;
                    }
                }
            });
    }

    // Handle clicks of all the buttons 
    @Override
	public void onClick(View v) 
    {
        switch (v.getId())
        {
        // Update button        
        case R.id.update_btn:
            // Report the manual profile update tap
        	EventCenter.getInstance().broadcast(new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.MANUAL_PROFILE_UPDTATE));
        	OmLogger.uiInfo(logTag, "Check for update");
            // Only two returned statuses get a response here: STATUS_NOT_POSSIBLE shows the
            // no-connection alert, and STATUS_UPDATE_IN_PROGRESS shows progress and sets the flag.
            // Any other status gives no visible feedback from this screen.
            ProvisionManager.ProvisionStatus status = ProvisionManager.getInstance(this.getApplicationContext()).doUpdateImmediate();
            if(status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE){
            	statusMessage = getString(R.string.about_update_no_connection);
            	showAlert("", statusMessage);
            } else if (status == ProvisionManager.ProvisionStatus.STATUS_UPDATE_IN_PROGRESS){
            	// The flag lets onResume show the right progress or result dialog if the activity
            	// is paused before the update finishes.
            	updateInProgress = true;
            	statusMessage = getString(R.string.about_checking_update);
            	showProgress("", statusMessage);
            }
            break;
        
         // Replace profile button    
        case R.id.btn_replace_profile:
        		showReplaceProfileDialog();
			break;
		
		 // More info button
		case R.id.more_info_btn:
			OmLogger.uiInfo(logTag, "More Info");
			Intent moreInfoIntent = new Intent();
			moreInfoIntent.setClass(this, MoreInfoActivity.class);
			startActivity(moreInfoIntent);
			break;
			
			
		 // Legal button	
		case R.id.btn_legal_information:
			OmLogger.uiInfo(logTag, "Legal info");
			Intent legalInfoIntent = new Intent();
			legalInfoIntent.setClass(this, LegalActivity.class);
			startActivity(legalInfoIntent);
			
		default:
			break;
		}
    }
    
    /**
     * The tap count is kept between activities, hence we need to show the debug menu
     * whenever this screen becomes active.
     */
    private void showDebugMenuIfEnabled()
    {
        if(App.dislayDebugMenu())
        {
            // Called on every resume, so the menu reappears once App reports it enabled, even on a
            // new instance of this screen.
            show(64);
        }
    }
    

    /**
     * Counts quick taps in the bottom-left corner of the scroll view; the third tap in a row that
     * follows within 500 ms of the one before sets the App debug flag and shows the menu.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
		// On a 1000 x 2000 view the region is x below 300 and y above 1800. Touches elsewhere are
		// ignored here and passed on to the scroll view.
		int width = scrollLayout.getWidth();
		int height = scrollLayout.getHeight();
		// taps in the bottom-left corner unlock the debug menu
		if (event.getX() < 0.3*width && event.getY() > 0.9*height)
		{
			// Other actions such as ACTION_DOWN and ACTION_MOVE in the corner leave the count
			// unchanged.
			switch (event.getAction()){
		    case MotionEvent.ACTION_UP:
				// Only ACTION_UP counts a tap and runs the timing code below.
				tapCount++;
				break;
		    default:
		    	break;
			}
			// The first counted tap only records its down time, which later taps are compared
			// against.
			if (event.getAction() == MotionEvent.ACTION_UP && tapCount == 1)
			    lastTapTime = event.getDownTime();
			else if (event.getAction() == MotionEvent.ACTION_UP && tapCount >=2)
			{
			     // For example, with down times of 1000, 1300 and 1700 ms, the gaps are 300 and
			     // 400 ms, both under 500. The count reaches 3 and the debug menu is enabled.
			     lastTapTime = event.getDownTime() - lastTapTime;
			    OmLogger.info(logTag,"Time Diff:" + String.valueOf(lastTapTime));
				
				// A quick tap moves the reference time forward to this tap, so each gap is
				// measured from the tap just before it.
				if (lastTapTime < 500)
				    lastTapTime = event.getDownTime();
				else{
					// A gap of 500 ms or more sets the count to 0, and the next tap starts a new
					// sequence as tap 1. For example, taps at 1000 and 1600 ms give a gap of 600,
					// so the count resets.
					tapCount = 0;
	                OmLogger.info(logTag,"reset back");
					}
			}

			// Only an exact count of 3 triggers this; further quick taps push the count past 3
			// without repeating the call.
			if (tapCount == 3)
			{
			    App.SetDisplayDebugMenu(true);	
	            showDebugMenuIfEnabled();
            }
			    
		}
		
		// Returning false lets the scroll view handle every touch, so it can still scroll.
		return false;
	}
}
