/*
 * Edits the user's favorite networks on top of a base network-preference screen. Favorites come
 * from the app state manager and candidates from the recent personal SSID list, and each row view
 * carries its SSID as the tag. Adding or removing an SSID first updates the stored list, then
 * broadcasts two events through the event center, and then lets the base class update its rows.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.List;

public class FavoriteListActivity extends BaseNetworksPrefActivity  
{

	private static String TAG = "OM.LoveListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferred_networks_layout);
		setTitle(R.string.favorites_list);
		List<String> favList = appStateManager.getPreferredNetworks();
		List<String> recentList = getPersonalSSIDList();
		initLayout(favList, String.format(getString(R.string.favorite_networks_summary)),
				recentList, String.format(getString(R.string.recent_networks_favorites_summary)));		
	}
	
	@Override
	protected void onAddSsid(String ssid)
	{		
		// Null or empty SSIDs are ignored, so nothing is stored or broadcast for them.
		if (!StringUtil2.isNullOrEmpty(ssid))
		{
			appStateManager.appendPreferredNetwork(ssid);
			notifyPreferredNetworksChange(ssid, true);
			super.onAddSsid(ssid);
		}
	}
	
	@Override
	public void onAddPreferred(View view)
	{
		if (view != null)
		{
			super.onAddPreferred(view);
			String addedSsid = (String) view.getTag();
			OmLogger.info(TAG, "onClick:", addedSsid);
			onAddSsid(addedSsid);		
		}
	}
	
	@Override
	public void onRemovePreferred(View view)
	{
		if (view != null)
		{
			String removedSsid = (String) view.getTag();
			OmLogger.info(TAG, "onClick:", removedSsid);
			// After deletion the SSID is put back into the recent table as a row, so the user can
			// add it again.
			appStateManager.deletePreferredNetwork(removedSsid);
			notifyPreferredNetworksChange(removedSsid, false);
			inflateandAddRow(R.layout.recent_ssid_item, tableParent, removedSsid, recentTable);
			super.onRemovePreferred(view);
		}
	}
	
	private void notifyPreferredNetworksChange(String ssid, boolean added)
	{
		OmLogger.debug(TAG, "notifyPreferredNetworksChange");
		
		// The first event carries one SSID and whether it was added. The second carries the full
		// list read back after the change, so listeners see the stored state rather than a guess.
		EventCenter.getInstance().broadcast(new OMPreferredNetworkEvent(ssid, added));
		
		List<String> updatedFavsList = appStateManager.getPreferredNetworks();
		EventCenter.getInstance().broadcast(new OMPreferredNetworksEvent(updatedFavsList));
	}
}
