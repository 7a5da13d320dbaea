/*
 * Drives a speed test screen that measures latency, packet loss, download and upload rates, then
 * rates the connection for video, voice, web and email use. SpeedTestRunner reports each phase
 * through onNotify. Every report is posted to the main looper after 100 ms, where it updates text
 * fields, the rate gauge and the progress bar, and records completed phases in completedEvents.
 * onResume replays those phases, so a screen resumed mid-test can rebuild its results. When the
 * upload phase finishes, onTasksComplete switches to the quality view and, three seconds later,
 * sets the selector dial and the quality label. A start dialog, the test button and the back key
 * start or cancel runs.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoFonts;
import com.fendaTro.OpenMobile.Ui.view.GaugeView;
import com.fendaTro.OpenMobile.Ui.view.ProgressBarEx;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.quality.ConnectionQualityEvaluator;
import com.fendaTro.OpenMobile.quality.DataRate;
import com.fendaTro.OpenMobile.quality.DataRateFormatter;
import com.fendatro.smartconnect.nettest.SpeedTestRunner;
import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConnectionProfilerParser.TrafficType;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for the start dialog and the on-screen views, and as the runner's
 * result listener, so all three kinds of callback arrive on this one object.
 */
public class SpeedTestActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        SpeedTestRunner.TestResultListener {

    /**
     * Unit text placed under every latency value, both for the live round-trip updates and for the
     * final average.
     */
    private final String latencyUnit = "ms";
    /**
     * State names of the phases that have finished in the current run, in arrival order. startTest
     * clears the list, and onResume walks it to redraw results.
     */
    private final ArrayList<String> completedEvents = new ArrayList<String>();
    /**
     * Tag passed to every OmLogger call in this class.
     */
    private static String logTag = "OM.SpeedTestActivity";
    private ProgressBarEx progressBar;
    private FrameLayout latencyProgressFrame;
    private GaugeView gaugeView;
    private FrameLayout connectionQualityFrame;
    private Button speedTestButton;
    private TextView latencyText;
    private TextView packetLossText;
    private TextView statusText;
    private TextView noConnectionText;
    private TextView downloadText;
    private TextView uploadText;
    private TextView qualityValueText;
    private TextView qualityLabelText;
    private ImageView latencyImage;
    private ImageView downloadImage;
    private ImageView uploadImage;
    private ViewSwitcher progressSwitcher;
    private ViewSwitcher gaugeSwitcher;
    /**
     * Decides whether the final stats support each traffic type and gives the overall quality
     * word. It is built in onCreate from the application context.
     */
    private ConnectionQualityEvaluator qualityAnalyzer = null;
    /**
     * True from startTest until the upload finishes or the connection test fails. It decides
     * whether the button cancels or restarts, whether back cancels the runner, and whether live
     * latency updates are still shown.
     */
    private boolean testRunning = false;
    /**
     * Set the first time the download display is set up in a run. After a connection failure it
     * separates a partial result from an unreachable server.
     */
    private boolean downloadStarted = false;
    private boolean uploadStarted = false;
    private SpeedTestRunner speedTester = null;
    /**
     * Most recent stats object from a completed phase. onResume reads its averages when replaying,
     * and startTest sets it back to null.
     */
    private SpeedTestStats testResult = null;
    private LinearLayout noConnectionLayout, speedTestLayout;
    /**
     * Set by showStartDialog when neither a mobile nor a WiFi connection is reported. The dialog
     * then offers only the cancel button.
     */
    private boolean noInternet = false;

    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread, whatever
     * thread the runner calls back on.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        setTitle(getString(R.string.speedtest));
        speedTestLayout = (LinearLayout) findViewById(R.id.speed_test_layout);
        statusText = (TextView) findViewById(R.id.text_status);
        qualityValueText = (TextView) findViewById(R.id.text_quality_value);
        qualityLabelText = (TextView) findViewById(R.id.text_quality);
        gaugeView = (GaugeView) findViewById(R.id.gauge_view_datarate);
        connectionQualityFrame = (FrameLayout) findViewById(R.id.guage_view_connection_quality);
        speedTestButton = (Button) findViewById(R.id.button_speedTest);
        latencyText = (TextView) findViewById(R.id.text_metric_latency);
        packetLossText = (TextView) findViewById(R.id.text_metric_packet_loss);
        downloadText = (TextView) findViewById(R.id.text_metric_download);
        uploadText = (TextView) findViewById(R.id.text_metric_upload);
        downloadImage = (ImageView) findViewById(R.id.image_download);
        latencyImage = (ImageView) findViewById(R.id.image_latency);
        uploadImage = (ImageView) findViewById(R.id.image_upload);
        noConnectionLayout = (LinearLayout) findViewById(R.id.no_connection_layout);
        noConnectionText = (TextView) findViewById(R.id.text_no_connection);
        latencyProgressFrame = (FrameLayout) findViewById(R.id.progress_latency_test);
        progressBar = (ProgressBarEx) findViewById(R.id.progressBarEx);
        // Widens the indicator bounds 5 pixels past the drawable's intrinsic width. The height
        // stays intrinsic.
        Drawable d = getResources().getDrawable(R.drawable.progress_indicator);
        d.setBounds(new Rect(0, 0, d.getIntrinsicWidth() + 5, d.getIntrinsicHeight()));
        progressBar.setProgressIndicator(d);
        gaugeSwitcher = (ViewSwitcher) findViewById(R.id.switcher_guage);
        // The gauge switcher is clickable, but the click handler only acts on the test button, so
        // these clicks fall to the default branch.
        gaugeSwitcher.setOnClickListener(this);
        progressSwitcher = (ViewSwitcher) findViewById(R.id.switcher_progress_bar);

