package com.sollevel.demeter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionTestSupport;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Shared set-up of the telemetry tests: a fresh event bus on the test's application, singletons
 * of earlier tests dropped, waiting for work done on the parts' own threads, and reading queued
 * Demeter record files.
 */
public final class TelemetryTestSupport {

    private TelemetryTestSupport() {
    }

    /**
     * Binds the bus to this test's application and drops the given singletons (class, static
     * field name pairs) and those holding an earlier test's context.
     */
    public static Context freshContext(Object... classAndField) throws Exception {
        Context context = ProvisionTestSupport.start();
        for (String name : SINGLETONS) {
            try {
                reset(Class.forName(name));
            } catch (ClassNotFoundException notInBuild) {
                // not part of the build
            }
        }
        for (int i = 0; i < classAndField.length; i += 2) {
            ConnTestSupport.clear((Class<?>) classAndField[i], (String) classAndField[i + 1]);
        }
        return context;
    }

    /** Singletons of the engine and of this part that keep an earlier test's context or state. */
    private static final String[] SINGLETONS = {
        "com.sollevel.conn.ConnectionManager", "com.sollevel.network.NetworkService", "com.sollevel.conn.wlan.WifiUtil",
        "com.sollevel.sqm.SqmDataCollector", "com.sollevel.sqmfilter.SqmFilterManager",
        "com.sollevel.demeter.DemeterManager", "com.sollevel.diagnostics.SqmConnectionHelper",
        "com.sollevel.themis.ThemisKeyExchanger",
    };

    private static void reset(Class<?> type) throws IllegalAccessException {
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (f.getType() == type || f.getType() == Context.class)) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /**
     * The application as the manifest starts it (App -> SmartConnectSdk.initialize), then the
     * first-launch event StartActivity's actions end in (BasicEvent): App hands it to DataMigrator,
     * which installs the bundled profile and sends PROVISION_COMPLETED, on which ClientInitializer
     * starts Demeter (heartbeat job 100) and SqmConnectionHelper.
     */
    public static Context startedApp() throws Exception {
        final Context context = org.robolectric.RuntimeEnvironment.getApplication();
        com.sollevel.bus.EventManager.getInstance().dispatchEvent(new com.sollevel.bus.BasicEvent(), 4);
        final Field sqm = Class.forName("com.sollevel.diagnostics.SqmConnectionHelper").getDeclaredField("instance");
        sqm.setAccessible(true);
        if (!await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2
                && ((android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(100) != null
                && sqm.get(null) != null, 15000)) {
            throw new AssertionError("app start did not activate the client");
        }
        return context;
    }

    /** Installs and activates the bundled profile (its server URLs point at the stand-in server). */
    public static void installProfile(Context context) throws Exception {
        ProvisionManager.getInstance(context).loadFromBundle();
        if (!await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2, 10000)) {
            throw new AssertionError("bundled profile not installed");
        }
    }

    /** Runs the main looper (local broadcasts) until the condition holds or the time is up. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return ConnTestSupport.await(() -> Boolean.TRUE.equals(condition.call()), timeoutMs);
    }

    public static File queueDir(Context context) {
        return new File(context.getDir("Demeter", Context.MODE_PRIVATE), "Queued/Records");
    }

    /** Queued Demeter record files of one type ("active", "session", "inactive", "hb"). */
    public static File[] queued(Context context, final String type) {
        File[] files = queueDir(context).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().startsWith("demeter_" + type + "_");
            }
        });
        return files == null ? new File[0] : files;
    }

    /**
     * The plain-text log SqmDataCollector appends each written record of a type to; it stays
     * when the queued file is uploaded and deleted.
     */
    public static File written(Context context, String type) {
        return new File(context.getDir("Demeter", Context.MODE_PRIVATE), "demeter_" + type + ".xml.txt");
    }

    /** The (first) record JSON inside a record file (payload = Base64(gzip({type: record}))). */
    public static JSONObject decodeRecord(File file, String type) throws Exception {
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<payload[^>]*>([^<]*)</payload>").matcher(xml);
        if (!m.find()) {
            throw new AssertionError("no payload in " + xml);
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(m.group(1), Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new JSONObject(out.toString("UTF-8")).getJSONObject(type);
    }

    /** Rows the Themis cache (themis_db) holds for a network. */
    public static int themisRows(Context context, String ssid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT ssid FROM networks_cache WHERE ssid = ?", new String[] {ssid})) {
            return c.getCount();
        } finally {
            db.close();
        }
    }
}
