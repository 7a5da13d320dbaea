/*
 * Draws a network icon tile and, once setNetworkIcon has supplied a network and its bitmap, makes
 * the tile open a centered popup with that network's name, annotation, a confidence message, and
 * Connect and Dismiss buttons. The confidence value picks the layout in both the tile and the
 * popup. A value of 5 shows the bitmap as the main icon. Any other value shows a generic
 * low-confidence icon with the bitmap as an overlay. Clicking broadcasts an
 * OMNetworkIconClickEvent with true, and closing the popup broadcasts one with false. Connect
 * closes the popup and then passes the stored network to the registered listener.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMNetworkIconClickEvent;
import com.sollevel.util.OmLogger;

/**
 * FrameLayout to hold an imageview with a network image on top of a background image 
 */
public class NetworkFrameLayout extends FrameLayout implements  View.OnClickListener {

    /**
     * Selector background loaded once in the constructor; it is applied by setNetworkIcon and
     * removed by setImageBitmap.
     */
    private Drawable backgroundDrawable;
    private WifiNetwork network;
    private Bitmap networkBitmap;
    private ImageView iconView;
    private ImageView overlayView;
    /**
     * Copied from the network in setNetworkIcon; exactly 5 selects the high-confidence
     * presentation, and every other value selects the low-confidence one.
     */
    private int confidence;
    private NetworkConnectListener connectListener;
    /**
     * Popup most recently built by showPopup; dismissPopup checks it for null and for being shown
     * before closing it.
     */
    private PopupWindow popupWindow;

    public NetworkFrameLayout (Context context) {
        super (context, null);
    }

    public NetworkFrameLayout (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public NetworkFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        // Inflating with this view as root attaches the layout as children and returns this view,
        // so the lookups below find the icon and overlay inside it.
        View view = inflate (getContext(), R.layout.network_icon, this);
        if (view != null) {
            iconView = (ImageView) view.findViewById(R.id.icon1);
            overlayView = (ImageView) view.findViewById(R.id.icon_overlay);
        }
        backgroundDrawable=getResources().getDrawable(R.drawable.network_image_background_selector);
        setFocusable (false);
        setFocusableInTouchMode(false);
    }