        speedTestButton.setOnClickListener(this);

        // Parks the gauge needle at zero before any result arrives.
        gaugeView.setTargetDataRate(0);
        Typeface typeface = RobotoFonts.obtainTypeface(this, RobotoFonts.ROBOTO_LIGHT);
        latencyText.setTypeface(typeface);
        downloadText.setTypeface(typeface);
        uploadText.setTypeface(typeface);
        packetLossText.setTypeface(typeface);

        qualityAnalyzer = new ConnectionQualityEvaluator(getApplicationContext());
        // Created once and reused for every run. startTest hands it this activity as the listener.
        speedTester = new SpeedTestRunner(getApplicationContext(), true);
        mainHandler = new Handler(getMainLooper());
    }


    @Override
    protected void onResume() {
        super.onResume();

        // An intent carrying the start-test action opens the confirmation dialog. The intent is
        // then set to null, so later resumes skip this branch and take the replay path instead.
        Intent intent = getIntent();

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(com.fendaTro.OpenMobile.quality.ConnectionQualityEvaluator.startTestAction)) {
                    showStartDialog();
                }
            }

            // Clears the intent even when its action did not match, so only the first resume ever
            // checks the action.
            setIntent(null);

        } else {
            // replay the results that arrived while a test was running
            if (testRunning) {
                // Repeats, in order, the UI work of each recorded phase. A finished upload also
                // runs onTasksComplete again, which schedules another quality evaluation three
                // seconds later.
                for (int i = 0; i < completedEvents.size(); i++) {
                    String event = completedEvents.get(i);
                    if (event.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                        showLatencyResult(testResult);
                    } else if (event.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                        // testResult holds the stats of the latest completed phase, so the
                        // download averages are read from whichever later phase object replaced
                        // it.
                        double dataRate = testResult.getAverageDownloadRate();
                        int progress = testResult.getDownloadProgress();
                        updateDownloadRate(downloadText, dataRate, progress, true);
                    } else if (event.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                        if (uploadImage != null)
                            hideView(uploadImage);
                        double dataRate = testResult.getAverageUploadRate();
                        int progress = testResult.getUploadProgress();
                        updateUploadRate(uploadText, dataRate, progress, true);
                        onTasksComplete(testResult);
                        hideView(progressBar);
                    } else if (event.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                        // Same branching as the live failure handler: a failure after the download
                        // began is shown as a finished test with a blank upload, and an earlier
                        // failure shows the unreachable-server page.
                        if (downloadStarted) {
                            beginUploadDisplay();
                            setStatusText(R.string.speedtest_completed_status);
                            speedTestButton.setText(R.string.speedtest_restart);
                            uploadText.setText("\n\n---");
                        } else {
                            showNoConnection(R.string.speedtest_unreachable_server);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Only the test button does anything. Its meaning depends on testRunning: while a run is
        // active it cancels the runner and closes the screen, and otherwise it clears the old
        // results, restarts the latency animation and begins a new run.
        switch (v.getId()) {
            case R.id.button_speedTest:

                OMButtonTappedEvent buttonEvent;
                if (testRunning) {
                    buttonEvent = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SPEED_TEST_CANCEL);

                    OmLogger.info(logTag, new Object[]{"Cancelling the test in progress"});
                    speedTester.cancel();
                    finish();

                } else {
                    buttonEvent = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SPEED_TEST_RESTART);
                    resetTest();
                    resetLatencyAnimation();
                    startTest();
                }

                // Broadcast after either branch, so the event carries the cancel or restart type
                // chosen above, even when finish has already been requested.
                EventCenter.getInstance().broadcast(buttonEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is not cancelable, so one of its buttons must be pressed. Start broadcasts
        // the start event and begins the test, cancel closes the screen, and neutral is never
        // added by showStartDialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                OmLogger.info(logTag, new Object[]{"started quality test "});
				OMButtonTappedEvent eventStart = new OMButtonTappedEvent(OMButtonTappedEvent.ButtonEventType.SPEED_TEST_START);
                EventCenter.getInstance().broadcast(eventStart);
				startTest();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                OmLogger.info(logTag, new Object[]{"canceled the task"});
                finish();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the runner only while a test is running, before the default back handling closes
        // the activity.
        if (testRunning && speedTester != null) {
            speedTester.cancel();
        }
        super.onBackPressed();
    }

    /**
     * Shows the final average round-trip time with the latency unit and the loss percentage with
     * "%", stops the sliding latency animation, and marks both values with the active color.
     */
    private void showLatencyResult(SpeedTestStats evt) {
        hideView(latencyImage);
        float roundTripTime = evt.getAverageRttTime();
        int lossPercent = evt.getPacketLossPercentage();
        hideLatencyProgress();
        setValueWithUnit(latencyText, StringUtil2.getDecimalString(roundTripTime), latencyUnit);
        setMetricColor(latencyText, true);
        setValueWithUnit(packetLossText, Integer.toString(lossPercent), "%");
        setMetricColor(packetLossText, true);
    }

    /**
     * Clears the selected state of all four traffic icons and greys their labels. It then rotates
     * the dial from where the last evaluation left it (dialTargetAngle + 30, matching turn's
     * offset) to 330, because turn adds 30 to the 300 passed here.
     */
    private void resetIndicators() {
        findViewById(R.id.image_video).setSelected(false);
        findViewById(R.id.image_voice).setSelected(false);
        findViewById(R.id.image_web).setSelected(false);
        findViewById(R.id.image_email).setSelected(false);
        TextView videoText = (TextView) findViewById(R.id.text_video);
        TextView voiceText = (TextView) findViewById(R.id.text_voice);
        TextView webText = (TextView) findViewById(R.id.text_web);
        TextView emailText = (TextView) findViewById(R.id.text_email);
        setMetricActive(videoText, false);
        setMetricActive(voiceText, false);
        setMetricActive(webText, false);
        setMetricActive(emailText, false);
        turn(dialTargetAngle + 30, 300);
    }

    /**
     * Angle in degrees that the dial last aimed at, before turn's 30-degree offset. It is 0 when
     * no traffic type qualified.
     */
    int dialTargetAngle = 0;

    /**
     * Rotates the dial hand about its own center at a steady rate for one second. fillAfter keeps
     * the hand at the end angle, since the animation leaves the view's own rotation unchanged. The
     * target is shifted by 30 and wrapped to 0–359, so turn(0, 140) ends at 170 and turn(0, 320)
     * ends at 350.
     */
    public void turn(int from, int to) {
        int angle = 30;
        to = (to + angle) % 360;
        RotateAnimation ra = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(1000);
        ra.setFillEnabled(true);
        ra.setFillAfter(true);
        ImageView imageViewDial = (ImageView) findViewById(R.id.image_dialhand);
        imageViewDial.startAnimation(ra);
    }

    /**
     * Checks the traffic types in a fixed order: video, voice, web browsing, email. Each supported
     * type lights its icon and label. Example: if video fails and voice and email pass, the dial
     * targets 100, the icon highlighting matches, and the method returns false.
     */
    private boolean evaluateQuality(SpeedTestStats evt) {
        boolean verygood = false;
        boolean isAnyaQualitySet = false;

        // Starts from 0 so that a result with no supported type leaves the dial unturned, and
        // resetIndicators later starts from an offset of 30.
        dialTargetAngle = 0;
        TrafficType primary = TrafficType.NONE;

        // the result is only very good when every traffic type is supported;
        // the dial points at the first supported one
        if (qualityAnalyzer.hasQuality(TrafficType.VIDEO, evt)) {
            verygood = true;
            primary = TrafficType.VIDEO;
            findViewById(R.id.image_video).setSelected(true);
            TextView videoText = (TextView) findViewById(R.id.text_video);
            setMetricActive(videoText, true);
            isAnyaQualitySet = true;
            // Dial angles per type: video 140, voice 100, web 20, email 320. Only the first match
            // sets the angle, through isAnyaQualitySet.
            dialTargetAngle = 140;
        }
        if (qualityAnalyzer.hasQuality(TrafficType.VOICE, evt)) {
            if (primary == TrafficType.NONE) {
                primary = TrafficType.VOICE;
            }
            findViewById(R.id.image_voice).setSelected(true);
            TextView voiceText = (TextView) findViewById(R.id.text_voice);
            setMetricActive(voiceText, true);
            if (!isAnyaQualitySet) {
                isAnyaQualitySet = true;
                dialTargetAngle = 100;
            }
        } else {
            verygood = false;
        }
        if (qualityAnalyzer.hasQuality(TrafficType.WEBBROWSING, evt)) {
            if (primary == TrafficType.NONE) {
                primary = TrafficType.WEBBROWSING;
            }
            findViewById(R.id.image_web).setSelected(true);
            TextView webText = (TextView) findViewById(R.id.text_web);
            setMetricActive(webText, true);
            if (!isAnyaQualitySet) {
                isAnyaQualitySet = true;
                dialTargetAngle = 20;
            }
        } else {
            verygood = false;
        }
        if (qualityAnalyzer.hasQuality(TrafficType.EMAIL, evt)) {
            if (primary == TrafficType.NONE) {
                primary = TrafficType.EMAIL;
            }
            findViewById(R.id.image_email).setSelected(true);
            TextView mailText = (TextView) findViewById(R.id.text_email);
            setMetricActive(mailText, true);
            if (!isAnyaQualitySet) {
                isAnyaQualitySet = true;
                dialTargetAngle = 320;
            }
        } else {
            verygood = false;
        }
        // Zero means no type qualified, so the dial keeps its current position.
        if (dialTargetAngle != 0)
            turn(0, dialTargetAngle);
        return verygood;
    }

    /**
     * Marks the run finished and flips the gauge switcher to the quality panel right away. The
     * dial and the quality word follow after a three-second delay.
     */
    private void onTasksComplete(final SpeedTestStats evt) {
        OmLogger.info(logTag, new Object[]{"onTasksComplete"});

        testRunning = false;

        statusText.setText(R.string.speedtest_completed_status);

        gaugeView.setFocus(false);
        showConnectionQuality();

        // The delayed runnable still sets the quality text even if the user has restarted by then,
        // since nothing here cancels it.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final boolean isExcellent = evaluateQuality(evt);

                // A qualityAnalyzer rating of "Excellent" is shown as excellent only when
                // evaluateQuality found all four types supported. Otherwise it drops to good. A
                // rating outside the four known words is shown as returned, with color -1, which
                // Android reads as opaque white.
                String quality = qualityAnalyzer.getQualityString(evt);
                int color = -1;
                if (quality.equalsIgnoreCase("Excellent")) {
                    if (isExcellent) {
                        quality = getString(R.string.excellent);
                        color = getResources().getColor(R.color.quality_color_excellent);
                    } else {
                        quality = getString(R.string.good);
                        color = getResources().getColor(R.color.quality_color_good);
                    }
                } else if (quality.equalsIgnoreCase("Good")) {
                    quality = getString(R.string.good);
                    color = getResources().getColor(R.color.quality_color_good);
                } else if (quality.equalsIgnoreCase("Fair")) {
                    quality = getString(R.string.fair);
                    color = getResources().getColor(R.color.quality_color_fair);
                } else if (quality.equalsIgnoreCase("Poor")) {
                    quality = getString(R.string.poor);
                    color = getResources().getColor(R.color.quality_color_poor);
                }
                // Upper-cases with the English locale so the result does not depend on the
                // device's locale rules.
                qualityValueText.setText(quality.toUpperCase(Locale.ENGLISH));
                qualityLabelText.setText(R.string.speedtest_quality);
                setValueColor(qualityValueText, quality, color);
                speedTestButton.setText(R.string.speedtest_restart);
            }
        }, 3000);
    }

    /**
     * Replaces the whole test layout with the no-connection layout and shows the given message
     * resource in it.
     */
    private void showNoConnection(int id) {
        speedTestLayout.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        noConnectionText.setText(id);
    }

    /**
     * The mobile check comes first, so when both mobile and WiFi report connected the cellular
     * warning is the one shown. With neither connected, only a cancel button is added, and
     * pressing it finishes the activity.
     */
    private void showStartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String cancel;

        noInternet = false;
        if (ConnectionUtil2.isMobileConnected()) {
            builder.setTitle(R.string.speedtest_cellular);
            builder.setMessage(R.string.speedtest_notify_cellular);
        } else if (ConnectionUtil2.isWiFiConnected()) {
            builder.setTitle(R.string.speedtest);
            builder.setMessage(R.string.speedtest_notify);
        } else {
            noInternet = true;
            builder.setTitle(R.string.speedtest);
            builder.setMessage(R.string.no_internet_speedtest);
        }

        AlertDialog dialog;
        dialog = builder.create();
        cancel = getString(R.string.cancel);

        // The dialog is not cancelable in either case, so back or an outside tap cannot dismiss it
        // without a choice.
        if (dialog != null) {
            if (!noInternet) {
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.speedtest_start), this);
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, this);
                dialog.setCancelable(false);
            } else {
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, this);
                dialog.setCancelable(false);
            }

            dialog.show();
        }
    }

    /**
     * Clears the per-run flags, the recorded phases and the last stats before handing this
     * listener to the runner, so results from a new run never mix with the old ones. Text, gauge
     * and animation setup follow the start call.
     */
    private void startTest() {
        downloadStarted = false;
        uploadStarted = false;
        completedEvents.clear();
        testResult = null;
        testRunning = true;
        statusText.setText(R.string.speedtest_latency_test_status);
        speedTester.startTest(this);
        // This cancel label comes from a different resources class than the rest of the screen.
        speedTestButton.setText(com.bramevel.ui.R.string.Cancel);
        showGaugeView();
        gaugeView.setFocus(false);
        resetLatencyAnimation();
    }

    /**
     * Restores the empty state: gauge at zero, traffic indicators off, phase icons visible, metric
     * texts blank and inactive, gauge and progress bar in front.
     */
    private void resetTest() {
        gaugeView.setTargetDataRate(0);
        resetIndicators();
        statusText.setText(R.string.speedtest_init_status);
        latencyImage.setVisibility(View.VISIBLE);
        downloadImage.setVisibility(View.VISIBLE);
        uploadImage.setVisibility(View.VISIBLE);
        resetMetricColors();
        downloadText.setText("");
        uploadText.setText("");
        latencyText.setText("");
        packetLossText.setText("");
        showGaugeView();
        showProgressBar();
        qualityValueText.setText("");
    }

    /**
     * Live statistics (finished false) move the progress bar. A final average (finished true)
     * leaves the bar alone and draws the value in the active color. The first call in a run also
     * sets up the download display.
     */
    private void updateDownloadRate(TextView valueText, double speedInbps, int progress, boolean finished) {
        beginDownloadDisplay();
        if (!finished) {
            updateProgressBar(progress);
        }
        displayRate(valueText, speedInbps, finished);

    }

    /**
     * Same as updateDownloadRate, but it sets up the upload display on its first call.
     */
    private void updateUploadRate(TextView valueText, double speedInbps, int progress, boolean finished) {
        beginUploadDisplay();
        if (!finished) {
            updateProgressBar(progress);
        }
        displayRate(valueText, speedInbps, finished);
    }

    /**
     * Converts a bits-per-second rate into display values. The gauge gets the kilobit figure, and
     * the text gets the formatted rate over its unit on a second line, with the rate enlarged 1.6
     * times. For a rate string "12.5", the span covers characters 0 to 4.
     */
    private void displayRate(TextView metricText, double speedInbps, boolean active) {
        DataRate.DataRateValues drv = DataRate.convert(speedInbps);
        gaugeView.setTargetDataRate(drv.kbps);
        DataRateFormatter sdr = new DataRateFormatter(drv);
        String rate = StringUtil2.getDecimalString(sdr.getDataRate());
        String unit = sdr.getUnit();
        setValueWithUnit(metricText, rate, unit);

        // The text is rebuilt here, replacing the 1.8-sized span set just above with a plain
        // value-and-unit string before the 1.6 span is applied.
        metricText.setText(rate + "\n" + unit);

        //Implementing spannable string to display different sized text
        android.text.Spannable span = new android.text.SpannableString(metricText.getText());
        span.setSpan(new android.text.style.RelativeSizeSpan((float) 1.6), 0, rate.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        metricText.setText(span);

        setMetricColor(metricText, active);
    }

    /**
     * The active color marks final values and the plain metric color marks values not yet final.
     * Either way the view is enabled.
     */
    private void setMetricColor(TextView valueText, boolean active) {

        if (active)
            valueText.setTextColor(getResources().getColor(R.color.spt_text_metrics_active));
        else
            valueText.setTextColor(getResources().getColor(R.color.spt_color_text_metrics));

        valueText.setEnabled(true);
    }

    /**
     * Places the value above its unit and enlarges only the value 1.8 times. For "45.2" and "ms"
     * the text is "45.2\nms", and characters 0 to 4 are scaled.
     */
    private void setValueWithUnit(TextView valueText, String value, String unit) {
        valueText.setText(value + "\n" + unit);
        //Implementing spannable string to display different sized text
        android.text.Spannable span = new android.text.SpannableString(valueText.getText());
        span.setSpan(new android.text.style.RelativeSizeSpan((float) 1.8), 0, value.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        valueText.setText(span);
    }

    /**
     * Applies only the color. The quality string is accepted but not used.
     */
    private void setValueColor(TextView valueText, String quality, int color) {

        valueText.setTextColor(color);

    }

    private void setStatusText(int status) {
        if (statusText != null)
            statusText.setText(status);
    }

    private void beginDownloadDisplay() {
        // Runs its setup once per test. startTest clears downloadStarted and uploadStarted before
        // each run.
        if (!downloadStarted) {
            showProgressBar();
            gaugeView.setFocus(true);
            if (downloadImage != null && downloadImage.isShown())
                hideView(downloadImage);

            setStatusText(R.string.speedtest_download_test_status);
            downloadStarted = true;
        }
    }

    /**
     * Upload counterpart of beginDownloadDisplay, guarded by uploadStarted so the setup runs once
     * per run.
     */
    private void beginUploadDisplay() {
        if (!uploadStarted) {
            showProgressBar();
            gaugeView.setFocus(true);
            // isShown is false once the icon is invisible, so hideView is skipped when an earlier
            // step already hid it.
            if (uploadImage != null && uploadImage.isShown())
                hideView(uploadImage);

            setStatusText(R.string.speedtest_upload_test_status);
            uploadStarted = true;
        }
    }

    /**
     * A ViewSwitcher holds two children and showNext swaps them. Switching only when the wanted
     * view is the next one makes these helpers safe to call repeatedly: a view already in front
     * stays in front.
     */
    private void showGaugeView() {
        if (gaugeSwitcher != null && gaugeSwitcher.getNextView() == gaugeView) {
            gaugeSwitcher.showNext();
        }
    }

    private void showConnectionQuality() {
        if (gaugeSwitcher != null && gaugeSwitcher.getNextView() == connectionQualityFrame) {
            gaugeSwitcher.showNext();
        }
    }

    private void showLatencyProgress() {
        if (progressSwitcher != null && progressSwitcher.getNextView() == latencyProgressFrame) {
            progressSwitcher.showNext();
        }
    }

    private void showProgressBar() {
        if (progressSwitcher != null && progressSwitcher.getNextView() == progressBar) {
            progressSwitcher.showNext();
        }
    }

    /**
     * The slide animations repeat forever, so they are cleared before the latency frame is hidden.
     * If the progress bar is already in front, only the frame's visibility is changed.
     */
    private void hideLatencyProgress() {
        if (progressSwitcher.getCurrentView() == latencyProgressFrame) {
            ImageView leftSlide = (ImageView) progressSwitcher.findViewById(R.id.image_left_slide_progress);
            ImageView rightSlide = (ImageView) progressSwitcher.findViewById(R.id.image_right_slide_progress);
            leftSlide.clearAnimation();
            rightSlide.clearAnimation();
        }
        latencyProgressFrame.setVisibility(View.GONE);
    }

    /**
     * Brings the latency frame to the front and starts the two slide images moving in opposite
     * directions.
     */
    private void resetLatencyAnimation() {
        showLatencyProgress();
        if (progressSwitcher.getCurrentView() == latencyProgressFrame) {
            ImageView leftSlide = (ImageView) progressSwitcher.findViewById(R.id.image_left_slide_progress);
            ImageView rightSlide = (ImageView) progressSwitcher.findViewById(R.id.image_right_slide_progress);
            slideRight(leftSlide);
            slideLeft(rightSlide);
        }
    }

    private void setMetricActive(TextView valueText, boolean active) {

        // A null label is ignored. Otherwise the label takes the active or disabled quality color.
        int inactiveColor = getResources().getColor(R.color.quality_color_text_disabled);
        if (valueText != null)
            valueText.setTextColor(active ? getResources().getColor(R.color.quality_color_text_active)
                    : inactiveColor);
    }

    /**
     * INVISIBLE instead of GONE keeps the view's space, so the layout does not shift when a phase
     * icon disappears.
     */
    private void hideView(View v) {
        if (v != null)
            v.setVisibility(View.INVISIBLE);
    }

    private void updateProgressBar(int progress) {
        if (progressBar != null)
            progressBar.setProgress(progress);
    }

    /**
     * Only the latency, download and upload texts are reset here. The packet loss text keeps
     * whatever color it was last given.
     */
    private void resetMetricColors() {
        setMetricColor(latencyText, false);
        setMetricColor(downloadText, false);
        setMetricColor(uploadText, false);
    }

    private void slideRight(ImageView image) {
        // Moves the image 540 pixels to the right over three seconds, and restarts from its origin
        // without end until hideLatencyProgress clears it.
        TranslateAnimation animSlide = new TranslateAnimation(0, 540, 0, 0);

        animSlide.setDuration(3000);
        animSlide.setRepeatCount(Animation.INFINITE);
        animSlide.setFillAfter(true);
        image.startAnimation(animSlide);
    }

    private void slideLeft(ImageView image) {
        // Mirror of slideRight, moving 540 pixels to the left.
        TranslateAnimation animSlide = new TranslateAnimation(0, -540, 0, 0);

        animSlide.setDuration(3000);
        animSlide.setRepeatCount(Animation.INFINITE);
        animSlide.setFillAfter(true);
        image.startAnimation(animSlide);
    }

    @Override
    public void onNotify(final SpeedTestStats stats) {
        // Dispatches on the stats state name. Every branch defers its work to the main thread by
        // 100 ms, and an unknown state is ignored.
        final String eventName = stats.getState();

        if (eventName.equals("com.fendaTro.OpenMobile.LATENCY_UPDATE")) {
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Late latency updates that arrive after a cancel or a finished run are
                    // dropped.
                    if (testRunning) {
                        hideView(latencyImage);
                        float roundTripTime = stats.getLatencyUpdate();
                        setValueWithUnit(latencyText, StringUtil2.getDecimalString(roundTripTime), latencyUnit);

                    }
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
            OmLogger.info(logTag, new Object[]{"received latency test complete"});
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Recording the phase lets onResume redraw the latency result later.
                    testResult = stats;
                    completedEvents.add(eventName);
                    showLatencyResult(stats);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_STARTED")) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView(downloadImage);
                    setStatusText(R.string.speedtest_download_test_status);
                    showProgressBar();
                    // Resets the gauge and progress bar to zero before the first download sample
                    // arrives.
                    gaugeView.setTargetDataRate(0);
                    updateProgressBar(0);
                    gaugeView.setFocus(true);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.DOWNLOAD_STATISTICS")) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Shows the instantaneous rate and moves the progress bar. The first sample
                    // also runs the one-time download setup.
                    double currentRate = stats.getDownloadRate();
                    updateDownloadRate(downloadText, currentRate, stats.getDownloadProgress(), false);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
            OmLogger.info(logTag, new Object[]{"received download test complete"});
            // Like the latency branch, the completed download and upload branches record
            // testResult and completedEvents inside the posted runnable, on the main thread.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    testResult = stats;
                    completedEvents.add(eventName);
                    double dataRate = stats.getAverageDownloadRate();
                    updateDownloadRate(downloadText, dataRate, stats.getDownloadProgress(), true);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_STARTED")) {
            // Same reset as the download start, except the gauge focus is left as the download
            // phase set it.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView(uploadImage);
                    setStatusText(R.string.speedtest_upload_test_status);
                    showProgressBar();
                    gaugeView.setTargetDataRate(0);
                    updateProgressBar(0);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.UPLOAD_STATISTICS")) {
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Shows the instantaneous upload rate and moves the progress bar toward the
                    // runner's upload progress.
                    double currentRate = stats.getUploadRate();

                    updateUploadRate(uploadText, currentRate, stats.getUploadProgress(), false);
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
            OmLogger.info(logTag, new Object[]{"received upload test complete"});
            // Hides the progress bar, shows the upload average, and passes the stats to
            // onTasksComplete, which starts the quality display.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    testResult = stats;
                    completedEvents.add(eventName);
                    hideView(progressBar);
                    double dataRate = stats.getAverageUploadRate();
                    updateUploadRate(uploadText, dataRate, stats.getUploadProgress(), true);
                    onTasksComplete(stats);
                    testRunning = false;
                }
            }, 100);
        } else if (eventName.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {

            // Ends the run and records the failure for replay. downloadStarted tells a failure
            // during or after the download from one before the download began.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView(progressBar);
                    completedEvents.add(eventName);
                    testRunning = false;

                    if (downloadStarted) {
                        beginUploadDisplay();
                        setStatusText(R.string.speedtest_completed_status);
                        speedTestButton.setText(R.string.speedtest_restart);
                        // Leaves two blank lines above the dashes, so the placeholder lines up
                        // with the value-and-unit layout of the other metrics.
                        uploadText.setText("\n\n---");
                    } else {
                        showNoConnection(R.string.speedtest_unreachable_server);
                    }
                }
            }, 100);
        }
    }
}
