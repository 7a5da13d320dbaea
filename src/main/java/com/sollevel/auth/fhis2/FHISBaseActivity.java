/*
 * Drives an automated web login inside a WebView that is moved to the background on creation, fed
 * by intent extras and reused through onNewIntent. A "login" action injects jQuery and a script
 * that posts the page html to the JavaScript bridge, whose parser thread either reports a
 * connected page, re-fetches a page asking to enable javascript, or hands the html to the
 * subclass. Subclasses answer by running config actions or probe element scripts, and the
 * page-load timer calls onPageFinishLoading once both the WebView client and the chrome client
 * report completion, or once 30 seconds pass. State is shared between the UI, bridge, parser and
 * timer threads through volatile flags and a timer guarded by a static lock. Every callback checks
 * activityDead first, so nothing runs after an abort broadcast or onDestroy.
 */
package com.sollevel.auth.fhis2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.AppResources;
import com.sollevel.auth.fhis2.html.ActionGroup;
import com.sollevel.auth.fhis2.html.ClickerScriptBuilder;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementScanner;
import com.sollevel.auth.fhis2.html.RandomValues;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.SslPolicy;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Base activity for FHIS2 style authentication. When created, this activity
 * <ul>
 * <li>enables javascript on WebView</li>
 * <li>clears all web data</li>
 * </ul>
 * <p/>
 * <h2>HTML Parsing</h2>
 * The activity injects javascript to retrieve the complete page source (html)
 * from the DOM and sends it back as result to {@link ScriptBridge#parseHtml(String)} method.
 * It also injects the scripts for actions which are part of the json config, and
 * registers the broadcast used to abort the login.
 * <p/>
 * Every time the timer task started using {@link #startTimer()} runs, it is checked if the
 * page has finished loading by keeping track of the progress of the chrome client and
 * page started / finished events of the webview client.
 */

public abstract class FHISBaseActivity extends Activity
        implements AmIOnTester.AmIOnCallback {
    /**
     * These fields are overwritten from the intent extras in onCreate and again in onNewIntent,
     * and become null when an extra is absent.
     */
    protected String ssid;
    protected FHISConfig fhisConfig;
    protected String initialUrl;
    protected String username;
    protected String password;
    /**
     * Only the value "login" makes onNewIntent start fetching the page html.
     */
    protected String action;
    // Regex patterns passed in with the intent
    protected ArrayList<String> regexes = new ArrayList<>();
    // This object holds the html retrieved from DOM
    // It also holds the extracted forms from the html
    protected PageState currentPage;
    // Store page states for further processing
    protected HashMap<Integer, PageState> pages = new LinkedHashMap<>();
    // We maintain mapping between the probe elements and the page
    // they correspond to here
    protected Map<Integer, List<HtmlElement>> probeElements = new LinkedHashMap<>();

    /**
     * Replaced by each startTimer and cancelled by stopTimer, always while holding timerLock.
     */
    private Timer timer;
    private PageLoadTimerTask pageLoadTimerTask;
    /**
     * Static, so one lock is shared by every instance of every subclass for creating and
     * cancelling timers.
     */
    private final static Object timerLock = new Object();

    // WebView from the layout used to load pages
    private WebView webView;

    protected abstract String getTag();
    /**
     * Runs on a parser background thread for any page that lacks the connected marker and is not
     * being re-fetched.
     */
    protected abstract void processPage(final String pageHtml);
    /**
     * Runs on the JavaScript bridge thread when a completion action calls
     * window.pageScript.actionsCompleted().
     */
    protected abstract void onJSScriptsFinished();
    /**
     * Runs on the Timer thread, either after a complete load or after the 30 second timeout.
     */
    protected abstract void onPageFinishLoading();
    /**
     * Runs on the parser thread when the page html contains the connected response marker string
     * from resources.
     */
    protected abstract void performConnectedActions();
    /**
     * onReceivedSslError calls this with 27012, 27013 or 27014 when the policy does not allow
     * proceeding past the certificate error.
     */
    protected abstract void performFailedActions(int errorCode);

    /**
     * Registered in onCreate and unregistered in onDestroy. An abort marks the activity dead
     * before finishing, so pending timer, bridge and client callbacks return early.
     */
    private BroadcastReceiver abortReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Check broadcast to abort login
            if (intentAction != null &&
                    intentAction.equals("abort_fhis2")) {
                OmLogger.info(getTag(), new Object[]{"Abort received!"});
                activityDead = true;
                finishActivity();
            }
        }
    };

    /**
     * Snapshot of one retrieved page, stored in pages under its pageId. Its elements and forms
     * lists start empty and are not filled in this class.
     */
    public static final class PageState {
        String html;
        int pageId;
        List<HtmlElement> elements = new LinkedList<>();
        List<ActionGroup> forms = new LinkedList<>();

        PageState(int pageId, String html) {
            this.html = html;
            this.pageId = pageId;
        }
    }

    /**
     * Outcome of areSimilar. The element list is non-null only when the interactable comparison
     * ran, and it holds the first page's elements.
     */
    static final class SimilarityResult {
        final boolean similar;
        final List<HtmlElement> elements;

        SimilarityResult(boolean similar, List<HtmlElement> probeElements) {
            this.similar = similar;
            this.elements = probeElements;
        }
    }

    /**
     * Resets both load flags and the elapsed time even when no timer exists, so the next
     * startTimer begins from zero. The timer task also calls this from inside its own run, where
     * Timer.cancel stops all later runs.
     */
    private void stopTimer() {
        try {
            pageFinished = false;
            progressComplete = false;
            elapsedMillis = 0;

            synchronized (timerLock) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
            }
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    /**
     * A null intent leaves every field unchanged.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            ssid = intent.getStringExtra("ssid");
            fhisConfig = intent.getParcelableExtra("config");
            initialUrl = intent.getStringExtra("initialUrl");
            username = intent.getStringExtra("un");
            password = intent.getStringExtra("pwd");
            action = intent.getStringExtra("action");
            regexes = intent.getStringArrayListExtra("regexes");
        }
    }

    private void clearWebData(WebView view) {
        view.clearCache(true);
        view.clearHistory();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Remote WebView debugging is switched on only for debuggable builds.
     */
    private void enableDebugging() {
        if (AppUtil.isDebuggable(getApplicationContext())) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Blocks the calling thread for two seconds. The callers in this class run it on background
     * threads, so the UI thread is not held.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Both paths touch the WebView and need the UI thread, which evalJS ensures. The
     * evaluateJavascript result is discarded.
     */
    private void evaluateScript(final String script) {
        if (Build.VERSION.SDK_INT >= 19)
            webView.evaluateJavascript(script, null);
        else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Represents the javascript callback interface which will
     * be called from the injected javascript.
     */
    private class ScriptBridge {

        /**
         * The $ACTIONS_COMPLETED$ token replaced in executeActions makes completion actions call
         * this.
         */
        @JavascriptInterface
        public void actionsCompleted() {
            onJSScriptsFinished();
        }

        /**
         * Receives the html posted by the script that retrieveHTML injects.
         */
        @JavascriptInterface
        public void parseHtml(final String pageHtml) {
            // This is not on the main thread. As parsing of the page can be
            // expensive we would like to do this asynchronously
            final Thread parserThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityDead()) {
                        OmLogger.error(getTag(), "Activity dead!");
                        return;
                    }
                    OmLogger.info(getTag(), new Object[]{"parseHtml: " + pageHtml});
                    // The connected marker wins first. A page saying "enable javascript" is
                    // re-fetched while sslRetryCount is 0 or 1, so at most two retries. On the
                    // third such page the count is 2 and the html goes to processPage, which also
                    // resets the count.
                    if (pageHtml != null &&
                            pageHtml.contains(getApplicationContext()
                                    .getString(AppResources.str.response_sub_string))) {
                        // Page contains the connected response marker
                        performConnectedActions();
                    } else if (StringUtil2.containsIgnoreCase(pageHtml, "enable javascript") &&
                            sslRetryCount < 2) {
                        sslRetryCount++;
                        retrieveHTML();
                    } else {
                        // Set this to zero as we have managed to query the
                        // page completely
                        sslRetryCount = 0;
                        processPage(pageHtml);
                    }
                }
            });
            parserThread.start();
        }
    }

    /**
     * Sets progressComplete once progress reaches 100. stopTimer clears the flag again for the
     * next page.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (isActivityDead())
                return;
            if (newProgress == 100) {
                progressComplete = true;
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            if (isActivityDead())
                return;
            OmLogger.info(getTag(), new Object[]{"Page finished: " + url});
            super.onPageFinished(view, url);
            // This is only one of the two signals the timer waits for, and progressComplete must
            // also be set.
            pageFinished = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isActivityDead())
                return;
            OmLogger.info(getTag(), new Object[]{"Page started : " + url});
            // Each page start restarts the timer, which clears both flags, so the new page must
            // report finish and full progress again.
            startTimer();
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            if (isActivityDead())
                return;
            // SSL_EXPIRED and SSL_UNTRUSTED get their own types and codes. Every other primary
            // error falls to INVALID with 27014.
            int errorCode = error.getPrimaryError();
            OmLogger.error(getTag(), String.format("SSL Error : %s", error.toString()));
            SslPolicy.SslErrorType errorType;
            int fhisErrorCode;
            switch (errorCode) {
                case SslError.SSL_EXPIRED:
                    OmLogger.error(getTag(), "Expired SSL certificate found");
                    errorType = SslPolicy.SslErrorType.EXPIRED;
                    fhisErrorCode = 27013;
                    break;
                case SslError.SSL_UNTRUSTED:
                    OmLogger.error(getTag(), "Untrusted SSL found");
                    errorType = SslPolicy.SslErrorType.UNTRUSTED;
                    fhisErrorCode = 27012;
                    break;
                default:
                    OmLogger.error(getTag(), "Invalid SSL configuration found");
                    errorType = SslPolicy.SslErrorType.INVALID;
                    fhisErrorCode = 27014;
            }
            // Check if policy allows to process this error
            boolean result = CMPolicyManager.getInstance()
                    .shouldProcessError(ssid, errorType);
            // proceed lets the load continue despite the error. cancel stops it, and the subclass
            // then gets the chosen code.
            if (result) {
                handler.proceed();
            } else {
                // Cancel the request
                handler.cancel();
                OmLogger.error(getTag(), "cancelling the request");
                performFailedActions(fhisErrorCode);
            }
        }
    }

    /**
     * Can be called from any thread. Off the main looper the script is posted to the UI thread and
     * runs later; on it, the script runs at once. Nothing runs once the activity is dead.
     */
    protected final void evalJS(final String script) {
        if (isActivityDead()) {
            OmLogger.error(getTag(), "Activity dead!!");
            return;
        }
        try {
            if (Looper.myLooper() != getApplicationContext().getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluateScript(script);
                    }
                });
            } else {
                evaluateScript(script);
            }
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Ticks every 300 ms and adds 300 to elapsedMillis each time, so a page that never sets both
     * flags times out on the 100th tick (100 × 300 = 30000).
     */
    private class PageLoadTimerTask extends TimerTask {
        @Override
        public void run() {
            if (isActivityDead()) {
                OmLogger.error(getTag(), "Cancelling timer as activity is not alive");
                try {
                    this.cancel();
                } catch (Exception e) {
                    OmLogger.error(getTag(), e.getMessage());
                }
                return;
            }
            elapsedMillis += SLEEP_FOR_MILLIS;
            // Either branch calls stopTimer before the hook, which cancels this timer, so each
            // timer calls onPageFinishLoading at most once.
            if (pageFinished && progressComplete) {
                stopTimer();
                OmLogger.info(getTag(), new Object[]{"Page finished loading completely"});
                onPageFinishLoading();
            } else {
                if (elapsedMillis >= PAGE_LOAD_TIMEOUT_MILLIS) {
                    stopTimer();
                    OmLogger.info(getTag(), new Object[]{"Timer elapsed because page not loaded"});
                    onPageFinishLoading();
                }
            }
        }
    }

    /**
     * Used both as the first delay and as the period of the page-load poll.
     */
    private static final long SLEEP_FOR_MILLIS = 300;
    /**
     * After this wait onPageFinishLoading fires even though the page never reported completion.
     */
    private static final long PAGE_LOAD_TIMEOUT_MILLIS = 30000;

    /**
     * These flags are volatile because the UI, bridge, parser and timer threads each write or read
     * them.
     */
    private volatile boolean activityDead = false;
    private volatile boolean pageFinished = false;
    private volatile boolean progressComplete = false;
    /**
     * Counts consecutive "enable javascript" responses, and processPage resets it to zero.
     */
    private int sslRetryCount = 0;
    /**
     * Advanced by the timer task and reset by stopTimer.
     */
    private long elapsedMillis = 0;

    protected boolean isActivityDead() {
        return activityDead;
    }

    /**
     * Reached when the running activity is started again, for example by moveTaskToFront's
     * REORDER_TO_FRONT. The new extras replace the old ones, and the fetch runs on a new thread
     * because retrieveHTML sleeps.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        readIntentExtras(intent);
        if (action != null && action.equals("login")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    retrieveHTML();
                }
            }).start();
        } else {
            OmLogger.info(getTag(), new Object[]{"Action : ", action});
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.fhis_webview);
        // Registered before the WebView is set up, so an abort can be handled from the start.
        registerReceiver(abortReceiver,
                new IntentFilter("abort_fhis2"));
        webView = (WebView) findViewById(AppResources.id.webkit);
        // A scale of 0 leaves the initial zoom to the WebView default.
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        // Exposes ScriptBridge as window.pageScript, the name every injected script uses to call
        // back.
        webView.addJavascriptInterface(new ScriptBridge(), "pageScript");
        enableDebugging();
        // Runs after the clients are attached and before any page loads, so the first request
        // carries no stored cookies or cache.
        clearWebData(webView);
        RandomValues.init(getApplicationContext());
        readIntentExtras(getIntent());
        // The login proceeds with the task in the background until moveTaskToFront brings it
        // forward.
        moveTaskToBack(true);
    }

    /**
     * Targets this same class with REORDER_TO_FRONT, so the existing instance comes forward and
     * gets the intent in onNewIntent instead of a new activity being created.
     */
    protected void moveTaskToFront() {
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Injects jQuery and then a script that sends the page's html from the
     * DOM back to the page script bridge for parsing.
     */

    protected final void retrieveHTML() {
        // Blocks for two seconds before injecting, so callers must be off the UI thread.
        pauseBriefly();
        evalJS(readJqueryScript());
        // evalJS posts both scripts in this order, so jQuery is loaded first. The bridge receives
        // innerHTML of the html element wrapped in new html tags, which drops the element's own
        // attributes and the doctype.
        evalJS("window.pageScript.parseHtml('<html>'+document." +
                "getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * Reads the bundled jQuery asset line by line into one string. On any failure it logs the
     * error and returns an empty string, which evalJS still runs.
     */
    private String readJqueryScript() {
        String result = "";
        try {
            InputStream stream = getResources().getAssets()
                    .open("scripts/jquery-2.1.3.min.js");
            BufferedReader bufferedReader = new BufferedReader(new
                    InputStreamReader(stream));
            String jsLine;
            StringBuilder scriptBuilder = new StringBuilder();
            while ((jsLine = bufferedReader.readLine()) != null) {
                scriptBuilder.append(jsLine).append("\n");
            }
            bufferedReader.close();
            stream.close();
            result = scriptBuilder.toString();
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
        return result;
    }

    /**
     * Cancels any earlier timer first and always builds a new Timer, because a cancelled Timer
     * cannot schedule again.
     */
    protected void startTimer() {
        try {
            OmLogger.info(getTag(), new Object[]{"Starting page load timer"});
            stopTimer();
            synchronized (timerLock) {
                timer = new Timer();
                pageLoadTimerTask = new PageLoadTimerTask();
                timer.schedule(pageLoadTimerTask, SLEEP_FOR_MILLIS, SLEEP_FOR_MILLIS);
            }
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Posts the load to the UI thread, where onPageStarted then restarts the page-load timer.
     */
    protected final void loadPage(final String url) {
        if (isActivityDead()) {
            OmLogger.error(getTag(), "Activity dead!");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Stops the timer before finishing. activityDead itself is only set later, in onDestroy.
     */
    protected final void finishActivity() {
        stopTimer();
        finish();
    }

    /**
     * Does nothing once the activity is dead. The outcome goes to the given callback, which need
     * not be this activity.
     */
    protected final void testAmIOn(
            AmIOnTester.AmIOnCallback callback) {
        if (!isActivityDead()) {
            AmIOnTester tester = new AmIOnTester();
            tester.registerCallback(callback);
            tester.testConnection(getApplicationContext(), 1);
        }
    }

    /**
     * Failures are only logged, so notifyActionsComplete still finishes the activity.
     */
    protected void broadcastStatusEvent(boolean connected, int errorCode,
                                        FHISPageResult result) {
        try {
            FHIS2Authenticator.FHIS2WebViewStatusEvent statusEvent =
                    new FHIS2Authenticator.FHIS2WebViewStatusEvent(errorCode, result, connected);
            EventCenter.getInstance().broadcast(statusEvent);
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Records the elements under the current page id first, so getExecutedActions can report them
     * later, and currentPage must be set before the call. The timer starts before any script runs,
     * so the navigation a click causes is watched.
     */
    protected final void executeProbeActions(List<HtmlElement> forms) {
        this.probeElements.put(currentPage.pageId, forms);
        startTimer();
        for (HtmlElement inputElement : forms) {
            String formattedJs = inputElement.clickerJs;
            OmLogger.info(getTag(), new Object[]
                    {String.format("Element : %s, JS = %s", inputElement.htmlElementType, formattedJs),
                            true});
            if (!StringUtil2.isNullOrEmpty(formattedJs)) {
                // An element with a placeholder type has its script rebuilt by
                // ClickerScriptBuilder instead of using clickerJs as is.
                if (!StringUtil2.isNullOrEmpty(inputElement.placeHolderType))
                    formattedJs = ClickerScriptBuilder
                            .getPlaceHolderedAction(inputElement);
                evalJS(formattedJs);
            } else {
                OmLogger.info(getTag(), new Object[]{"Empty JS!"});
            }
        }
    }

    /**
     * Marks the action set as done for its page, then runs every action script in list order.
     */
    protected final void executeActions(FHISConfig.Actions actions) {
        boolean completionFound = false;
        actions.pageComplete = true;
        for (FHISConfig.Action action : actions.actionList) {
            String script = action.action;
            // Replace placeholder if need be
            if (!StringUtil2.isNullOrEmpty(action.placeholder)) {
                script = ClickerScriptBuilder.getPlaceHolderedAction(action);
            }
            // The token is replaced after any placeholder substitution, so a placeholdered
            // completion action still reports back through the bridge.
            if (action.completion) {
                completionFound = true;
                script = script.replace("$ACTIONS_COMPLETED$",
                        "window.pageScript.actionsCompleted();");
            }
            OmLogger.info(getTag(), new Object[]
                    {String.format("Executing action : %s", script)});
            evalJS(script);
        }
        // Without a completion action the page-load timer decides when the next step happens. With
        // one, onJSScriptsFinished does.
        if (!completionFound) {
            startTimer();
        } else {
            OmLogger.info(getTag(), new Object[]
                    {"Not starting page load timer since completion actions are present"});
        }
    }

    /**
     * Final step of a login: broadcast the outcome, then stop the timer and finish.
     */
    protected final void notifyActionsComplete(boolean success, int errorCode,
                                               FHISPageResult pageResult) {
        OmLogger.info(getTag(), new Object[]
                {String.format("All actions complete! Connected = %s with %d errorCode",
                        success, errorCode)});
        broadcastStatusEvent(success, errorCode, pageResult);
        finishActivity();
    }

    /**
     * Recorded probe elements take precedence and are serialized through FHISConfig. Otherwise the
     * json of the config from the intent is returned. The result is an empty string when neither
     * exists or serialization fails.
     */
    protected final String getExecutedActions() {
        String executedActions = "";
        if (probeElements != null && probeElements.size() > 0) {
            try {
                executedActions = FHISConfig.fhisConfigFromActions(probeElements);
            } catch (JSONException e) {
                OmLogger.error(getTag(), e.getMessage());
            }
        } else if (fhisConfig != null) {
            executedActions = fhisConfig.json;
        }
        return executedActions;
    }

    /**
     * Holds the pages lock while copying each page's html in insertion order and collecting the
     * forms found in that html.
     */
    protected final FHISPageResult getFHISResult() {
        synchronized (pages) {
            FHISPageResult pageResult = new FHISPageResult();
            pageResult.executedActions = getExecutedActions();
            for (Map.Entry<Integer, PageState> pageState : pages.entrySet()) {
                String pageHtml = pageState.getValue().html;
                pageResult.htmlByPage.put(pageState.getKey(), pageHtml);
                pageResult.forms.addAll(HtmlElementScanner.getForms(pageHtml));
            }
            return pageResult;
        }
    }

    @Override
    protected void onDestroy() {
        // Marked dead before teardown, so late callbacks return early. Any running timer is
        // stopped here.
        activityDead = true;
        stopTimer();
        OmLogger.info(getTag(), new Object[]{"Activity destroyed!"});
        // Matches the registration made in onCreate.
        unregisterReceiver(abortReceiver);
        super.onDestroy();


    }

    /**
     * Enumerate interactable elements on string html content of two potentially
     * different pages and see if they are having the same id's / names.
     *
     * @param htmlOne      String html of the one being compared
     * @param htmlTwo      String html of the page compared to
     * @param probeElement probe element to compare with
     * @return whether the pages match, with the interactable elements of the first page.
     */

    private SimilarityResult compareInteractables(String htmlOne, String htmlTwo,
                                                  List<HtmlElement> probeElement) {
        List<HtmlElement> one = HtmlElementScanner.getInteractableElements(htmlOne);
        List<HtmlElement> two = probeElement;
        // A null probe list makes the second page's html get scanned instead.
        if (two == null) {
            two = HtmlElementScanner.getInteractableElements(htmlTwo);
        }
        // Pages match only with equal counts and the same identifierValue at each position. For
        // example, [user, pass] against [pass, user] fails on the first pair.
        if (one.size() == two.size()) {
            Iterator<HtmlElement> outer = one.iterator();
            Iterator<HtmlElement> inner = two.iterator();
            while (outer.hasNext() && inner.hasNext()) {
                HtmlElement elementOne = outer.next();
                HtmlElement elementTwo = inner.next();
                if (!elementOne.identifierValue.equals(elementTwo.identifierValue)) {
                    return new SimilarityResult(false, one);
                }
            }
            return new SimilarityResult(true, one);
        } else {
            return new SimilarityResult(false, one);
        }
    }

    /**
     * This method checks the similarity between chunks of html text
     * to figure out whether pages in an HTML response match previously
     * retrieved pages. Pages which are more than 90% similar but not
     * identical are compared by their interactable elements.
     *
     * @param htmlOne      chunk of html string
     * @param htmlTwo      another chunk of html string to match
     * @param probeElement probe elements from previous page
     * @return result telling whether the pages match
     */

    protected SimilarityResult areSimilar(String htmlOne, String htmlTwo,
                                          List<HtmlElement> probeElement) {
        SimilarityResult result;
        // Null or empty html on either side counts as not similar.
        if (StringUtil2.isNullOrEmpty(htmlOne) || StringUtil2.isNullOrEmpty(htmlTwo)) {
            result = new SimilarityResult(false, null);
            return result;
        }
        double similarity = StringUtil2.getSimilarityPercentage(htmlOne, htmlTwo);
        // The similarity is compared as a fraction, and 1 means identical. Only values above 0.90
        // and below 1 fall back to comparing elements. For example, 0.95 compares elements, while
        // exactly 0.90 is not similar.
        if (similarity == 1) {
            result = new SimilarityResult(true, null);
        } else if (similarity < 1 && similarity > 0.90) {
            result = compareInteractables(htmlOne, htmlTwo, probeElement);
        } else {
            result = new SimilarityResult(false, null);
        }
        return result;
    }
}
