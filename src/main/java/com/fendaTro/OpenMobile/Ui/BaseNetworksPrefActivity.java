/*
 * Builds and edits two tables of Wi-Fi network names, a preferred table and a recent table, for
 * subclasses that show preferred networks. A subclass calls initLayout once with its lists. That
 * call fills both tables through inflateandAddRow and leaves out of the recent table any name
 * already preferred. Each row's button carries its network name as a tag, and the add, remove and
 * menu handlers remove or hide rows and then refresh the two section labels. The label and table
 * fields are set only in initLayout, so the handlers rely on it having run first.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.NetworkState;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the parent class to the preferred network activities.
 * It allows for a simple, dynamic table layout.
 *
 */
public class BaseNetworksPrefActivity extends BaseActivity
{
	protected TableLayout preferredTable;
	protected TableLayout recentTable;
	protected ViewGroup tableParent;
	/**
	 * Created lazily by inflateandAddRow on first use.
	 */
	protected LayoutInflater inflater;
	protected RobotoTextView preferredLabel;
	protected RobotoTextView recentLabel;
	private static String logTag = "OM.BaseNetworksPrefActivity";
	
	/**
	 * Text passed to initLayout as recentEmptyText; it goes on the recent label whenever the
	 * recent table has rows.
	 */
	private String emptyRecentText;
	/**
	 * Tracks whether recentLabel currently holds emptyRecentText, so that text is set only when
	 * the label changes state.
	 */
	private boolean emptyTextShown = false;
	
	/**
	 * Sets the recent label from the recent table's child count: no rows gives the
	 * no_recent_networks string, and any row gives emptyRecentText. Rows hidden by
	 * removeFromRecent still count as children.
	 */
	private void updateRecentVisibility()
	{
		if (recentTable.getChildCount() == 0)
		{
			recentLabel.setText(R.string.no_recent_networks);
			emptyTextShown = false;
		}
		else if(!emptyTextShown)
		{
			recentLabel.setText(emptyRecentText);
			emptyTextShown = true;
		}
	}
	
	protected void onResume()
	{
		super.onResume();		
	}

	/**
	 * Collects the SSIDs of networks that require authentication from ConnectionUtil2's network
	 * state, including the active connection when it is a Wi-Fi network; a null state yields an
	 * empty list.
	 */
	protected List<String> getAuthSSIDList()
	{
		List<String> ssidList = new ArrayList<String>();
		NetworkState netState = ConnectionUtil2.getNetworkList();
		
		if(netState!=null)
		{
		    List<WifiNetwork> networkList = netState.getNetworkList();			   			    
		   
			// The active network is appended to the list returned by getNetworkList, so the loop
			// checks it alongside the listed networks.
			if(netState.getActiveNetwork() instanceof WifiNetwork)  networkList.add((WifiNetwork)netState.getActiveNetwork()); //add currently connected wifi too
		    
		    for (WifiNetwork network : networkList)
		    {			
		        if(network.requiresAuthentication()) 
		            ssidList.add(network.getSsid());
		    }
		}
		return ssidList;
	}
	
	/**
	 * Same walk as getAuthSSIDList, but keeps the networks that do not require authentication.
	 */
	protected List<String> getPersonalSSIDList()
	{
		List<String> ssidList = new ArrayList<String>();
		NetworkState netState = ConnectionUtil2.getNetworkList();
		if (netState != null)
		{
            List<WifiNetwork> networkList = netState.getNetworkList();
            
    		if(netState.getActiveNetwork() instanceof WifiNetwork)  networkList.add((WifiNetwork)netState.getActiveNetwork());
    
    		for (WifiNetwork network : networkList)
    		{
    		    if(!network.requiresAuthentication()) ssidList.add(network.getSsid());
    		}			
		}				
		return ssidList;
	}
	
	/**
	 * Inflates one row layout and appends it to the end of the given table; null or empty text
	 * adds nothing. The layout must contain a text1 TextView and a button1 ImageButton, since both
	 * are used without null checks.
	 */
	protected void inflateandAddRow(int layoutToinflate, ViewGroup parent, String text, TableLayout tableToAddRow)
	{
	    OmLogger.debug(logTag, "inflateandAddRow");
		if (inflater == null) inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToParent false gives the row that parent's layout
		// parameters without adding it there; the row is added to the table explicitly below.
		View dataRow = inflater.inflate(layoutToinflate, parent, false /* attachToParent */); // Suitable parent for the inflated XML
		TextView ssidText = ((TextView) dataRow.findViewById(R.id.text1));
		ImageButton button1 = (ImageButton) dataRow.findViewById(R.id.button1);

		if(!StringUtil2.isNullOrEmpty(text))
		{
    		ssidText.setText(text);		
    		// The button's tag holds the network name so its click handler can tell which network
    		// the row belongs to.
    		button1.setTag(text);
    		tableToAddRow.addView(dataRow,tableToAddRow.getChildCount());
		}
	}
	
