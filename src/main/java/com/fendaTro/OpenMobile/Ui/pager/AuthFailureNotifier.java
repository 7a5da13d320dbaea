/*
 * Watches connection progress and, while the connection waits in the login failed state, turns
 * qualifying failures into a status bar notification. Tapping that notification sends an
 * update-credentials broadcast. One lazily created instance holds a single ConnectionListener.
 * Registering it hooks the listener into ConnectionUtil2, and unregistering it removes the
 * listener and cancels notification id 9. A failure qualifies only when the credentials were not
 * auto assigned and either error code 111 was reported or the LoginStatus details list failover
 * error 17100.
 */
package com.fendaTro.OpenMobile.Ui.pager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.bramevel.ui.R;
import com.sollevel.conn.status.LoginStatus;
import com.sollevel.util.OmLogger;

import java.util.List;

/**
 * Posts a status bar notification for auth failure events received while
 * the connection is waiting in the login failed state.
 */
public class AuthFailureNotifier {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AuthFailureNotifier instance;
	/**
	 * A single listener object serves the whole instance, so unregisterConnectionListener removes
	 * the same object that was registered.
	 */
	private ConnectionListener connectionListener = new ConnectionListener();

	private void registerConnectionListener()
	{
		ConnectionUtil2.registerConnectionProgressListener(connectionListener);
	}
	
	private void postAuthFailureNotification(Context context)
	{
        // Tapping sends a broadcast for this action rather than opening a screen; request code 9
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts.
        Intent notificationIntent = new Intent("com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials");
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 9, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);   
    	// The key "AuthFailure-9" and status bar id 9 are the same on every post, and id 9 is what
    	// cancelStatusBarNotification cancels.
    	ResponseKey notificationId = new ResponseKey("AuthFailure-" + Integer.toString(9));
        
        NotificationBuilder builder = new NotificationBuilder(notificationId, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(com.lycadigital.lycawifi.R.string.check_credentials_negative))
                .setTitle(new Title(R.string.entity_name))
                .setCancelable(true)
                .setStatusBarNotificationId(9)
                .setContentIntent(contentIntent)
                .setNotificationCategory(NotificationCategory.Important);
        NotificationsManager.getInstance().postNotification(builder, null);
	}
	
	private boolean handleConnectionFailure(int errorCode, Object connectingNetwork)
	{
		// Returns true when the failure is left to others, and false when this notifier posted the
		// notification.
		boolean hasFailureEvented = true;
		boolean isAutoAssignedCreds = false;
		boolean isFailoverError = false;
		
		// Only LoginStatus details can mark a failover error or auto assigned credentials. For
		// other or null details both flags stay false, so only error code 111 can trigger the
		// notification.
		if (connectingNetwork != null && connectingNetwork instanceof LoginStatus)
		{
			List<Integer> failoverErrors = ((LoginStatus)connectingNetwork).getFailoverErrorList();
	        // A null failover list counts as no failover error.
	        isFailoverError =  failoverErrors!= null && failoverErrors.contains(17100);
	        isAutoAssignedCreds = ((LoginStatus)connectingNetwork).isAutoAssignedCredentials();
		}
		
		// Example: errorCode 111 with details that are not a LoginStatus posts the notification
		// and returns false; the same code with auto assigned credentials posts nothing and
		// returns true.
		if (!isAutoAssignedCreds && (isFailoverError || 
				errorCode == 111))
		{
			postAuthFailureNotification(App.getContext());
			OmLogger.i("OM.UI.LoginFailedUIAdapter", "Auth failure event handled by background notifier...");
			hasFailureEvented = false;
		}
		
		return hasFailureEvented;
	}
	
	private void unregisterConnectionListener()
	{
		ConnectionUtil2.unregisterConnectionProgressListener(connectionListener);
	}

	/**
	 * Cancels the auth failure status bar notification.
	 */
	private void cancelStatusBarNotification()
	{
		// Goes to the system NotificationManager directly instead of NotificationsManager, and
		// cancels by the id 9 that was given to setStatusBarNotificationId.
		NotificationManager notificationManager =
			(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null)
			notificationManager.cancel(9);
	}

	/*
	 * Private class needed for connection callbacks.
	 */
	private class ConnectionListener implements ConnectionManager.ConnectionStatusListener
	{

		@Override
		public void onConnectionStatusChanged(int errorCode,
			int connectionStatus,
			Network2 connectingNetwork,
			int type,
			int networkType,
			Object details)
		{
			// Failures are ignored unless ConnectionUtil2 reports the login failed waiting state.
			// The details object, not connectingNetwork, is the one inspected for LoginStatus.
			if (ConnectionUtil2.isWaitingInLoginFailedState())
				handleConnectionFailure(errorCode, details);
		}
	}

	public static AuthFailureNotifier getInstance()
	{
		// Creates the instance lazily on first use.
		if (instance == null)
			instance = new AuthFailureNotifier();
		
		return instance;
	}
	
	/**
	 * Registers for connection progress listener
	 */
	public void initialize()
	{
		registerConnectionListener();		
	}
	
	/**
	 * Registers for connection progress listener again, so that auth failures
	 * are notified in the status bar.
	 */
	public void removeForegroundAuthFailureNotifier()
	{
		registerConnectionListener();
	}
	
	/**
	 *  Unregisters the connection progress listener and cancels any posted
	 *  auth failure notification.
	 */
	public void setForegroundNotifierActive()
	{
		// Unregistering first stops new posts before the existing notification is cancelled.
		unregisterConnectionListener();
		cancelStatusBarNotification();
	}
}
