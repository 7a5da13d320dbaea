/*
 * Records an uncaught exception in a text file under the app's external files folder, then passes
 * the exception on to the handler that was installed before. On a crash it first serializes and
 * removes the "ConnectionInfo" accumulator and closes the logger. It then appends a timestamp,
 * product version, pid, thread id, device description and stack trace to stacktrace_1.txt. Once
 * that file passes 50000 bytes it is renamed to stacktrace_2.txt, so the next crash creates a new
 * first file. The context comes from the constructor and is kept in a static field.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.util.Log;

import com.bramevel.ui.R;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StorageUtil;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The previous handler, which is called last on every path through uncaughtException.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static Context appContext;

    CrashReportHandler(Context context, Thread.UncaughtExceptionHandler handler) {
        defaultHandler = handler;
        appContext = context;
    }

    /**
     * Builds the full trace text, including any causes, by printing it into an in-memory writer
     * instead of a stream.
     */
    private static String stackTraceToString(Throwable exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String result = sw.toString();
        pw.close();

        return result;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            String stacktraceFilePath = StorageUtil.getDefaultExternalFilesDir(appContext);
            // With no external folder path nothing is written, but the finally block still
            // forwards the exception to defaultHandler.
            if (StringUtil2.isNullOrEmpty(stacktraceFilePath))
                return;
            // serialize accumulator.
            GroupAccumulator accumulator = AccumulatorManager.getInstance().getAccumulator("ConnectionInfo");
            if (accumulator != null) {
                AccumulatorManager.getInstance().serializeSync(appContext, accumulator);
                AccumulatorManager.getInstance().removeAccumulator("ConnectionInfo");
            }
            OmLogger.close();

            String stacktrace = stackTraceToString(exception);
            // Save crash report to the external files folder.
            final String FOLDER = appContext.getString(R.string.entity_name);
            final int MAXFILE_SIZE = 50000;
            File reportFolder = new File(stacktraceFilePath + File.separator + FOLDER);
            if (!reportFolder.exists()) {
                reportFolder.mkdirs();
            }

            CopyableFile report1 = new CopyableFile(reportFolder.getAbsolutePath() + File.separator + "stacktrace_1.txt");
            // The writer is opened in append mode, so each crash adds a report after the earlier
            // ones instead of replacing them.
            FileWriter writer = new FileWriter(report1, true);
            try {
                writer.write(new Date() + "\n");
                int pid = android.os.Process.myPid();
                // This is the id of the thread running the handler; the thread parameter is not
                // used here.
                long threadId = Thread.currentThread().getId();
                String msg = String.format("version=%s pid=%d thread=%d\n",
                        App.getProductVersion(appContext),
                        pid,
                        threadId);
                writer.write(msg);
                writer.write(DeviceInfo.getDescription() + "\n");
                writer.write(stacktrace);
            } finally {
                writer.close();
            }

            // The size is checked only after writing, so a file can pass the limit. For example, a
            // file at 49000 bytes plus a 3000-byte report reaches 52000 bytes and is moved.
            if (report1.length() > MAXFILE_SIZE) {
                // move the full report over to the second file
                File report2 = new File(reportFolder.getAbsolutePath() + File.separator + "stacktrace_2.txt");
                report1.renameTo(report2);
            }
        } catch (Exception e) {
            // A failure while writing is only logged. String.valueOf turns a null message into
            // "null", so the log call still gets a string.
            Log.e("OM.iPassExceptionHandler", String.valueOf(e.getMessage()));
        } finally {
            // Call original handler to exit current thread, also after the early return above.
            defaultHandler.uncaughtException(thread, exception);
            thread.getThreadGroup().destroy();
        }
    }
}