	/**
	 * Fills the screen in order: preferred rows from visibleSsid, then recent rows from
	 * recentNetworks minus any name already preferred, then both labels. For example, visibleSsid
	 * [A, B] and recentNetworks [B, C] give preferred rows A and B and a single recent row C.
	 */
	protected void initLayout(List<String> visibleSsid, String preferredLabelText, List<String> recentNetworks, String recentEmptyText)
	{
		show(1024);
		preferredLabel = (RobotoTextView)findViewById(R.id.tv_preferred);
		preferredLabel.setText(preferredLabelText);
		recentLabel = (RobotoTextView)findViewById(R.id.tv_recent);
		emptyRecentText = recentEmptyText;
	    preferredTable = (TableLayout) findViewById(R.id.tbllayout1) ;	    
	    recentTable = (TableLayout) findViewById(R.id.tbllayout2) ;
	    tableParent = (ViewGroup)preferredTable.getParent();
	    
	    if(visibleSsid !=null) //configured Visible SSIDs
	    {
		    for (String ssid : visibleSsid)
		    {			
		    	inflateandAddRow(R.layout.preferred_ssid_item, tableParent, ssid, preferredTable);		    
		    }
	    }
	    
	    // Hides the preferred label if no preferred rows were added, for example when visibleSsid
	    // is null or empty.
	    updatePreferredNetworkStatus();
	    
	    if(visibleSsid != null && recentNetworks != null && visibleSsid.size() > 0)
	    {	    	
	    	//remove any duplicates from recentSSID list, as we just populated 
	    	//preferred network list with these
	        recentNetworks.removeAll(visibleSsid);
	    }
		    
	    if(recentNetworks!=null)
	    {
	        for (String ssid : recentNetworks)
	        {			
	            inflateandAddRow(R.layout.recent_ssid_item, tableParent, ssid, recentTable);		    
	        }
	    }	    
	    updateRecentVisibility();
	}
	
	/**
	 * The clicked view's parent is its row, so the whole row is removed from the recent table.
	 */
	protected void onAddPreferred(View eventSource)
	{
		ViewParent parent = eventSource.getParent();
		recentTable.removeView((View)parent);
		updateRecentVisibility();
	}
	
	/**
	 * Removes the clicked view's row from the preferred table, then refreshes both labels so the
	 * preferred label hides once that table is empty.
	 */
	protected void onRemovePreferred(View eventSource)
	{
		ViewParent parent = eventSource.getParent();
		preferredTable.removeView((View)parent);
		updateRecentVisibility();
		updatePreferredNetworkStatus();
	}
	
	/**
	 * Appends a preferred row for a non-empty name and makes the preferred label visible again,
	 * since updatePreferredNetworkStatus only ever hides it.
	 */
	protected void onAddSsid(String ssid)
	{
		if(!StringUtil2.isNullOrEmpty(ssid))
		{
			OmLogger.debug(logTag, "onAddSsid:", ssid);
			inflateandAddRow(R.layout.preferred_ssid_item, tableParent, ssid, preferredTable);				
			ViewUtil.setVisibility(preferredLabel, View.VISIBLE);//always make sure preferred display is on
		}
	}

    /**
     * Case-insensitive search of the preferred rows' text1 labels; for example "Home" matches an
     * existing "HOME". Children that are not TableRows are skipped, and a null ssid returns false.
     */
    private boolean isInPreferred(String ssid)
    {
        boolean exists = false;
        if (ssid != null)
        {
            int count = preferredTable.getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = preferredTable.getChildAt(i);
                if (child != null && child instanceof TableRow)
                {
                    TableRow trow = (TableRow) child;

                    RobotoTextView tv = (RobotoTextView) trow.findViewById(R.id.text1);

                    if (tv != null)
                    {
                        String curr = (String) tv.getText();
                        if (curr != null && curr.equalsIgnoreCase(ssid))
                        {
                            OmLogger.info(logTag, ssid, "already exists in preferred list");
                            exists = true;
                        }
                    }
                }
            }
        }

        return exists;
    }
	
    /**
     * Hides every recent row whose name matches case-insensitively instead of removing it, so the
     * rows stay children of the recent table.
     */
    private void removeFromRecent(String ssid)
    {
        OmLogger.info(logTag, "removeFromRecent");
        int count = recentTable.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = recentTable.getChildAt(i);
            if (child == null || !(child instanceof TableRow))
                continue;
         
            TableRow trow = (TableRow) child;

            RobotoTextView tv = (RobotoTextView) trow.findViewById(R.id.text1);

            if (tv != null)
            {
                String curr = (String) tv.getText();
                if (curr != null && curr.equalsIgnoreCase(ssid))
                    trow.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Only hides the label; showing it again is left to onAddSsid.
	 */
	protected void updatePreferredNetworkStatus()
	{
		if(preferredTable.getChildCount() == 0)
			ViewUtil.setVisibility(preferredLabel, View.GONE);			
	}
	
	@Override
	protected void onMenuAdd()
	{		
		super.onMenuAdd();
        
        // The dialog content is inflated from layout_edit_text, which must hold the textEdit
        // field.
        LinearLayout enter_comment_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_edit_text, null);
		
		final EditText editText = (EditText) enter_comment_layout.findViewById(R.id.textEdit);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(R.string.add_network));

		adb.setView(enter_comment_layout);
		adb.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String commentStr = editText.getText().toString();				
				// A name already in the preferred table is ignored. Otherwise it is added as
				// preferred and any matching recent row is hidden.
				if(!isInPreferred(commentStr)){
					onAddSsid(commentStr);
					removeFromRecent(commentStr);
				}
			}
		});
		adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		adb.create();
		
		AlertDialog alertDlg = adb.show();
		
		// The positive button exists only after the dialog is shown, so the enabling logic is
		// attached here.
		if(alertDlg != null)
		{
		
		    final Button button = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE); 
		   
		    // Keeps the Add button disabled while the field is empty, so an empty name cannot be
		    // submitted.
		    editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if(button != null)
                    {
                        if(TextUtils.isEmpty(s))
                        {                    
                            button.setEnabled(false);
                        }
                        else
                        {
                            button.setEnabled(true);
                        }                               
                    }                   
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }
            });
		    
		    // The watcher fires only on changes, so the initial empty state is applied here once.
		    Editable currEditText = editText.getText();
		    if(button != null && TextUtils.isEmpty(currEditText))
		    {
		        
		        button.setEnabled(false);
		    }		    
		}
		
	}
	
}
