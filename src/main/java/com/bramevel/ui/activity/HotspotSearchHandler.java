/*
 * Base class that runs one HTTP GET on behalf of an activity and reports back through Android
 * Handler messages. Subclasses supply the URL, message type, result object, progress text and
 * parsing through the hook methods. search() optionally shows a progress dialog, then either posts
 * the cached result straight to the activity's handler or sends the request with OkHttp. OkHttp
 * callbacks post to onLocalCallback for dialog handling and send results to mOnCallback.
 * createHttpClient must run before a network search. mIsActivityActive, set by activityResumed and
 * activityClosed, decides whether a network error dialog appears now or waits for the next resume.
 */
package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.bramevel.ui.R;
import com.bramevel.util.ConnectionUtil;
import com.bramevel.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

class HotspotSearchHandler {
	 // socket timeout...
    private static final int SOCKET_TIMEOUT = 20000;
    protected static final String TAG = "HotspotSearchHandler";
    protected ProgressDialog mSearchingProgressDialog;
    protected HotspotJsonParser mHotspotJsonParser = null;
    protected Context mContext;
    protected boolean mIsActivityActive = false;
    protected boolean mShowNetworkErrorDialogOnResume = false;
    protected int mNetErrorCode;
    protected String mLat = null;
    protected String mLong = null;
    protected Handler mOnCallback = null;
    protected boolean mShowProgressDialog = true;
    protected boolean mUseCache = false;
    protected OkHttpClient mHttpClient= null;
    
    
    protected int getMessageType()
    {
    	// -1 is the default message type for subclasses that do not override it.
    	return -1;
    }
    
    protected Object getMessageObject()
    {
    	// A null object makes onFailure treat the search as having no result, so it shows a
    	// network error dialog instead of sending HTTP_FAILED to the activity.
    	return null;
    }
    
    protected String getUrlString()
    {
    	return "";
    }
    
    protected String getShowMessageString()
    {
    	return "";
    }
    
    public void activityClosed()
    {
    	// Marks the activity inactive, so failures from now on defer their error dialog until
    	// activityResumed.
    	mIsActivityActive = false;
    	if (mSearchingProgressDialog != null && mSearchingProgressDialog.isShowing())
		{
			Log.d(TAG, "Dismissing the Search Progress Bar");
			mSearchingProgressDialog.dismiss();
		}
    }
    
    public void activityResumed()
    {
        mIsActivityActive = true;
        // A deferred error dialog is shown only once the device is connected; if it is not, the
        // flag stays set for the next resume.
        if (mShowNetworkErrorDialogOnResume && ConnectionUtil.isConnected(mContext)) {
            HotspotUtils.showNetworkErrorDialog(mContext, mOnCallback, mNetErrorCode);
            mShowNetworkErrorDialogOnResume = false;
        }
    }

    public HotspotSearchHandler(Context context, Handler onHttpInterfaceCallback)
    {
    	// The context is later cast to Activity in showSearchingProgressDialog, so it must be an
    	// Activity whenever the progress dialog is enabled.
    	mContext = context;
    	mHotspotJsonParser = new HotspotJsonParser(mContext.getApplicationContext());
    	mOnCallback = onHttpInterfaceCallback;
    }
    
    // Subclasses parse the response body here.
    protected void parseResponse(String response) {
    	
    }
    
    /**
     * Handler on the main thread for the messages posted by the HTTP
     * callbacks: dismisses the progress dialog and shows error dialogs.
     */
    protected Handler onLocalCallback = new Handler() {
        public void handleMessage(Message msg) {
            // Dispatches on enum ordinals, so senders must use HotspotUtils.MessageType ordinals.
            if (msg.what ==  HotspotUtils.MessageType.HTTP_CALLBACK.ordinal()) {
                if (mSearchingProgressDialog != null && mSearchingProgressDialog.isShowing()) {
                    Log.d(TAG, "Dismissing the Search Progress Bar");
                	mSearchingProgressDialog.dismiss();
                }
            } else if (msg.what ==  HotspotUtils.MessageType.NETWORK_ERROR_TYPE.ordinal()) {
                // The error dialog appears only while connected; otherwise the message is dropped
                // and the error code is not stored.
                if (ConnectionUtil.isConnected(mContext)) {
                    mNetErrorCode = msg.arg1;
                    HotspotUtils.showNetworkErrorDialog(mContext, mOnCallback, mNetErrorCode);
                }
            } else if (msg.what ==  HotspotUtils.MessageType.NO_RECORD_ERROR_TYPE.ordinal()) {
                String showMessage = mContext.getResources().getString(R.string.ls_no_record);
                HotspotUtils.displayNoRecordDialog(mContext, mOnCallback, "", showMessage);
            }
        }
    };
    
