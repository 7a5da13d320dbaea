/*
 * Edits the exclusive-networks list kept by the inherited appStateManager. onCreate shows the
 * current list together with recent SSIDs; adding stores an SSID in the list, and removing deletes
 * it and puts a row for it back into the recent table. After each change two events are broadcast:
 * one for the changed SSID, and one carrying the full list reread from storage.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.view.View;

import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.List;

public class ExcludeNetListActivity extends BaseNetworksPrefActivity {
	private static String logTag = "OM.ExcludeNetListActivity";
	
	/**
	 * The per-SSID change event is sent first, then the whole list is reread and sent as a manual
	 * network change; callers update storage before calling this, so the list already includes the
	 * change.
	 */
	private void broadcastExclusiveChange(String ssid, boolean added) {
		OmLogger.d(logTag, "notifyExcludeNetworksChange");
		OMWiFiNetworkExclusiveChangeEvent event = new OMWiFiNetworkExclusiveChangeEvent(ssid, added);
         EventCenter.getInstance().broadcast(event);
         List<String> czList = appStateManager.retrieveExclusiveNetworksEx();
         OMManualNetworkChangeEvent refreshEvent = new OMManualNetworkChangeEvent(czList);
         EventCenter.getInstance().broadcast(refreshEvent);        
     }
	
	@Override
	public void onAddPreferred(View v) {
	    // A null view is ignored; otherwise the SSID is taken from the view's tag.
	    if (v != null) {
            super.onAddPreferred(v);
    		String ssid = (String) v.getTag();
            OmLogger.i(logTag, "onClick:", ssid);
            onAddSsid(ssid);
	    }
	}
	
	@Override
	protected void onAddSsid(String ssid) {
	    // Null or empty SSIDs are skipped, so nothing is stored, broadcast or passed to the
	    // superclass.
	    if (!StringUtil2.isNullOrEmpty(ssid)) {
    		appStateManager.appendExclusiveNetworkEx(ssid);
    		broadcastExclusiveChange(ssid, true);
    		super.onAddSsid(ssid);
	    }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.preferred_networks_layout);        
        setTitle(R.string.excluded_list);
        List<String> czList = appStateManager.retrieveExclusiveNetworksEx();
        List<String> recentSsidList = getAuthSSIDList();
        initLayout(czList, getString(R.string.excluded_networks_summary), recentSsidList, String.format(getString(R.string.recent_networks_excluded_summary)));   
    }
	
	@Override
	public void onRemovePreferred(View v) {
	    if (v != null) {
    		String ssid = (String) v.getTag();
            OmLogger.i(logTag, "onClick:", ssid);
    		appStateManager.deleteExclusiveNetworksEx(ssid);
    		broadcastExclusiveChange(ssid, false);
    		// The removed SSID gets a row in the recent table again before the superclass handles
    		// the removal.
    		inflateandAddRow(R.layout.recent_ssid_item, tableParent, ssid, recentTable);
		 	super.onRemovePreferred(v);
	    }
	}
}
