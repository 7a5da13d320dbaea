/*
 * Runs a staged network speed test: latency only, or latency then download then upload. A public
 * start method records the active network and builds a runner, whose TestListener launches async
 * tasks. Task callbacks fill one shared SpeedTestStats, set its state string and pass it to the
 * runner, which starts the next stage when a stage-completion state arrives. The outer fields
 * (start time, download URL and duration, pending download count, task list) are shared by every
 * runner made from one instance. A finished or failed run is broadcast as an
 * OMSpeedTestCompleteEvent with result 1 or 0.
 */
package com.fendatro.smartconnect.nettest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConnectionProfilerParser;
import com.sollevel.config.TestSettings;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This class implements the Internet speed testing based on the configuration.
 * It caries out the following speed tests
 * 1] Latency Test 2] Download test 3] Upload test, on the basis of servers list
 * provided by configuration
 */
public class SpeedTestRunner {
    private static String TAG = "OM.SMCSpeedTest";
    /**
     * Progress callbacks post their work here, so those stats updates and listener calls run on
     * the main thread; the handler is static and shared by all instances.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private ConnectionManager connectionManager;
    private ConnectionRecord activeNetwork;

    private SpeedTestMode testType;
    private long startTimeMillis;
    private URL downloadUrl;
    /**
     * Every ping, download and upload task that was created is added here so cancel can reach it;
     * the list is cleared only in the constructor, so it grows across tests run on the same
     * instance.
     */
    private ArrayList<ConnectionQualityTask<URL, Integer, ResultListener>> tasks = new ArrayList<ConnectionQualityTask<URL, Integer, ResultListener>>();
    /**
     * Count of download tasks started but not yet reported through onDownloadTestComplete; the
     * download phase ends when it returns to zero.
     */
    private int pendingDownloads = 0;
    private int completedDownloads = 0;
    /**
     * Download time budget in seconds, set by testDownload and checked again before each relaunch.
     */
    private long downloadDuration = 0;
    /**
     * Forces full-test parameters in both stages, and makes an upload failure fail the whole test.
     */
    private boolean miniTest = false;

    public SpeedTestRunner(Context context, boolean miniTest)
    {
        this.context = context;
        this.miniTest = miniTest;
        this.connectionManager = ConnectionManager.getInstance(this.context);
        tasks.clear();
    }

    /**
     * Result is 1 for a completed test and 0 for a failed one; the end time is taken when the
     * event is built, and the start time comes from the runner's startTest.
     */
    private void broadcastComplete(SpeedTestStats stats, SpeedTestMode testType, int result) {
        EventCenter.getInstance().broadcast(new OMSpeedTestCompleteEvent(stats, miniTest, testType, activeNetwork, startTimeMillis, System.currentTimeMillis(), result));
    }