    /**
     * Create the HttpClient instance
     */
    public void createHttpClient() {
        this.mHttpClient = new OkHttpClient();
    }

    
    /**
	 * Starts a search. Shows the progress dialog if enabled; when the cache
	 * flag is set the cached result is sent to the activity directly,
	 * otherwise the request is sent over the network.
	 */
    public void search() {
		// The dialog is shown on both paths, using the subclass's message text.
		if(mShowProgressDialog) {  
			showSearchingProgressDialog(getShowMessageString());
		}
		if(!mUseCache) {
    		searchWithoutProgressDialog();
    	} else {
            // The cache path sends the result synchronously from the calling thread without any
            // network request.
            Message message = Message.obtain();
            message.what = getMessageType();
            message.obj = getMessageObject();
            //Send the message to Activity
            Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: " + message.what);
            mOnCallback.sendMessage(message);
		}
	}

	
	public void searchWithoutProgressDialog() {
		// Create a new Http Get request
        String locationURL = HotspotSearchApi.encodeUrl((getUrlString()));
        Request request = new Request.Builder()
                .url(locationURL)
            .build();

            mHttpClient.newCall(request).enqueue(new okhttp3.Callback(){
            // One Message per request, filled by whichever callback runs; each path sends it at
            // most once, since a Message cannot be queued twice.
            Message message = Message.obtain();
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "AsyncHttpHandler onError");
                // remove the progress dialog
                onLocalCallback.sendEmptyMessage(HotspotUtils.MessageType.HTTP_CALLBACK.ordinal());
                Log.e(TAG, "socket exception: " + e.getMessage());
                // A non-null result object goes back to the activity as HTTP_FAILED with arg1 -1.
                // Otherwise an error dialog is shown now if the activity is active, or recorded
                // for the next resume.
                if (getMessageObject() != null) {
                    message.what = HotspotUtils.MessageType.HTTP_FAILED.ordinal();
                    message.arg1 = -1;

                    // Send the message to Activity
                    Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: "+ message.what);
                    mOnCallback.sendMessage(message);
                } else {
                    if (mIsActivityActive == true) {
                        message.what = HotspotUtils.MessageType.NETWORK_ERROR_TYPE
                                .ordinal();
                        message.arg1 = -1;
                        onLocalCallback.sendMessage(message);
                        mShowNetworkErrorDialogOnResume = false;
                    } else {
                        mNetErrorCode = -1;
                        mShowNetworkErrorDialogOnResume = true;
                    }
                }
                e.printStackTrace();
                Log.d(TAG, "Request Failed.");
            }
            public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                Log.i(TAG, "AsyncHttpHandler onSuccess");
                // Only 200 reaches the activity with a result. Other codes are logged and handled
                // as a failed request.
                int statusCode = response.code();
                switch (statusCode) {
                    case 200:
                        String content = null;
                        try
                        {
                            // string() reads and closes the body; a read failure is routed to
                            // onFailure so it is handled like a network failure.
                            content = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                            onFailure(call, e);
                            return;
                        }

                        if (content != null)
                        {
                            // remove the progress dialog
                            onLocalCallback.sendEmptyMessage(HotspotUtils.MessageType.HTTP_CALLBACK.ordinal());

                            // parse the response
                            parseResponse(content);

                            // Prepare a message
                            message.what = getMessageType();
                            // Read after parseResponse so the activity receives the object built
                            // during parsing; all of this runs on OkHttp's callback thread.
                            message.obj = getMessageObject();

                            // Send the message to Activity
                            Log.d(TAG, "send httpInterfaceCallback message to activity, messageType is: "+ message.what);
                            mOnCallback.sendMessage(message);
                        }
                        else
                        {
                            Log.e(TAG, "HTTP_OK but response is null!");
                        }
                        break;

                    default:
                        Log.e(TAG, "statusCode = " + statusCode);
                        // For example, a 404 closes the body and reaches onFailure with
                        // "statusCode = 404", following the same dialog and error path.
                        response.close();
                        onFailure(call, new IOException("statusCode = " + statusCode));
                        break;
                }
            }
        });
	}

	/*
     * Turn loading spinner on or off
     */
    public void setSearchingProgressDialog(boolean isShow) {
        // Takes effect on the next search() call.
        mShowProgressDialog = isShow;
    }

	/**
	 * Show the progress dialog once we start searching for POI(s)
	 * 
	 * @param categoryName
	 *            message shown in the dialog
	 */
	protected void showSearchingProgressDialog(String categoryName) {
		Log.d(TAG, "show HotspotSearchingProgressDialog");
        Activity hsfActivity = (Activity) mContext;
		// A finishing activity gets no dialog, and mSearchingProgressDialog keeps whatever it held
		// before.
		if (hsfActivity.isFinishing() == true)
        {
		    return;
        }

	    //show progressbar.
        mSearchingProgressDialog = ProgressDialog.show(mContext, null,
                    categoryName, true, false);

		mSearchingProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// The search key is consumed and ignored, back is consumed, and every other key
				// passes through.
				boolean consumed = true;
				switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						break;
					case KeyEvent.KEYCODE_BACK:
						// After back, mHttpClient is null, so createHttpClient must run again
						// before the next network search; the activity gets BACKKEY_PRESSED even
						// if the client was already null.
						if (mHttpClient != null) {
							// drop the client and close the dialog.
							mHttpClient =  null;
							mSearchingProgressDialog.dismiss();
						}
						mOnCallback.sendEmptyMessage(HotspotUtils.MessageType.BACKKEY_PRESSED
								.ordinal());
						break;
					default:
						consumed = false;
				}
				return consumed;
			}
		});
	}

    protected ProgressDialog getSearchingProgressDialog() {
        return mSearchingProgressDialog;
    }
}
