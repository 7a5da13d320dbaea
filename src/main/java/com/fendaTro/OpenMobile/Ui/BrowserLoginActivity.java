/*
 * Hosts a login page in a WebView and closes itself once the connection is confirmed online or the
 * connection is lost. The URL comes from the "browser_url" extra, with a fixed fallback address,
 * and WebView cache, history, databases and cookies are cleared before the load. After every
 * finished page an AmIOnTester check runs, and a CONNECTED answer finishes with RESULT_OK. While
 * the screen is resumed, a connection listener finishes it with RESULT_CANCELED when it reports no
 * connection. Both exits go through finishWithResult.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.lycadigital.lycawifi.R;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * Browser activity
 * 
 */
public class BrowserLoginActivity extends BaseActivity implements AmIOnTester.AmIOnCallback{

	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Inserted into the SSL warning message; it stays empty when the intent has no extras.
	 */
	private String networkName = "";
	private ConnectionAvailableListener connectionAvailableListener;
	
	/**
	 * Does nothing when no listener is held, and clearing the field stops a second call from
	 * unregistering again.
	 */
	private void unregisterConnectionListener()
	{
		if (connectionAvailableListener != null)
		{
			ConnectionUtil2.unregisterConnectionAvailableListener(connectionAvailableListener);
			connectionAvailableListener = null;
		}
	}
	
	/**
	 * Posted with runOnUiThread so the teardown runs on the UI thread whichever thread calls this.
	 * The WebView is detached from its parent before destroy, and one with no parent is neither
	 * removed nor destroyed. An exception stops the remaining steps and is only logged.
	 */
	private void finishWithResult(final int resultCode)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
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
					setResult(resultCode);
					finish();
				}
				catch (Exception e)
				{
					OmLogger.error("OM.BrowserActivity", e.getMessage());
				}
			}
		});
	}
	
	private void clearWebData(WebView webview){
		
		webview.clearCache(true);
        webview.clearHistory();
		getApplicationContext().deleteDatabase("webview.db");
		getApplicationContext().deleteDatabase("webviewCache.db");
		// CookieSyncManager is created before CookieManager is used, as the older WebView cookie
		// API expects.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_activity);		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		webView = (WebView) findViewById(R.id.browser_webview);
		
		// A scale of 0 leaves the initial zoom to the WebView default; wide viewport together with
		// overview mode fits the page width to the screen.
		webView.setInitialScale(0);
		webView.getSettings().setJavaScriptEnabled(true);
		 
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new LoginWebViewClient());
		
		 //clear the webview's cache and history
		 clearWebData(webView);
	 
		Bundle extras = getIntent().getExtras();
		// When the intent has no extras, nothing is loaded and the WebView stays blank.
		if (extras != null)
		{
			networkName = extras.getString( "network");
			String browserURL = extras.getString("browser_url");
			if (!StringUtil2.isNullOrEmpty(browserURL))
			{
				webView.loadUrl(browserURL);
			}
			else
			{
				webView.loadUrl("http://sniff.gslb.vendor.example/");
			}
		}
	}
	
	private class LoginWebViewClient extends WebViewClient
	{
		private AlertDialog sslErrorDialog;
		
		LoginWebViewClient()
		{
			super();
		}
		
		@Override
	    public void onPageFinished(WebView view, String url)
	    {
			// Every finished page starts a new online check, so the screen keeps retesting as the
			// user moves through the login pages until the answer is CONNECTED.
			testConnection();
			
			super.onPageFinished(view, url);
			if (progressBar.isShown())
				progressBar.setVisibility(View.GONE);
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}	
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			OmLogger.error("OM.iPassWebViewClient","Error:" + errorCode + " " + description + "URL:" + failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		{
			// Only one SSL dialog is shown at a time, and an SSL error that arrives while it is
			// showing is cancelled straight away. Proceed lets the load continue; Cancel cancels
			// it and closes the screen without setting a result.
			if(sslErrorDialog == null || !sslErrorDialog.isShowing())
			{
				SpannableString message = new SpannableString(getString(R.string.ssl_error_message,getString(com.bramevel.ui.R.string.entity_name), networkName));
				sslErrorDialog = new AlertDialog.Builder(BrowserLoginActivity.this).setTitle(getString(R.string.ssl_error_title)).setPositiveButton(getString(R.string.proceed),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handler.proceed();  
						}
					}).setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handler.cancel();
							finish();
						}
					}).setIcon(android.R.drawable.ic_dialog_info).setMessage(message).create();
			
				sslErrorDialog.show();
			}
			else
			{
				handler.cancel();
			}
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
	
	@Override
	protected void onPause()
	{
		// The connection listener is registered only between onResume and onPause.
		unregisterConnectionListener();
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		registerConnectionListener();
	}
	
	private void registerConnectionListener()
	{
		// Unregistering first keeps at most one listener registered through the field.
		unregisterConnectionListener();
		connectionAvailableListener = new ConnectionAvailableListener();
		ConnectionUtil2.registerConnectionAvailableListener(connectionAvailableListener);
	}
	
	private void testConnection()
	{
		AmIOnTester tester = new AmIOnTester();
		tester.registerCallback(this);
		tester.testConnection(getApplicationContext(), 1);
	}
	
	@Override
	public void onTestAmIOnCallback(AmIOnTester.AmIOnState state, int errorCode)
	{
		// Only CONNECTED finishes the screen; any other state leaves it open for the next page
		// load to test again.
		if (state == AmIOnTester.AmIOnState.CONNECTED)
			finishWithResult(RESULT_OK);
	}
	private class ConnectionAvailableListener implements ConnectionManager.ConnectionListener
	{

		@Override
		public void onConnection(boolean available, Network2 network2)
		{
			// A connection that is still available is ignored; only a lost connection cancels the
			// screen.
			if (!available)
				finishWithResult(Activity.RESULT_CANCELED);
		}
	}
}
