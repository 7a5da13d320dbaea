package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.auth.fhis.db.FhisAction;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Runs the browser part of an FHIS login for the lookup state: loads the portal page the lookup ended on
 * (extra "lastUrl"), then either submits its first form (extra "submitFirstForm") or runs the script of the
 * footprint action that matched (extras "regex", "regexActionId", "jsFhisData"). Each page loaded is reported as
 * an OMFhisWebViewReqRespEvent; when the pages settle, an OMFhisWebViewStatusEvent with the extra "errorCode"
 * hands over to the connectivity test, and the activity closes.
 */
public class FHISWebViewActivity extends Activity
{
    private static final String TAG = "OM.FHISWebViewActivity";
    /** quiet time after the last page load before the result is reported */
    private static final long SETTLE_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private boolean submitFirstForm;
    private int errorCode;
    private String script;
    private boolean actionDone;
    private boolean statusSent;

    private final Runnable reportStatus = new Runnable()
    {
        @Override
        public void run()
        {
            sendStatus();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            ConnectionLog.e(TAG, "no FHIS page to load");
            errorCode = 22005;
            sendStatus();
            return;
        }
        String lastUrl = extras.getString("lastUrl");
        submitFirstForm = extras.getBoolean("submitFirstForm", true);
        errorCode = extras.getInt("errorCode", -1);
        if (!submitFirstForm)
        {
            FhisData data = (FhisData) extras.getSerializable("jsFhisData");
            FhisAction action = (data != null) ? data.getFhisAction(extras.getString("regexActionId")) : null;
            script = (action != null) ? action.getAction() : null;
        }
        else
        {
            script = "(function(){var f=document.forms[0];if(f){f.submit();}})();";
        }
        ConnectionLog.i(TAG, new Object[] {"FHIS web view for ssid ", extras.getString("ssid"), ": ", lastUrl});

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                EventCenter.getInstance().broadcast(new OMFhisWebViewReqRespEvent(url));
                if (!actionDone && script != null)
                {
                    actionDone = true;
                    view.evaluateJavascript(script, null);
                }
                handler.removeCallbacks(reportStatus);
                handler.postDelayed(reportStatus, SETTLE_MS);
            }
        });
        setContentView(webView);
        webView.loadUrl(lastUrl);
    }

    private void sendStatus()
    {
        if (statusSent)
            return;
        statusSent = true;
        ConnectionLog.i(TAG, new Object[] {"FHIS web view done, code ", errorCode});
        EventCenter.getInstance().broadcast(new OMFhisWebViewStatusEvent(errorCode));
        finish();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(reportStatus);
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
