/*
 * Shows a pushed message in a dialog and acknowledges it to a server. onCreate stores the job id
 * from the intent extras in user preferences and opens the dialog. onResume sends the
 * acknowledgment if mobile data or Wi-Fi is connected; otherwise it waits through a connection
 * listener. The acknowledgment reads the stored ids and sends them as JSON to the ack URL. On HTTP
 * 200 it clears the store; on any other status it registers the listener again, so the send is
 * retried on the next connection. The dialog's OK button or the Back key ends the activity.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.gcm.GcmMessageFormatter;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppInfo;
import com.sollevel.util.OmLogger;

import java.net.HttpURLConnection;

public class GcmActivity extends Activity 
{
	/**
	 * Holds the one registered connection listener, or null when none is registered; onDestroy
	 * checks it to decide whether to unregister.
	 */
	private ConnectionAvailableListener connectionListener = null;
    AlertDialog.Builder dialogBuilder;
    AlertDialog alertDialog;   
	 
	private class ConnectionAvailableListener implements ConnectionManager.ConnectionListener 
	{
		@Override
		public void onConnection (boolean connected, Network2 network) 
		{
			// Only a connect starts a send, and the listener is dropped right after. A failed
			// response registers a fresh one, so each connection yields at most one attempt.
			if (connected) 
			{
				sendGcmAcknowledgment(getApplicationContext());
				unregisterConnectionListener();
			}
		}
	}
	
	/**
	 * Owns the HTTP client and acts as its callback: the client is built with this object, so
	 * httpInterfaceCallback runs when the request finishes.
	 */
	private class GcmAckCallback implements HttpCallback 
	{
	    OMHttpClient httpRequest = null;
	    
	    GcmAckCallback (String userAgent) 
	    {
	        httpRequest = new OMHttpClient (this,userAgent);
	    }

	    OMHttpClient getHttpRequest() 
	    {
	        return httpRequest;
	    }

	    void sendHttpRequest (String url, int method, String content) 
	    {
	        httpRequest.sendHttpRequest(url, method, content);
	    }

		@Override
		public void httpInterfaceCallback(HttpRequest2 req) 
		{
			// Success means status 200 only; any other code, other 2xx codes included, counts as a
			// failure and re-arms the connection listener.
			if (httpRequest.getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				UserPreferences pref = UserPreferences.getInstance(GcmActivity.this.getApplicationContext());
				// Clearing the stored ids means a later resume finds none and sends nothing.
				pref.clearGcmTransIdStore();

				unregisterConnectionListener();
				OmLogger.info("OM.GcmActivity", "Successfully sent GCM Acknowledgment");
			}

			else
			{
				registerConnectionListener();
				OmLogger.error("OM.GcmActivity", "Failed to send GCM Acknowledgment");
			}                
		}

	}
		    
	private void sendGcmAcknowledgment(Context context)
	{
		GcmMessageFormatter gcmMessage = new GcmMessageFormatter();
		String gcmUrl = AppInfo.getGcmAckUrl();

		// When no id is stored, nothing is sent and the listener state is left as it is.
		String[] gcmTransId= UserPreferences.getInstance(context).getGcmTransId();
		if (gcmTransId != null)
		{
			String param = gcmMessage.getJsonAckParam(gcmTransId, context);
			GcmAckCallback gcmACKCallback = new GcmAckCallback(AppConstants.appName);
			OMHttpClient httpClient = gcmACKCallback.getHttpRequest();
			// The content type is set on the client before sending, because the parameter is JSON
			// built from the stored ids.
			httpClient.setContentType("application/json");
			gcmACKCallback.sendHttpRequest(gcmUrl, 1,param);
		}
	}
	
	private void showMessageDialog(String message)
	{
        String nl_ipass_message = String.format(getResources().getString(R.string.nl_ipass_message),
        		getResources().getString(com.bramevel.ui.R.string.entity_name));
        
		dialogBuilder = new AlertDialog.Builder(this);		
		dialogBuilder.setTitle(nl_ipass_message).setMessage(message);
		dialogBuilder.setIcon(R.drawable.notification_icon);
		dialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});	
		alertDialog = dialogBuilder.create();
		alertDialog.show();
		// Touches outside the dialog do not close it, and Back is handled by the key listener
		// below, so every way out also finishes the activity.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	        {
	            if (keyCode == KeyEvent.KEYCODE_BACK)
	            {
	            	if (alertDialog != null)
	            	{
	            		alertDialog.dismiss();
	            	}
	                finish();
	                return true;
	            }
	            return false;
	        }
	    });
		
	}
	
	void registerConnectionListener()
	{
		// Any earlier listener is unregistered first, so at most one is registered at a time.
		if (connectionListener != null)
		{
			unregisterConnectionListener();
		}
		connectionListener = new ConnectionAvailableListener();
		ConnectionUtil2.registerConnectionAvailableListener(connectionListener);
	}

	void unregisterConnectionListener()
	{  
		ConnectionUtil2.unregisterConnectionAvailableListener(connectionListener);
		connectionListener = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String message = extras.getString("message");
		String transId = extras.getString("job");
		UserPreferences pref = UserPreferences.getInstance(getApplicationContext());
		// The id is stored before the dialog opens, so onResume, which runs after onCreate, finds
		// it to acknowledge.
		pref.storeGcmTransId(transId);
		showMessageDialog(message);
	}
	
	@Override
	public void onDestroy()
	{
		if (connectionListener != null)
		{
			unregisterConnectionListener();
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Either mobile data or Wi-Fi counts as connected here.
		if ((ConnectionUtil2.isMobileConnected())||(ConnectionUtil2.isWiFiConnected()))
		{
			sendGcmAcknowledgment(getApplicationContext());
		}
		else
		{
            registerConnectionListener();
		}
	}		
}
