/*
 * Extends the maps screen so its connectivity state follows this app's connection manager. While
 * resumed, it listens for connection status events and reports event ids 111 and 112 to the base
 * class as connected and disconnected.
 */
package com.fendaTro.OpenMobile.Ui;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.bramevel.ui.activity.MapsActivity;

public class IpassMapsActivity extends MapsActivity implements ConnectionManager.ConnectionStatusListener
{
	 @Override
		public void onConnectionStatusChanged(int event_id, int error_code,
				Network2 connected_network, int cm_state, int status_detail,
				Object extra_info)
		{
		  if (event_id == 111)
		  {
			  super.onConnectivityChanged(true);
		  }
		  else if (event_id == 112)
		  {
			  super.onConnectivityChanged(false);
		  }
		}

	@Override
	protected void onPause() 
	{
		super.onPause();
		ConnectionUtil2.unregisterConnectionProgressListener(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registered here and removed in onPause, so events arrive only while the screen is in
		// front.
		ConnectionUtil2.registerConnectionProgressListener(this);
	}
	
	@Override
	protected boolean isConnected()
	{
		// Either Wi-Fi or mobile data counts as connected.
		return (ConnectionUtil2.isWiFiConnected() || ConnectionUtil2.isMobileConnected()); 
	}
}
