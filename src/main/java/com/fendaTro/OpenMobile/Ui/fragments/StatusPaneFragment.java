/*
 * Holds the views of connection_status_view, found once in onCreateView, and exposes setters the
 * host activity calls to show a network's name, status message, frame image, signal level and VPN
 * state. The signal icon uses the wifi_signal drawable, whose image level selects what is drawn;
 * MDS networks show no signal icon. The host activity must implement VpnImageClickListener, which
 * receives taps on the VPN button. The VPN row appears only when the user preference enables VPN,
 * and all setters assume onCreateView has run.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.view.NetworkFrameLayout;
import com.fendaTro.OpenMobile.ViewUtil;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.NetworkType;
import com.sollevel.config.UserPreferences;

/**
 * Inflates the connection_status_view layout and shows the network name,
 * status text, signal level and VPN state.
 */
public class StatusPaneFragment extends Fragment
{

	private NetworkFrameLayout networkFrame;
	private ImageView signalIcon;
	private TextView networkNameView;
	private TextView statusView;
	private RelativeLayout vpnStatusLayout;
	private ImageButton vpnButton;
	private TextView vpnDetailedStatusView;
	private VpnImageClickListener vpnImageClickListener;
	/**
	 * State set with vpn_connected, applied to the VPN button's drawable for the connected look;
	 * the empty array below clears it.
	 */
	private final int[] vpnConnectedState =
	{
		R.attr.vpn_connected
	};
	private final int[] vpnDisconnectedState = new int[0];

	/**
	 * Container Activity must implement this interface
	 */
	public interface VpnImageClickListener
	{
		void onVpnImageClicked();
	}

	private void updateSignalIcon(int level)
	{
		// The resource is set again because clearActiveNetwork and MDS networks replace it with a
		// null bitmap.
		signalIcon.setImageResource(R.drawable.wifi_signal);
		signalIcon.setImageLevel(level);
	}

	/**
	 * Shows the given name and frame but removes the signal icon entirely.
	 */
	public void clearActiveNetwork(String netName, Drawable frameDrawable)
	{
		networkNameView.setText(netName);
		networkFrame.setImageDrawable(frameDrawable);
		signalIcon.setImageBitmap(null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity itself must implement VpnImageClickListener, or attaching fails
			// with a ClassCastException.
			vpnImageClickListener = (VpnImageClickListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + "must implement VpnImageClickListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.connection_status_view, container, false);

		if (view != null)
		{
			networkFrame = (NetworkFrameLayout) view.findViewById(R.id.network_frame_layout);
			signalIcon = (ImageView) view.findViewById(R.id.connected_signal_icon);
			networkNameView = (TextView) view.findViewById(R.id.network_name);
			statusView = (TextView) view.findViewById(R.id.status);

			vpnStatusLayout = (RelativeLayout) view.findViewById(R.id.vpn_status_layout);
			vpnButton = (ImageButton) view.findViewById(R.id.imgbtn_vpn);
			vpnDetailedStatusView = (TextView) view.findViewById(R.id.tv_vpn_detailed_status);

			vpnButton.setImageResource(R.drawable.vpn_status);
			vpnButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					vpnImageClickListener.onVpnImageClicked();
				}
			});

			signalIcon.setImageResource(R.drawable.wifi_signal);
			// Starts the signal drawable with an empty state set.
			signalIcon.setImageState(new int[] {}, true);
		}

		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The listener is dropped when the fragment detaches, since onAttach sets it again.
		vpnImageClickListener = null;
	}

	/**
	 * MDS networks get no signal icon; every other type shows the given level.
	 */
	public void setConnectedNetwork(String netName, String message, Drawable frameDrawable, Bitmap defaultNetworkIcon, int level, NetworkType type)
	{
		networkNameView.setText(netName);
		statusView.setText(message);
		networkFrame.setConnectedNetworkIcon(frameDrawable, defaultNetworkIcon, type);

		if (type == NetworkType.MDS)
		{
			signalIcon.setImageBitmap(null);
		}
		else
		{
			updateSignalIcon(level);
		}
	}

	/**
	 * Has visible effect only while wifi_signal is set, not after clearActiveNetwork or an MDS
	 * network removed it.
	 */
	public void setConnectedWifiSignalLevel(int level)
	{
		signalIcon.setImageLevel(level);
	}

	public void setNetwork(String netName, String message, Bitmap network_bitmap, int level, NetworkType type)
	{
		networkNameView.setText(netName);
		statusView.setText(message);
		// Types other than WIFI and MDS leave the signal icon as it was.
		switch (type)
		{
			case WIFI:
				updateSignalIcon(level);
				break;
			case MDS:
				signalIcon.setImageBitmap(null);
				break;
			default:
				break;
		}
		networkFrame.setImageBitmap(network_bitmap);
	}

	public void setNetworkConnectListener(NetworkFrameLayout.NetworkConnectListener listener)
	{
		// Null before onCreateView, in which case the listener is silently dropped.
		if (networkFrame != null)
		{
			networkFrame.setNetworkConnectListener(listener);
		}
	}

	public void setStatus(String message)
	{
		statusView.setText(message);
	}

	public void setVpnDetailedStatus(String status)
	{
		vpnDetailedStatusView.setText(status);
	}

	public void setVpnState(boolean connected)
	{
		if (connected)
		{
			// Merges the connected state into the drawable; the disconnected branch merges an
			// empty set.
			vpnButton.setImageState(vpnConnectedState, connected);
		}
		else
		{
			vpnButton.setImageState(vpnDisconnectedState, true);
		}
	}

	public void showVpn(Context ctx, boolean visible)
	{
		// With VPN disabled in preferences the row stays GONE whatever visible says.
		if (UserPreferences.getInstance(ctx).isVpnEnabled())
		{
			if (visible)
			{
				ViewUtil.setVisibility(vpnStatusLayout, View.VISIBLE);
			}
			else
			{
				ViewUtil.setVisibility(vpnStatusLayout, View.GONE);
			}
		}
		else
		{
			ViewUtil.setVisibility(vpnStatusLayout, View.GONE);
		}
	}
}