    private static final String TAG="OM.NetworkFrameLayout";
    /**
     * Reads network, networkBitmap and confidence as stored by setNetworkIcon. Any exception while
     * building or showing the popup is logged and no popup is shown.
     */
    private void showPopup() {
        try {
            View popupView = inflate(getContext(), R.layout.network_popup, null);
            FrameLayout iconLayout = (FrameLayout) popupView.findViewById(R.id.network_icon);
            if (iconLayout != null) {
                RobotoTextView primaryText = (RobotoTextView) popupView.findViewById(R.id.text1);
                String ssid = network.getSsid();
                if (ssid != null) {
                    primaryText.setText(ssid);
                }
                RobotoTextView secondaryText = (RobotoTextView) popupView.findViewById(R.id.text2);
                SpannableString annotation = 
                		NetworksActivity.getAnnotation(network, this.getContext());
                if (annotation != null) {
                	secondaryText.setText(annotation);
                }
    
                ImageView primaryIcon = (ImageView) iconLayout.findViewById(R.id.icon1);
                ImageView primaryOverlay = (ImageView) iconLayout.findViewById(R.id.icon_overlay);
                String appName = getResources().getString(com.bramevel.ui.R.string.entity_name);
                String popupText = null;
                // Mirrors setNetworkIcon: at confidence 5 the bitmap is the main icon with no
                // overlay; otherwise the generic icon gets the bitmap as overlay. Either message
                // is formatted with the entity_name string.
                if (confidence == 5) {
                    if (primaryIcon != null) {
                        primaryIcon.setImageBitmap(networkBitmap);
                    }
                    if (primaryOverlay != null) {
                        primaryOverlay.setImageBitmap(null);
                    }
                    popupText = String.format(getResources().getString (R.string.nl_high_confidence_popup_msg), 
                    		appName);
                } else {
                    if (primaryIcon != null) {
                        primaryIcon.setImageDrawable (getResources().getDrawable (R.drawable.icon_ipassnetwork_low_confidence));
                    }
                    if (primaryOverlay != null) {
                        primaryOverlay.setImageBitmap (networkBitmap);
                    }
                    popupText = String.format(getResources().getString (R.string.nl_low_confidence_popup_msg), appName);
                }
                RobotoTextView tvMsg = (RobotoTextView)popupView.findViewById(R.id.tv_popup);
                if (tvMsg != null) {
                	tvMsg.setText(popupText);
                }
                
                ((RobotoButtonView)popupView.findViewById(R.id.btnConnect)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OmLogger.info(TAG, "clicked connect");
                        // The popup is closed before the listener runs, so connect handling starts
                        // with it already gone.
                        dismissPopup();
                        if (connectListener != null) {
                            connectListener.onNetworkConnect(network);
                        }
                    }
                });
                ((RobotoButtonView)popupView.findViewById(R.id.btnDismiss)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	dismissPopup();
                    }
                });
                // The final true makes the popup focusable; outside touches are turned off below,
                // so the buttons are the intended way to close it.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(false);
                // Broadcasts false however the popup closes, pairing with the true sent in
                // onClick.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(false));
					}
                });

                // Centered in the window that holds this view, with no offset.
                popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
            }
        } catch (Exception e) {
            OmLogger.error(TAG, "Exception:", e.getMessage());
        }
    }
    
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
        	OmLogger.info(TAG, "dismiss popup");
            popupWindow.dismiss();
        }
        // Sent even when no popup was showing.
        EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(false));
    }

    @Override
    public void onClick (View v) {
        // Registered only by setNetworkIcon. The true event goes out before the popup is built.
        OmLogger.info(TAG, "clicked on confidence ", Integer.valueOf (confidence), "network");
        // show popup window with network info 
        EventCenter.getInstance().broadcast(new OMNetworkIconClickEvent(true));
        showPopup();
    }

    /**
     * Always replaces the main icon. For WIFI the overlay becomes overlayIcon, and null clears it.
     * For MDS the overlay is cleared only when overlayIcon is null, otherwise it is left as it
     * was. Other types leave the overlay unchanged.
     */
    public void setConnectedNetworkIcon (Drawable icon, Bitmap overlayIcon, NetworkType type) {
        iconView.setImageDrawable(icon);
        switch (type) {
            case MDS:
                if (overlayIcon == null) {
                    // remove overlay
                    overlayView.setImageBitmap(null);
                }
                break;
            case WIFI:
                overlayView.setImageBitmap(overlayIcon);
                break;
        }
    }

    /**
     * Turns the tile into a plain image: no overlay, no selector background and no clicking, so
     * the popup cannot open again until setNetworkIcon runs.
     */
    public void setImageBitmap (Bitmap icon) {
        iconView.setImageBitmap(icon);
        overlayView.setImageBitmap(null);
        setBackgroundDrawable(null);
        setClickable(false);
    }

    /**
     * Replaces the main icon and clears the overlay but leaves the background and click state as
     * they were.
     */
    public void setImageDrawable (Drawable icon) {
        iconView.setImageDrawable(icon);
        overlayView.setImageBitmap(null);
    }

    public void setNetworkConnectListener(NetworkConnectListener listener) {
        connectListener = listener;
    }

    /**
     * A null net is ignored and nothing changes. Otherwise the network, confidence and bitmap are
     * stored for showPopup, and this view becomes its own click listener.
     */
    public void setNetworkIcon (WifiNetwork net, Bitmap icon) {
        if (net != null) {
            network = net;
            confidence = net.getConfidence();
            networkBitmap = icon;
            setBackgroundDrawable(backgroundDrawable);
            setOnClickListener(this);
            if (confidence == 5) {
                iconView.setImageBitmap (icon);
                overlayView.setImageBitmap(null);
            } else {
            	Drawable drawable = getResources().getDrawable (R.drawable.icon_ipassnetwork_low_confidence);
                // The icon is reset only when the view does not already hold this exact Drawable
                // instance.
                if (iconView.getDrawable() != drawable) {
                    iconView.setImageDrawable(drawable);
                }
                overlayView.setImageBitmap(icon);
            }
        }
    }

	/**
	 * Called from the popup's Connect button with the network stored by setNetworkIcon.
	 */
	public static interface NetworkConnectListener {
        void onNetworkConnect(WifiNetwork network);
    }
}
