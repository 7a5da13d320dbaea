/*
 * Runs in-app activation by posting a device description to an activation server inside a WebView
 * and feeding the server's encrypted reply to the provisioning manager. A launch URL extra, or a
 * deep link with a code or token that onResume accepts, starts an ActivationUrlTask that builds
 * the form body off the main thread and then posts it to the WebView. When a page finishes
 * loading, injected JavaScript passes two hidden field values back through the HTMLOUT bridge to
 * processHTML, which decrypts them and starts provisioning. The outcome arrives through
 * onProvisionCallback or is rechecked in onResume through awaitingProvision, and ends in the
 * networks screen or an install error.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.dialog.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.auth.ixvirio.IxviRioRegistrar;
import com.sollevel.auth.ixvirio.DsRegistrationData;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.StringUtil2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class ActivationBrowser extends BaseActivity implements MessageDialogFragment.OkListener, NonObfuscateable
{
	/**
	 * Intent extra key that onCreate reads for the page to post to; when it is absent or empty, no
	 * request is sent on creation.
	 */
	public static final String ACTIVATION_URL	="ACTIVATION_URL";
	
	private RobotoTextView activationText;//to display messages such as no connectivity
	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * Dialog helper used by processHTML, onProvisionCallback and onResume for the loading,
	 * install-error and no-connection states.
	 */
	ActivationDialogHelper installStatus;
	/**
	 * Set by processHTML when provisioning is in progress or busy, so a later onResume re-reads
	 * the last provision status instead of relying only on the callback.
	 */
	private boolean awaitingProvision;	
	private LinearLayout parentLayout;
	/**
	 * Passed to loadActivationData with the decrypted data. handleIntentData resets it to empty
	 * and sets it for token links, and onPostExecute sets it from preferences in the referrer
	 * flow.
	 */
	private String referrerToken;
	/**
	 * Kept so that onDestroy can cancel a request that is still running; each new request replaces
	 * it.
	 */
	private ActivationUrlTask activationTask;
	/**
	 * Set once a code or token link starts a request and never cleared; onResume then re-applies
	 * the title and disables the home button.
	 */
	private boolean handlingIntent;

	
	/**
	 * Bridge object registered under the name HTMLOUT; its annotated methods are what page
	 * JavaScript can call.
	 */
	public class ActivationJavaScriptInterface implements NonObfuscateable
	{
		/**
		 * Receives the page's activationData and decryptKey field values. The key is unwrapped
		 * with the device private key, and the result AES-decrypts the payload, which is streamed
		 * to ProvisionManager. In-progress or busy sets awaitingProvision and shows progress,
		 * internal error shows an install error, not-possible shows the no-connection message, and
		 * any other status leaves the screen unchanged.
		 */
		@JavascriptInterface
		public void processHTML(String result, String key) {
            ActivationLog.i("OM.ActivationBrowser", "processHTML: Processing HTML");
			// stays true only when an Error escapes, so no install error is shown then
			boolean success = true;
			InputStream is = null;
			try {
				ActivationLog.i("OM.ActivationBrowser", "response = " + result + ", decryptKey = " + key);
                byte[] aesKey = EncryptionUtil.decryptAESKey(key, EncryptionUtil.getPrivateKey());
				String activationData = EncryptionUtil.decryptDataUsingAES(aesKey, result);
				if (null != activationData) {
					ActivationLog.v("OM.ActivationBrowser", "activationData length = " + activationData.length());
					is = new ByteArrayInputStream(activationData.getBytes());
					ProvisionManager provMgr = ProvisionManager.getInstance(App.getContext());
					ProvisionStatus status = provMgr.loadActivationData(is, referrerToken);
					ActivationLog.i("OM.ActivationBrowser", "ProvisionStatus=", status);
					if (status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ||
							status == ProvisionStatus.STATUS_BUSY) {
						awaitingProvision = true;
						installStatus.showLoadingProgress();
					} else if (status == ProvisionStatus.STATUS_INTERNAL_ERROR) {
						installStatus.showInstallError();
					} else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE) {
						installStatus.showNoConnectionMessage(false);
					}
				} else {
					ActivationLog.e("OM.ActivationBrowser","invalid data format");
					success = false;
				}
			} catch (Exception e) {
				ActivationLog.i("OM.ActivationBrowser", "Exception: " + e.getMessage());
				success = false;
			} finally {
				// Runs on every path, so the stream is closed and the install error is shown
				// whether decryption returned null or any exception was thrown.
				close(is);
				if (!success) {
					ActivationLog.e("OM.ActivationBrowser", "failed to update");
					installStatus.showInstallError();
				}

				ActivationLog.i("OM.ActivationBrowser", "processHTML: Processing HTML Done", success);
			}

		}

		/**
		 * A close failure is only logged, so it cannot replace the outcome already decided in the
		 * finally block.
		 */
		private void close(InputStream is) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					ActivationLog.e("OM.ActivationBrowser", "IOException: ", e.getMessage());
				}
			}
		}

	}

	/**
	 * Client whose onPageFinished starts the data hand-off after every completed page load, not
	 * only the first.
	 */
	public class ActivationWebView extends WebViewClient implements NonObfuscateable
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			ActivationLog.i("OM.ActivationBrowser", "ActivationWebView: Enter onPageFinished");
			// The spinner shown while the request was being built is hidden once any page has
			// loaded.
			if (progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}		
			// Reads the two hidden fields by id and passes their values to the HTMLOUT bridge. If
			// either element is missing, getElementById returns null, reading .value throws in the
			// page, and processHTML is never called.
			String processHTML = "javascript:window.HTMLOUT.processHTML(" +
					"document.getElementById('activationData').value," +
					"document.getElementById('decryptKey').value" +
			");";
			ActivationLog.i("OM.ActivationBrowser", "ActivationWebView: calling loadUrl");
			webView.loadUrl(processHTML);
			ActivationLog.i("OM.ActivationBrowser", "ActivationWebView: Finished loadUrl. Exit onPageFinished");
		}
	}

	/**
	 * Chooses which query parameter buildActivationQuery writes and which validation URL getUrl
	 * returns.
	 */
	private enum ActivationType {
		CODE,
		TOKEN
	}
	
	/**
	 * Builds the POST body in the background and posts it to the WebView afterwards, holding the
	 * activity only through a WeakReference. If the activity is gone, doInBackground returns an
	 * empty string and onPostExecute does nothing.
	 */
	private static class ActivationUrlTask extends AsyncTask<Void, String, String>
	{
		private ActivationType mType;
		private String token;
		private final String url;
		private boolean mFlow = false;
		private final WeakReference<ActivationBrowser> activationActivityRef;

		/**
		 * Link constructor: mFlow stays false, and the type and token add a code or token query to
		 * the body.
		 */
		public ActivationUrlTask(String url, ActivationType mType, String token, ActivationBrowser activity) {
			this.url = url;
			this.mType = mType;
			this.token = token;
			this.activationActivityRef = new WeakReference<ActivationBrowser>(activity);
		}

		/**
		 * Launch constructor: mType and token stay null, so no code or token query is added; mFlow
		 * true instead makes onPostExecute append the stored referrer token and serial.
		 */
		public ActivationUrlTask(String url, boolean mFlow, ActivationBrowser activity) {
			this.url = url;
			this.mFlow = mFlow;
			this.activationActivityRef = new WeakReference<ActivationBrowser>(activity);
		}

        /**
         * Returns null for a null param, otherwise "code=..." or "token=...&serial=..." with
         * URL-encoded values. Example: TOKEN with "a b/c" gives "token=a+b%2Fc&serial=" followed
         * by the encoded Build.SERIAL.
         */
        private static String buildActivationQuery(ActivationType type, String param) {
            String query = null;
            String encodedParam = null;

            if (param == null) {
                ActivationLog.e("OM.ActivationBrowser", "null param value");
                return query;
            }

            try {
                encodedParam = URLEncoder.encode(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ActivationLog.e("OM.ActivationBrowser", "UnsupportedEncodingException:", e.getMessage());
            }

            if (type == ActivationType.CODE) {
                query = "code=" + encodedParam;
            } else if (type == ActivationType.TOKEN) {
                query = "token=" + encodedParam;
                String serialNum = Build.SERIAL;
                try {
                    serialNum = URLEncoder.encode(serialNum, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    ActivationLog.e("OM.ActivationBrowser", "UnsupportedEncodingException:", e.getMessage());
                    serialNum = "";
                }
                query = query + "&serial=" + serialNum;
            } else {
                ActivationLog.e("OM.ActivationBrowser", "invalid mType");
            }
            return query;
        }

        @Override
		protected String doInBackground(Void... params) {
			String urlStr = "";
			String entityName = null;
			String productVersion = null;
			String targetClass = null;
			String configVersion = null;
			String locale = null;
			String securedDeviceId = "";
			String manufacturer = "";
			String model = "";
			String publicKey = null;
			Context context = null;

			// The reference is read again because it can be cleared between reads; once the
			// activity is gone, context stays null and the body stays empty.
			if (activationActivityRef.get() != null) {
				ActivationBrowser activity = activationActivityRef.get();
				if (activity != null) {
					context = activity.getApplicationContext();
				}

				if (context != null) {

					targetClass = context.getString(R.string.target_class);
					entityName = context.getString(com.bramevel.ui.R.string.entity_name);
					productVersion = context.getString(R.string.ipass_internal_version_number);
					configVersion = context.getString(R.string.ipass_configuration_version);
					locale = Locale.getDefault().toString();
					securedDeviceId = DeviceInfo.getSecuredDeviceId(context);

					manufacturer = StringUtil2.XmlEscape(Build.MANUFACTURER);
					model = StringUtil2.XmlEscape(Build.MODEL);

					ActivationLog.i("OM.ActivationBrowser", "manufacturer:", manufacturer, "model:", model);
                    publicKey = EncryptionUtil.getPublicKey();
					try {
						urlStr = buildRequestParams(locale, "Android", targetClass, entityName, productVersion, publicKey,
								securedDeviceId, manufacturer, model, configVersion);
					} catch (UnsupportedEncodingException e) {
						urlStr = "";
						ActivationLog.e("OM.ActivationBrowser", "UnsupportedEncodingException: " + e.getMessage());
					}

					// Only tasks built by the link constructor set both fields; launch-started
					// tasks skip this step.
					if ((mType != null) && (token != null)) {
						String query = buildActivationQuery(mType, token);
						if (!StringUtil2.isNullOrEmpty(query)) {
							urlStr = urlStr.concat("&").concat(query);
						}

					}

				}
			}

			return urlStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled() && activationActivityRef.get() != null) {
				ActivationBrowser activity = activationActivityRef.get();
				if (mFlow) {
					String referrerToken = ApplicationPrefs.getInstance(activity.getApplicationContext()).getReferrerToken();
					String serialNum = Build.SERIAL;

					try {
						result = appendTokenAndSerial(result, referrerToken, serialNum);
					} catch (UnsupportedEncodingException e) {
						ActivationLog.e("OM.ActivationBrowser", e.getMessage());
					}
					activity.referrerToken = referrerToken;
				}
				// postUrl sends these UTF-8 bytes as the request body to the task's url, so the
				// page that loads is the server's reply to this form.
				byte[] post = EncodingUtils.getBytes(result, "UTF-8");
				if (activity != null && activity.webView != null) {
					activity.webView.postUrl(url, post);
				}
			}
		}

		/**
		 * Appends URL-encoded "&token=" and "&serialnumber=" to the body. Example: "lang=en", "x",
		 * "S1" gives "lang=en&token=x&serialnumber=S1". The link path in buildActivationQuery
		 * names the serial parameter "serial" instead.
		 */
		private String appendTokenAndSerial(String url, String token, String serialNum) throws UnsupportedEncodingException {
			StringBuilder elementsBuilder = new StringBuilder();

			token = URLEncoder.encode(token, "UTF-8");
			serialNum = URLEncoder.encode(serialNum, "UTF-8");

			elementsBuilder.append(url);
			elementsBuilder.append("&token=").append(token);
			elementsBuilder.append("&serialnumber=").append(serialNum);

			return elementsBuilder.toString();
		}

		/**
		 * Joins lang, targetplatform, targetclass, productname, productversion, key, guid,
		 * manufacturer, modelId and cv in that order, each URL-encoded, then lets addDSData append
		 * more fields. productname receives the entity_name string. Example: locale en_US starts
		 * the body with "lang=en_US&targetplatform=Android".
		 */
		private static String buildRequestParams(String lang, String targetPlatform, String targetClass,
				String productName, String productVersion, String key, String guid, String manufacturer,
				String modelId, String configVersion) throws UnsupportedEncodingException {
			StringBuffer request = new StringBuffer();
			ActivationLog.i("OM.ActivationBrowser", "locale: " + lang);
			String encLang = URLEncoder.encode(lang, "UTF-8");
			String encTargetPlatForm = URLEncoder.encode(targetPlatform, "UTF-8");
			String encTargetClass = URLEncoder.encode(targetClass, "UTF-8");
			String encProductName = URLEncoder.encode(productName, "UTF-8");
			String encProductVersion = URLEncoder.encode(productVersion, "UTF-8");
			String encManufacturer = URLEncoder.encode(manufacturer, "UTF-8");
			String encModelId = URLEncoder.encode(modelId, "UTF-8");
			// An empty key makes EncryptionUtil.init() run before the public key is read again, so
			// the request still carries a key.
			if (StringUtil2.isNullOrEmpty(key)) {
                EncryptionUtil.init();
                key = EncryptionUtil.getPublicKey();
			} 
			String encKey = URLEncoder.encode(key, "UTF-8");

			String encGuid = URLEncoder.encode(guid, "UTF-8");

			String encConfigVersion = URLEncoder.encode(configVersion, "UTF-8");

			request.append("lang=").append(encLang);
			request.append("&targetplatform=").append(encTargetPlatForm);
			request.append("&targetclass=").append(encTargetClass);	
			request.append("&productname=").append(encProductName);
			request.append("&productversion=").append(encProductVersion);
			request.append("&key=").append(encKey);
			request.append("&guid=").append(encGuid);
			request.append("&manufacturer=").append(encManufacturer);
			request.append("&modelId=").append(encModelId);
			request.append("&cv=").append(encConfigVersion);
			addDSData(request);
			return request.toString();
		}
	}

	/**
	 * Appends the dsReg fields from IxviRioRegistrar to the body without URL encoding. Exactly one
	 * of dsRegEncKey and dsRegKey is written: dsRegEncKey when encKey is non-empty, otherwise
	 * dsRegKey. A null result or any exception is only logged, and the body is sent without these
	 * fields.
	 */
	private static void addDSData(StringBuffer data) {
		try {
			IxviRioRegistrar dsRegistrar = new IxviRioRegistrar(App.getContext());
			ActivationLog.d("OM.ActivationBrowser", "Getting DSReg data start...");
			DsRegistrationData dsRegData = dsRegistrar.getDSRegData("", "");
			ActivationLog.d("OM.ActivationBrowser", "DSReg data End...");
			if (null != dsRegData) {
				data.append("&dsRegType=").append(dsRegData.type);
				data.append("&dsRegUuid=").append(dsRegData.uuid);
				data.append("&dsRegSig=").append(dsRegData.sig);
				data.append("&dsRegCountryCode=").append(dsRegData.countryCode);
				if (StringUtil2.isNullOrEmpty(dsRegData.encKey)) {
					data.append("&dsRegKey=").append(dsRegData.key);
				} else {
					data.append("&dsRegEncKey=").append(dsRegData.encKey);
				}
			} else {
				ActivationLog.e("OM.ActivationBrowser", "DS Registration data is null, registration cannot proceed!!!");
			}
		} catch (Exception e) {
			ActivationLog.e("OM.ActivationBrowser", "addDSData: ", e.getMessage());
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivationLog.incrementCounter();
		setContentView(R.layout.activation_web_layout);
		setTitle(R.string.welex_text_get_started);

		parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		webView = (WebView)findViewById(R.id.activation_webview);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		activationText = (RobotoTextView)findViewById(R.id.activation_text);

		ActivationLog.i("OM.ActivationBrowser", "adding javascriptInterface to webView");
		// The name HTMLOUT must match window.HTMLOUT in the script built in onPageFinished, or the
		// hand-off never reaches processHTML.
		webView.addJavascriptInterface(new ActivationJavaScriptInterface(), "HTMLOUT");
		webView.setInitialScale(0);

		//Setting the zoom feature on webview
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(true);

		//Setting wide view port for webview
		settings.setUseWideViewPort(true);

		//Scroll bars overlay the content outside the padding
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// No cache, so each posted form produces a fresh server reply.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // setMixedContentMode exists only from API 21, hence the version guard.
        if (DeviceInfo.getAndroidSdkVersion() >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        // Without this client, onPageFinished never fires and processHTML is never triggered.
        webView.setWebViewClient(new ActivationWebView());

		if (DeviceInfo.getAndroidSdkVersion() == 16) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		// Created before any task starts, because processHTML and the callbacks rely on it being
		// non-null.
		installStatus = new ActivationDialogHelper(getSupportFragmentManager(), this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String url = extras.getString(ACTIVATION_URL);
			boolean mFlow = extras.getBoolean("browser_activation_referrer");

			if (!StringUtil2.isNullOrEmpty(url)) {
				progressBar.setVisibility(View.VISIBLE);
				activationTask = new ActivationUrlTask(url, mFlow, this);
				activationTask.execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (activationTask != null && activationTask.getStatus() == AsyncTask.Status.RUNNING) {
			activationTask.cancel(true);
		} 

		activationTask = null;
		super.onDestroy();
		try {
			if (webView != null) {
				if (parentLayout != null) {
					parentLayout.removeView(webView);
				}
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception e) {
			ActivationLog.e("OM.ActivationBrowser", "Exception: " + e.getMessage());
		}
		ActivationLog.resetTransactionId();
	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent status) {
		ProvisionState state = status.getOperationState();
		ProvisionResult result = status.getResult();
		ActivationLog.i("OM.ActivationBrowser", "state:", state, "result:", result);

		if (state == ProvisionState.PROVISION_COMPLETED) {
			switch (result) {

			case SUCCESS : {
				ActivationLog.i("OM.ActivationBrowser", "closing the browser");
				finish();
				launchNetworksActivity();
				break;
			}
			default : {
				installStatus.showInstallError();
				break;
			}
			}
		}

		super.onProvisionCallback(status);
	}

	@Override
	protected void onResume() {
		refreshOnResume = false;
		super.onResume();
		Uri uri = null;
		Intent intent = getIntent();
		boolean isReactivation = false;
		boolean isValidToken = false;

		int appActivationState = ApplicationPrefs.getInstance(getApplicationContext()).getAppActivatedState();
		if (intent != null) {
			ActivationLog.d("OM.ActivationBrowser", "reactivating " + intent.toString());
			uri = intent.getData();
			if (uri != null) {
				ProvisionStatus provisionStatus = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
				// 2 is the activated state
				boolean alreadyActivated = appActivationState == 2;
				boolean isProvisionInProgress = provisionStatus == ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS
						|| provisionStatus == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
				String activationToken = uri.getQueryParameter("token");
				isValidToken = alreadyActivated && !isProvisionInProgress && isValidToken(activationToken);

				// Allow activation if neither activated nor provisioning, or on a new token once activated.
				isReactivation = (!alreadyActivated && !isProvisionInProgress) || isValidToken;
				if (isReactivation) {
					// The terms screen is used only for a first-time activation; the intent is
					// kept, so the link is tried again on the next resume after returning.
					if (needTermsAndConditionsAcceptance() && !isValidToken) {
						launchStartActivity();
					} else {
						if (WifiUtil.getsInstance(getApplicationContext()).isConnected() || MdsUtil.isMdsConnected(getApplicationContext())) {
							handleIntentData(uri);
							setIntent(null);
						} else {
							webView.setVisibility(View.GONE);
							progressBar.setVisibility(View.INVISIBLE);
							activationText.setVisibility(View.VISIBLE);
							activationText.setText(R.string.conn_error_msg);
							setIntent(null); // Consume intent reference for no network to avoid further reactivation attempts
						}
					}
				}
			}
		}

		// When the app is activated and no link was accepted, the browser closes straight to the
		// networks screen.
		if (appActivationState == 2 && !isReactivation) {
			awaitingProvision = false;
			ActivationLog.i("OM.ActivationBrowser", "closing the browser");
			finish();
			launchNetworksActivity();
		} else if (awaitingProvision) {
			ProvisionStatus status = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
			ActivationLog.i("OM.ActivationBrowser", "status:" + status);
			if (status == ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS || status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS) {
				installStatus.showLoadingProgress();
			} else if (status == ProvisionStatus.STATUS_PROVISION_SUCCESSFUL){
				awaitingProvision = false;
				finish();
			} else {
				awaitingProvision = false;
				installStatus.showInstallError();
			}
		} 
		if (handlingIntent) {
			super.setTitle(R.string.welex_text_get_started, false);
			super.setHomeButtonEnabled(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's navigation history in the bundle alongside the activity state.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	/**
	 * REORDER_TO_FRONT brings an existing StartActivity instance forward instead of stacking a new
	 * one.
	 */
	private void launchStartActivity() {
		Intent startActivityIntent = new Intent(this, StartActivity.class);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityIntent.putExtra("RETURN_TO_PREV_ACTIVITY", true);
		startActivity(startActivityIntent);
	}

	/**
	 * Terms acceptance counts as needed exactly when App.isFirstLaunch() returns true.
	 */
	private boolean needTermsAndConditionsAcceptance() {
		return App.isFirstLaunch();
	}

	/**
	 * Accepts only URIs whose scheme equals R.string.scheme_data, ignoring case; a null scheme
	 * becomes empty and is rejected. A code wins over a token when both are present, and only a
	 * token becomes the referrer token. Example: code=123 with token=abc posts "code=123" to the
	 * code-validation URL.
	 */
	private void handleIntentData(Uri uri) {

		String activationCode = null;
		String activationToken = null;
		ActivationType activationType = null;

		String scheme = StringUtil2.null2Empty(uri.getScheme()) ;

		referrerToken = "";

		if (scheme.equalsIgnoreCase(getString(R.string.scheme_data))) {
			activationCode = uri.getQueryParameter("code");
			activationToken = uri.getQueryParameter("token");

			if (!StringUtil2.isNullOrEmpty(activationCode)) {
				activationType = ActivationType.CODE;
				handlingIntent = true;
				setProgressBarVisible();
				activationTask = new ActivationUrlTask(getUrl(activationType), activationType, activationCode, this);
				activationTask.execute();
			} else if (!StringUtil2.isNullOrEmpty(activationToken)) {
				activationType = ActivationType.TOKEN;
				handlingIntent = true;
				referrerToken = activationToken;
				setProgressBarVisible();
				activationTask = new ActivationUrlTask(getUrl(activationType), activationType, activationToken, this);
				activationTask.execute();
			} else {
				// A matching scheme with neither parameter goes straight to the networks screen
				// instead of loading anything.
				super.launchNetworksActivity();
				finish();
				ActivationLog.e("OM.ActivationBrowser", "Empty or null activation code/token");
			}
		} else {
			ActivationLog.e("OM.ActivationBrowser", "Invalid URI scheme: ", scheme);
		}
	}

	/**
	 * A token is new when it is non-empty and differs from the last successful one. Example: with
	 * last "t1", "t2" is valid, while "t1", null or "" are not.
	 */
	private boolean isValidToken(String token) {

		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(getApplicationContext());
		String lastSuccessToken = appPrefs.getLastSuccessfulActivationToken();
		boolean isValidToken =(!(StringUtil2.isNullOrEmpty(token)) && (!token.equals(lastSuccessToken))) ;

		ActivationLog.i("OM.ActivationBrowser", "Activation token is : " + (isValidToken ? "Valid" : "Old/Empty"));

		return isValidToken;
	}

	/**
	 * Both URLs come from ConfigManager; with only two enum values, the default branch is never
	 * reached.
	 */
	private String getUrl(ActivationType aType) {
		String url = null;
		ConfigManager cfgManager = ConfigManager.getInstance(getApplicationContext());

		switch (aType) {

		case CODE: {
			url = cfgManager.getDynamicCodeValidationURL();
			break;
		}
		case TOKEN: {
			url = cfgManager.getTokenValidationURL();
			break;
		}
		default:
			break;
		}

		return url;
	}

	@Override
	public void onClickOk() {
		finish();
	}

	/**
	 * Changes visibility only when the bar exists and is not already visible.
	 */
	private void setProgressBarVisible() {
		if (progressBar != null) {
			if (progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