    /**
     * Only tasks whose status is RUNNING are interrupted and cleaned up; pending or finished tasks
     * are left alone, and no state is sent to any listener.
     */
    public void cancel() {
        for (ConnectionQualityTask<URL, Integer, ResultListener> task: tasks) {
            if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
                task.cancel(true);
                task.doCleanUp();
            }
        }
    }

    /**
     * Latency-only run: pings the configured download servers and reports through
     * LatencyTestRunner without starting download or upload.
     */
    public void startLatencyTest(LatencyTestCallback listener) {
        this.testType = SpeedTestMode.LATENCY_ONLY;
        activeNetwork = connectionManager.getActiveNetwork();
        LatencyTestRunner latencyTest = new LatencyTestRunner(listener);
        latencyTest.startTest();
    }

    public void startTest(TestResultListener listener) {
        this.testType = SpeedTestMode.FULL_TEST;
        activeNetwork = connectionManager.getActiveNetwork();
        FullTestRunner test = new FullTestRunner(listener, testType);
        test.startTest();
    }

     /**
      * The mode decides which test parameters the download and upload stages load and which mode
      * is put in the broadcast event.
      */
     public void startTest(TestResultListener listener, SpeedTestMode testType) {
        this.testType = testType;
        activeNetwork = connectionManager.getActiveNetwork();
        FullTestRunner test = new FullTestRunner(listener, testType);
        test.startTest();
    }

    public interface LatencyTestCallback {
        void onNotify(LatencyTestStats stats);
    }

    public interface TestResultListener {
        void onNotify(SpeedTestStats stats);
    }

    /**
     * Filters the shared TestListener states for a latency-only caller: start, update and
     * completion reach the callback, while completion and failure are broadcast.
     */
    private class LatencyTestRunner implements TestResultListener {
        private LatencyTestCallback listener;
        private TestListener  latencyCallback;
        /**
         * Connection profiler used to get the server list from the profile
         */
        private ConnectionProfilerParser profiler;

        LatencyTestRunner(LatencyTestCallback listener) {
            this.listener = listener;
            profiler = ConfigManager.getInstance(context).getConnectionProfiler();
            latencyCallback = new TestListener(this);
        }

        @Override
        public void onNotify(SpeedTestStats stats) {
            String state = stats.getState();
            // These strings must match exactly the states TestListener writes; any other state,
            // such as the initial one, is ignored.
            if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_STARTED") || state.equals("com.fendaTro.OpenMobile.LATENCY_UPDATE")) {
                listener.onNotify(stats);
            } else if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                OmLogger.info(TAG, "Latency test completed");
                listener.onNotify(stats);
                broadcastComplete(stats, SpeedTestMode.LATENCY_ONLY, 1);
            } else if (state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                // A failure is broadcast but not passed on to the callback.
                broadcastComplete(stats, SpeedTestMode.LATENCY_ONLY, 0);
            }
        }

        /**
         * The start time is set before any ping starts, so the broadcast duration covers the whole
         * run.
         */
        public void startTest() {
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadServers = profiler.getDownloadServerList();
            latencyCallback.testLatency(downloadServers);
        }
    }

    /**
     * Chains the stages: each completion state received from its TestListener starts the next
     * stage, and the final upload completion produces the quality rating and the broadcast.
     */
    private class FullTestRunner implements TestResultListener {
        private ConnectionQualityEvaluator qualityCalculator;
        private TestListener callback;
        private TestResultListener listener;
        private ConnectionProfilerParser profiler;
        private SpeedTestMode testType;
        private  URL latencyServer;


        FullTestRunner(TestResultListener listener, SpeedTestMode testType) {
            this.listener = listener;
            profiler = ConfigManager.getInstance(context).getConnectionProfiler();
            callback =  new TestListener(this);
            this.testType = testType;
            qualityCalculator = new ConnectionQualityEvaluator(profiler);
        }

        @Override
        public void onNotify(SpeedTestStats stats) {
            // Every state is forwarded before it is acted on, so the caller sees
            // UPLOAD_TEST_COMPLETED and then the same object again as CONNECTION_TEST_COMPLETED.
            listener.onNotify(stats);
            String state = stats.getState();
            if (state.equals("com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED")) {
                OmLogger.info(TAG, "Latency test completed");
                // The server whose ping first succeeded becomes the download host and the
                // preferred upload host.
                latencyServer = stats.getLatencyServer();
                runDownloadTest();
            } else if (state.equals("com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
                OmLogger.info(TAG, "Download test completed");
                runUploadTest();
            } else if (state.equals("com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED")) {
                OmLogger.info(TAG, "Upload test completed");
                stats.quality = qualityCalculator.getQualityType(stats);
                // The state is overwritten on the shared stats object; callers holding the earlier
                // reference will see this change.
                stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_COMPLETED";
                listener.onNotify(stats);
                broadcastComplete(stats, testType, 1);
            } else if(state.equals("com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED")) {
                broadcastComplete(stats, testType, 0);
            }
        }

        /**
         * Does nothing but log when no latency server has been recorded.
         */
        private void runDownloadTest() {
            TestSettings testParams = null;
            if (latencyServer != null) {
                // Full-test parameters are used whenever miniTest is set or the mode is FULL_TEST;
                // mini-test parameters only when neither holds, for example miniTest false with
                // LATENCY_ONLY.
                if(miniTest || testType == SpeedTestMode.FULL_TEST)
                    testParams = profiler.getQualityProfile().getFullTestParams();
                else
                    testParams = profiler.getQualityProfile().getMiniTestParams();
                // Falls back to the manual parameters when the chosen profile has none.
                if (testParams == null) {
                    OmLogger.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    testParams = profiler.getQualityProfile().getManualTestParams();
                }
                String resourceName = testParams.getDownloadResource();
                long downloadTimeout = testParams.getDownloadTimeout();
                URL downloadServer = latencyServer;
                String fullServerName = downloadServer.toString() + "/" + resourceName;
                try {
                    URL latencyDownloadUrl = new URL(fullServerName);
                    // The configured timeout is in milliseconds and integer division turns it into
                    // seconds: 15000 becomes 15, and anything under 1000 becomes 0.
                    callback.testDownload(latencyDownloadUrl,(int)(downloadTimeout / 1000));
                } catch (MalformedURLException e) {
                    // After logging, no download starts and no state is sent, so neither
                    // completion nor failure follows.
                    OmLogger.info(TAG, "MalformedURLException: ", e.getMessage());
                }
            } else {
                OmLogger.warn(TAG, "Latency test doesn't performed yet");
            }
        }

        private void runUploadTest() {
            TestSettings testParams = null;
            if (latencyServer != null) {
                if(miniTest || testType == SpeedTestMode.FULL_TEST)
                    testParams = profiler.getQualityProfile().getFullTestParams();
                else
                    testParams = profiler.getQualityProfile().getMiniTestParams();
                if (testParams == null) {
                    OmLogger.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    testParams = profiler.getQualityProfile().getManualTestParams();
                }
                int uploadSize = testParams.getUploadSize();
                // A zero size from the configuration is replaced with 1 MiB, which is 1048576
                // bytes.
                if (uploadSize == 0) {
                    OmLogger.warn(TAG, "Configuration have uploadSize as zero");
                    uploadSize = 1 * 1024 * 1024;
                }
                long uploadTimeout = testParams.getUploadTimeout();
                ArrayList<URL> uploadServers = profiler.getUploadServerList();
                URL uploadURL = null;
                // The loop never breaks, so if several upload servers share the latency host, the
                // last one wins.
                for (URL url : uploadServers) {
                    if (url.getHost().equals(latencyServer.getHost())) {
                        uploadURL = url;
                    }
                }

                // With no matching host the first configured upload server is used; an empty list
                // makes get(0) throw IndexOutOfBoundsException.
                if (uploadURL == null) {
                    uploadURL = uploadServers.get(0);
                }

                OmLogger.info(TAG, "upload Url: ", uploadURL.toString());
                // Milliseconds to whole seconds, as for the download timeout.
                callback.testUpload(uploadURL, uploadSize,(int) (uploadTimeout/1000));
            } else {
                OmLogger.warn(TAG, "Latency test doesn't performed yet");
            }
        }

        /**
         * Starts the chain; later stages are started only from onNotify.
         */
        public void startTest() {
            startTimeMillis = System.currentTimeMillis();
            ArrayList<URL> downloadServers = profiler.getDownloadServerList();
            callback.testLatency(downloadServers);
        }
    }

    /**
     * Each runner gets its own listener, and one stats object is reused through every stage, so
     * later stages see values left by earlier ones.
     */
    private class TestListener implements DownloadListener, LatencyListener,
            CompletionCallback {
        private SpeedTestStats stats = new SpeedTestStats("com.fendaTro.OpenMobile.START_CONNECTION_TEST_STARTED");
        /**
         * Set by the first accepted ping result; once set, later latency progress and completions
         * are ignored.
         */
        private boolean latencyDone;
        /**
         * Pings still outstanding; a failed ping ends the phase only when this reaches zero.
         */
        private int pendingPings;
        private TestResultListener listener;

        /**
         * Sum of task times, in the units the tasks report, for successful downloads not yet
         * folded into downloadTimeTaken.
         */
        private long downloadTimeAccum;
        /**
         * Start of the download phase, used to test whether the time budget is spent before
         * relaunching.
         */
        private long downloadStartNanos;
        private int downloadAttempts;
        private int downloadSuccesses;
        private int downloadFailures;

        TestListener(TestResultListener listener) {
            this.listener = listener;
            downloadStartNanos = 0;
            downloadAttempts = 0;
            downloadSuccesses  = 0;
            downloadFailures = 0;
            downloadTimeAccum = 0;
        }

        /**
         * The method parses the latency output and fills the following parameters
         * in the speed statistics object 1] Packets sent 2] Packets received
         * 3] Packet loss percentage 4] Sample count 5] Latency 6] Average latency
         * 7] Jitter
         * @param output output
         * 
         */
        private void parseLatencyOutput(String output) {
            // On empty output the stats are left as they were, and onLatencyTestComplete then
            // judges success from whatever latency is already stored.
            if (StringUtil2.isNullOrEmpty(output)) {
                OmLogger.error(TAG, "output cannot be empty");
                return;
            }

            String[] sLines = output.split("\n");
            if (sLines != null && sLines.length > 0) {
                // Single-line form: "[12.3ms]" has its brackets and "ms" removed, giving "12.3",
                // and latency, average and jitter are all set to 12.3.
                if (sLines.length == 1) {
                    String latencyTime = "";
                    try {
                        latencyTime = sLines[0].replaceAll("\\[|\\]", "");
                        if(latencyTime != null && latencyTime.contains("ms")) {
                            latencyTime = latencyTime.replace("ms", "");
                        }
                    } catch(Exception e) {
                        if(e != null)
                            OmLogger.error(TAG, "exception:", e.getMessage());
                    }
                    stats.latency = stats.averageRttTime = stats.jitter = NumberUtil.getFloat(latencyTime);
                } else {
                    // Summary line such as "4 packets transmitted, 4 received, 0% packet loss,
                    // time 3004ms" gives sent 4, received 4, loss 0 and sampleCount 3004; the
                    // fourth part takes its second word.
                    String[] subLines = sLines[0].split(", ");
                    // Drops the first 23 characters and the last 2: "rtt min/avg/max/mdev =
                    // 10.1/12.3/15.0/1.2 ms" yields fields 10.1, 12.3 and 15.0, stored as latency,
                    // average and jitter; the fourth field is unused.
                    String[] latencyFields = sLines[1].substring(23, sLines[1].length() - 2).split("/");
                    stats.packetsSent = NumberUtil.getInteger(subLines[0].split(" ")[0]);
                    stats.packetsReceived = NumberUtil.getInteger(subLines[1].split(" ")[0]);
                    stats.packetLossPercentage = NumberUtil.getInteger(subLines[2].split(" ")[0].replace("%", ""));
                    stats.sampleCount = NumberUtil.getInteger(subLines[3].split(" ")[1].replace("ms", ""));
                    stats.latency = NumberUtil.getFloat(latencyFields[0]);
                    stats.averageRttTime = NumberUtil.getFloat(latencyFields[1]);
                    stats.jitter = NumberUtil.getFloat(latencyFields[2]);
                }
            }
        }

        private void testLatency(ArrayList<URL> serverList) {
            OmLogger.info(TAG, "testLatency");
            latencyDone = false;
            stats.startTime = System.currentTimeMillis();
            // With no servers the run fails at once, before any task starts.
            if (serverList.isEmpty()) {
                OmLogger.warn(TAG, "no urls configured");
                stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                listener.onNotify(stats);
            } else {
                stats.state = "com.fendaTro.OpenMobile.LATENCY_TEST_STARTED";
                listener.onNotify(stats);

                // Set before launching so early completions count down from the full total; a task
                // that could not be created is subtracted.
                pendingPings = serverList.size();
                for (URL server : serverList) {
                    PingTask task = (PingTask) new PingTask(this)
                            .executeOnExecutor(server);
                    if(task == null) {
                        OmLogger.error(TAG, "latency task cannot be created");
                        pendingPings--;
                    } else
                        tasks.add(task);
                }
            }
        }

        void testUpload(URL server, int size, int interval) {
            OmLogger.info(TAG, "testUpload");
            stats.uploadUrl = server;
            stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_STARTED";
            listener.onNotify(stats);
            UploadTest uploadTest = new UploadTest(context, size, interval,
                    this);
            // Kept in the outer uploadTask field as well as in the task list.
            uploadTask = uploadTest.testStart(server);
            if(uploadTask == null)
                OmLogger.error(TAG, "upload task cannot be created");
            else
                tasks.add(uploadTask);
        }

        /**
         * duration is in seconds; eight tasks start at once against the same URL.
         */
        void testDownload(URL server, long duration) {
            OmLogger.info(TAG, "testDownload");
            stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_TEST_STARTED";
            listener.onNotify(stats);
            downloadStartNanos = System.nanoTime();
            downloadDuration = duration;
            downloadUrl = server;
            // Start eight parallel download tasks
            for(int count = 0; count < 8; ++count) {
                // Counted before launch and kept even when creation returns null.
                pendingDownloads++;
                DownloadTask downloadTask = (DownloadTask) new DownloadTask(this, downloadDuration).executeOnExecutor(server);
                if(downloadTask == null) {
                    OmLogger.error(TAG, "download task cannot be created");
                } else {
                    tasks.add(downloadTask);
                }
            }
        }

        /**
         * Bytes and times from all parallel tasks add up, and the total time is divided by 8 as a
         * per-task average: 8,000,000 bytes over a summed 16 s gives a rate over 2 s.
         */
        @Override
        synchronized public void onDownloadProgress(final long bytes, final long timeTaken, final int progress) {
            // Update the progress information
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            stats.downloadBytesProgress += bytes;
                            stats.downloadTimeProgress += timeTaken;
                            OmLogger.debug(TAG, "Download bytes ", Long.toString(stats.downloadBytesProgress), " timeTaken ", Long.toString(stats.downloadTimeProgress), " progress ", Integer.toString(progress));
                            long averageTimeTaken = stats.downloadTimeProgress/8;
                            if(stats.downloadBytesProgress > 0 && stats.downloadTimeProgress > 0) {
                                stats.downloadRate = RateCalculator.calculate(stats.downloadBytesProgress, averageTimeTaken);
                            }
                            stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_STATISTICS";
                            // Progress only rises, so a slower task cannot move the shown value
                            // back.
                            if(progress > stats.downloadProgress) {
                                stats.downloadProgress = progress;
                            }
                            listener.onNotify(stats);
                        }
                    });
        }

        /**
         * Runs on the calling thread, not through mainHandler, and decides relaunches, batch
         * timing and the end of the phase.
         */
        @Override
        public void onDownloadTestComplete(long bytes, long time, boolean success) {
            pendingDownloads--;
            downloadAttempts++;
            if (success) {
                downloadSuccesses++;
                stats.downloadDataBytes += bytes;
                downloadTimeAccum += time;
                // Each eighth success adds the batch's mean time: eight tasks of 2 s each add 2 s,
                // so bytes from parallel tasks are measured against one task's duration.
                if(downloadSuccesses % 8 == 0) {
                    stats.downloadTimeTaken += (downloadTimeAccum / 8);
                    stats.averageDownloadRate = RateCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeTaken);
                    downloadTimeAccum = 0L;
                }
                    // Relaunch only while fewer than 12 attempts have run, the budget has not
                    // elapsed, and twice this task's time fits it: with a 10 s budget, a 4 s task
                    // relaunches (8 ≤ 10) but a 6 s task does not (12 > 10).
                    if (downloadAttempts < 12 && TimeUnit.NANOSECONDS.toSeconds((System.nanoTime() - downloadStartNanos)) < downloadDuration &&
                            (downloadDuration - TimeUnit.NANOSECONDS.toSeconds(2 * time)) >= 0) {
                        pendingDownloads++;
                        DownloadTask downloadTask = (DownloadTask) new DownloadTask(this, downloadDuration).executeOnExecutor(downloadUrl);
                        if(downloadTask == null) {
                            OmLogger.error(TAG, "download task cannot be created");
                        } else {
                        tasks.add(downloadTask);
                    }
                }
            } else {
                downloadFailures++;
                // A failure ends the test only when no task is still running and every attempt so
                // far has failed.
                if(pendingDownloads == 0 && downloadFailures == downloadAttempts) {
                    OmLogger.error(TAG, "Failed to download");
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                    listener.onNotify(stats);
                    return;
                }
            }

            if (pendingDownloads == 0) {
                // A partial batch is averaged over its own size: with 10 successes, 8 were folded
                // in already, and the time of the other 2 is divided by 2.
                int partialCount = downloadSuccesses % 8;
                if(downloadTimeAccum != 0 && partialCount != 0) {
                    stats.downloadTimeTaken += (downloadTimeAccum / partialCount);
                }
                OmLogger.info(TAG, "Download task finished ", Integer.toString(downloadAttempts), " succeed task ", Integer.toString(downloadSuccesses), " download bytes ", Long.toString(stats.downloadDataBytes), " timeTaken ", Long.toString(stats.downloadTimeTaken));
                // More than 1024 bytes must have arrived, or the whole test is reported as failed.
                if (stats.downloadDataBytes > 1024) {
                    stats.averageDownloadRate = RateCalculator.calculate(stats.downloadDataBytes, stats.downloadTimeTaken);
                    stats.state = "com.fendaTro.OpenMobile.DOWNLOAD_TEST_COMPLETED";
                    listener.onNotify(stats);
                } else {
                    OmLogger.error(TAG, "Download byte is too low failing the test");
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                    listener.onNotify(stats);
                }
            }
        }

        @Override
        public void onLatencyProgress(final float progress) {
            // Update the progress information
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread when the post runs, so updates queued
                            // before completion are dropped once it is done.
                            if (!latencyDone) {
                                stats.state = "com.fendaTro.OpenMobile.LATENCY_UPDATE";
                                stats.latencyUpdate = progress;
                                listener.onNotify(stats);
                            }
                        }
                    });
        }

        @Override
        public void onLatencyTestComplete(URL latencyServer, String result,
                boolean success) {
            // Only the first acceptable result completes the phase. A failed ping reports failure
            // only once every ping has failed, and leaves latencyDone false, so a later success
            // from another server can still complete.
            if (!latencyDone) {
                pendingPings--;
                if (!success && pendingPings > 0) {
                    return;
                }
                if (success) {
                    latencyDone = true;
                    stats.state = "com.fendaTro.OpenMobile.LATENCY_TEST_COMPLETED";
                    stats.latencyServer = latencyServer;
                    parseLatencyOutput(result);
                    // A parsed latency of zero or less fails the test while latencyDone stays
                    // true, so no later server can still complete the phase.
                    if (stats.latency > 0.0F) {
                        listener.onNotify(stats);
                        return;
                    }
                }
                OmLogger.error(TAG, "Latency test failed");
                stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                listener.onNotify(stats);
            }
        }

        /**
         * The rate uses only this callback's bytes and time, not a running total.
         */
        @Override
        synchronized public void onUploadProgress(final long bytes, final long timeTaken, final int progress) {
            // Update the progress information
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            OmLogger.debug(TAG, "Upload bytes ", Long.toString(bytes), " timeTaken ", Long.toString(timeTaken), " progress ", Integer.toString(progress));
                            if (timeTaken > 0) {
                                stats.averageUploadRate = RateCalculator.calculate(bytes, timeTaken);
                            }
                            stats.state = "com.fendaTro.OpenMobile.UPLOAD_STATISTICS";
                            if(progress > stats.uploadProgress) {
                                stats.uploadProgress = progress;
                            }
                            listener.onNotify(stats);
                        }
                    });
        }

        /**
         * Upload success fixes uploadRate from the totals; the runner then rates quality and
         * broadcasts.
         */
        @Override
        public void onUploadTestComplete(long bytes, long time, boolean success) {
            if (success) {
                stats.uploadDataBytes += bytes;
                stats.uploadTimeTaken += time;
                OmLogger.info(TAG, "Upload bytes " + Long.toString(bytes), " timeTaken " + Long.toString(time));
                if (stats.uploadDataBytes > 0 &&
                        stats.uploadTimeTaken > 0) {
                    stats.uploadRate = RateCalculator.calculate(stats.uploadDataBytes, stats.uploadTimeTaken);
                }
                stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED";
                listener.onNotify(stats);
            } else {
                OmLogger.error(TAG, "Failed to upload");
                // A mini test, or a download of 1024 bytes or less, fails; otherwise the upload is
                // reported complete with its rate unchanged, so the full test still finishes.
                if (miniTest || stats.downloadDataBytes <= 1024) {
                    stats.state = "com.fendaTro.OpenMobile.CONNECTION_TEST_FAILED";
                    listener.onNotify(stats);
                } else {
                    stats.state = "com.fendaTro.OpenMobile.UPLOAD_TEST_COMPLETED";
                    listener.onNotify(stats);
                }
            }
        }
    }

    /**
     * Latest upload task started by any TestListener of this runner; it is also in the task list
     * that cancel walks.
     */
    ConnectionQualityTask<URL, Integer, ResultListener> uploadTask;
}
