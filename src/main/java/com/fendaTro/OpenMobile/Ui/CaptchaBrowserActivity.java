/*
 * Shows a captcha page for a Wi-Fi connection in a WebView and closes when the connection manager
 * reports an outcome. onCreate reads the URL and SSID from intent extras. While the screen is
 * resumed, a status listener maps operation codes for Wi-Fi networks to result codes passed to
 * finishWithResult. Cancel, timeout and success are broadcast as OMConnectionCaptchaEvent with the
 * time since the last page load. Back asks for confirmation only while a captcha is still pending,
 * and confirming disconnects and cancels. Every resume after the first resets the captcha polling
 * time, and a resume with no Wi-Fi connection in progress closes the screen.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.ConnectionStatusEvent;
import com.fendatro.smartconnect.autoconnect.MobileNetwork;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class CaptchaBrowserActivity extends BaseActivity
{

    private WebView webView;
    private ProgressBar progressBar;
	/**
	 * Stays false until the first onResume; every later resume counts as a return to a captcha
	 * already shown.
	 */
	private boolean captchaShown = false;
	/**
	 * This one instance is registered in onResume and unregistered in onPause.
	 */
	private CaptchaBrowserActivity.ConnectionProgressListener progressListener = new CaptchaBrowserActivity.ConnectionProgressListener();
	/**
	 * Set when the first load starts and again whenever a page finishes loading. For example, a
	 * load finished at 10000 ms and a cancel at 25000 ms report 15000 ms.
	 */
	private long loadStartTime = 0L;
	/**
	 * Sent with each captcha event; onCreate replaces it with the SSID extra.
	 */
	private String ssid = "";
    
	/**
	 * Looks the WebView up by id rather than using the field, then detaches and destroys it if it
	 * still has a parent. After that it sets the result and finishes, all posted to the UI thread.
	 * An exception stops the remaining steps and is only logged.
	 */
	private void finishWithResult(final int resultCode)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					WebView webView = (WebView)findViewById(R.id.browser_webview);
					if (webView != null)
					{
						ViewGroup parent = (ViewGroup) webView.getParent();
						if (parent != null)
						{
							parent.removeView(webView);
							webView.destroy();
						}
					}					
					setResult(resultCode);
					finish();
				}
				catch (IllegalStateException e)
				{
					OmLogger.error("OM.BrowserActivity", "IllegalStateException:"+e.getMessage());
				}
				catch (Exception e)
				{
					OmLogger.error("OM.BrowserActivity", "Exception: "+e.getMessage());
				}
			}
		});
	}

	private void broadcastCaptchaEvent(String captchaStatus, String ssid)
	{
		// Null or empty statuses are dropped. The duration is elapsed realtime minus
		// loadStartTime, so it counts from the latest page load.
		if (!StringUtil2.isNullOrEmpty(captchaStatus))
		{
			long captchaDiffTime = SystemClock.elapsedRealtime() - loadStartTime;
			OMConnectionCaptchaEvent captchaEvent = new OMConnectionCaptchaEvent(captchaStatus, ssid, captchaDiffTime);
			EventCenter.getInstance().broadcast(captchaEvent);
		}
	}
	
	private boolean isCaptchaPending()
	{
		// Starts as pending, but a null state, any other status code or an SmcException all turn
		// it off, so back then falls through to normal handling.
		boolean isCaptchaPending = true;
		try
		{
			ConnectionStatusEvent cse = SmartConnectSdk.getConnectionManager().getConnectionState();
			if (cse != null)
			{
				// 115: authentication pending, captcha required
				if (cse.getConnectionStatusCode() != 115)
					isCaptchaPending = false;
			}
			else
			{
				isCaptchaPending = false;
			}
		}
		catch (SmcException e)
		{
			OmLogger.error("OM.BrowserActivity", e.getMessage());
			isCaptchaPending = false;
		}
		return isCaptchaPending;
	}
	
	private void showCancelDialog()
	{
		new AlertDialog.Builder(CaptchaBrowserActivity.this)
				.setTitle(R.string.captcha_cancel_message)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OmLogger.uiInfo("OM.BrowserActivity", "user OK'ed prompt");
						// The connection is dropped before the cancel event is broadcast and the
						// screen closes.
						ConnectionUtil2.disconnect();
						broadcastCaptchaEvent("cancel", ssid);
						finishWithResult(RESULT_CANCELED);
					}})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining only logs, so the screen and the connection both remain.
						OmLogger.uiInfo("OM.BrowserActivity", "user cancelled prompt");
					}})
				.create().show();
	}
	
	private void resetPollingIfShown()
	{
		// The first call, from the first onResume, only records that the captcha is on screen;
		// later calls reset the polling time, and SDK errors are logged and ignored.
		if (!captchaShown)
		{
			captchaShown = true;
		}
		else
		{
			OmLogger.info("OM.BrowserActivity", "Captcha shown to user, resetting poll time");
			try
			{
				SmartConnectSdk.getConnectionManager().resetCaptchaPollingTime();
			}
			catch (SmcException e)
			{
				OmLogger.error("OM.BrowserActivity", e.getMessage());
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		OmLogger.info("OM.BrowserActivity", "onBackPressed");
		
		if (isCaptchaPending())
			showCancelDialog();
		else
			super.onBackPressed();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_activity);

        webView = (WebView) findViewById(R.id.browser_webview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        
        setTitle(getString(com.bramevel.ui.R.string.entity_name));

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; without them getExtras returns null and this
        // line throws NullPointerException.
        String captchaUrl = extras.getString("com.fendaTro.OpenMobile.CAPTCHAURL");
        ssid = extras.getString("com.fendaTro.OpenMobile.SSID");

        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
         
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new CaptchaWebViewClient());
        // Starts the timer used by broadcastCaptchaEvent before the first load begins.
        loadStartTime = SystemClock.elapsedRealtime();
        webView.loadUrl(captchaUrl);
    }
    
    @Override
	protected void onPause()
	{
	    ConnectionUtil2.unregisterConnectionProgressListener(progressListener);

		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    ConnectionUtil2.registerConnectionProgressListener(progressListener);
	    resetPollingIfShown();
	    
	    // When ConnectionUtil2 reports no Wi-Fi connection in progress, the screen is torn down
	    // the same way as in finishWithResult. Here the teardown runs inline rather than posted,
	    // and the screen closes with RESULT_CANCELED.
	    if (!ConnectionUtil2.isWiFiConnecting())
		{
	    	WebView webView = (WebView)findViewById(R.id.browser_webview);
			try
			{
				if (webView != null)
				{
					ViewGroup parent = (ViewGroup) webView.getParent();
					if (parent != null)
					{
						parent.removeView(webView);
						webView.destroy();
					}
				}					
				setResult(RESULT_CANCELED);
				finish();
			}
			catch (IllegalStateException e)
			{
				OmLogger.error("OM.BrowserActivity", "IllegalStateException:"+e.getMessage());
			}
			catch (Exception e)
			{
				OmLogger.error("OM.BrowserActivity", "Exception: "+e.getMessage());
			}
		}
	    
		super.onResume();
	}

    private class ConnectionProgressListener implements ConnectionManager.ConnectionStatusListener
    {
		@Override
		public void onConnectionStatusChanged(int connectionOperation, int connectionState, Network2 network, int connectionError, int frequency, Object obj)
		{
			WifiNetwork wifiNetwork;
			// Mobile-network updates return at once; a null network or any other Network2 type
			// also does nothing, because wifiNetwork stays null.
			if (network != null && network instanceof MobileNetwork)
			{
				return;
			}
			else if (network != null && network instanceof WifiNetwork)
			{
				wifiNetwork = (WifiNetwork)network;
			}
			else
			{
				wifiNetwork = null;
			}
				
			if (wifiNetwork != null)
			{
				// The codes map to these results: 111 gives RESULT_OK, 112 gives 2, 119 gives
				// RESULT_CANCELED and 120 gives 3. Codes 116 and 117 break out to result 4 below,
				// and 116 first broadcasts a timeout event. 118 is handled on its own, and any
				// other code is ignored.
				switch (connectionOperation)
				{
					case 111:
						finishWithResult(RESULT_OK);
						return;
					case 112:
						OmLogger.error("OM.BrowserActivity", "closing the webview, errorCode: ", connectionOperation);
						finishWithResult(2);
						return;
					case 116:
						broadcastCaptchaEvent("captchatimeout", ssid);
						break;
					case 117:
						break;
					case 118:
						// For any other access type the screen stays open, but the success event
						// is broadcast in both cases.
						if (wifiNetwork.getAccessType().equals("CG"))
						{
							OmLogger.error("OM.BrowserActivity", "closing the webView");
							finishWithResult(RESULT_CANCELED);
						}
						broadcastCaptchaEvent("captchasuccess", ssid);
						return;
					case 119:
						OmLogger.error("OM.BrowserActivity", "closing the webview, as authentication failed");
						finishWithResult(RESULT_CANCELED);
						return;
					case 120:
						OmLogger.error("OM.BrowserActivity", "closing the webview, errorCode: ", connectionOperation);
						finishWithResult(3);
						return;
					default:
						return;
				}
				// reached for codes 116 and 117
				OmLogger.error("OM.BrowserActivity", "closing the webview, errorcode: ", connectionOperation);
				finishWithResult(4);
			}
		}
    }
    
	public class CaptchaWebViewClient extends WebViewClient
	{
		@Override
	    public void onPageFinished(WebView view, String url)
		{
			OmLogger.info("OM.iPassWebViewClient", "Finished loading page"+url);
			super.onPageFinished(view, url);
			
			loadStartTime = SystemClock.elapsedRealtime();
			
			try
			{
				// The bar is only hidden here, and nothing in this activity shows it again when a
				// later page starts.
				if (progressBar.isShown())
					progressBar.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				OmLogger.error("OM.iPassWebViewClient", "Exeption: "+e.getMessage());
			}
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			OmLogger.error("OM.iPassWebViewClient","Error:" + errorCode + " " + description + "URL:" + failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
            // The URL is loaded in this same WebView, and the base class's answer is then
            // returned.
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view,url);
	    }
	}

}
