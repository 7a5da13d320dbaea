package com.sollevel.accumulator;

import android.content.Context;

import com.sollevel.util.AppUtil;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Process-wide registry of named GroupAccumulators, plus writers that persist them under the app's
 * private "LOG" directory. Only getInstance is synchronized; the map itself is not.
 */
public class AccumulatorManager {
    private static AccumulatorManager instance = null;

    private HashMap<String, GroupAccumulator> accumulators;
    private final String fileName = "OMDiagnostic.xml";

    private AccumulatorManager() {
        accumulators = new HashMap<>();
    }

    /**
     * Created lazily; synchronized so that concurrent first calls still get one instance.
     */
    public static synchronized AccumulatorManager getInstance() {
        if (instance == null) {
            instance =  new AccumulatorManager();
        }
        return instance;
    }

    /**
     * Writes one accumulator as a JSON file in a subdirectory named after it. Accumulators without
     * a NetworkInfo child go to the shared diagnostic file instead.
     */
    private class SerializerThread extends NamedThread {
        final GroupAccumulator accumulator;
        final Context context;

        public SerializerThread(Context context, GroupAccumulator accumulator) {
            super("OM.SerializerThread");
            this.accumulator = accumulator;
            this.context = context;
        }

        /**
         * Replaces any existing file with the same name. Errors are logged, not thrown.
         */
        private void writeToFile(String fileName) {
            try {
                try (FileWriter fileWriter = new FileWriter(new File(fileName));
                     BufferedWriter bufferedWriter  = new BufferedWriter(fileWriter)) {
                    bufferedWriter.write(accumulator.toString());
                }
            } catch (Exception ex) {
                OmLogger.error("OM.DataAccumulator", ex.getMessage());
            }
        }

        /**
         * format time to 'yyyyMMddTHHmmssZ'
         * @param originalTime time in format 'MM/dd/yyyy HH:mm:ss'
         * @return result of formatted time
         */
        private String formatTimestamp(final String originalTime) {
            // Stays empty for null, empty or unparsable input, so the file name then starts with
            // "-".
            String formattedTimestamp = "";
            if (!StringUtil2.isNullOrEmpty(originalTime)) {
                try {
                    DateFormat orginFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    // 'T' and 'Z' are literal letters. The time is parsed with the default locale
                    // and zone, and Z is not a zone conversion.
                    DateFormat targetFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                    Date date = orginFormat.parse(originalTime);
                    formattedTimestamp = targetFormat.format(date);
                } catch (Exception ex) {
                    OmLogger.error("OM.DataAccumulator", ex);
                }
            }
            return formattedTimestamp;
        }

        /**
         * Replace invalid characters and check if file name is too long, if so return a shorter version, if not
         * return the original file name.
         * @param origName original attempted file name
         * @return resulting valid file name to use
         */
        private String sanitizeFileName(final String origName) {
            // Replaces characters that are reserved in file names with '_'.
            final String result = origName.replaceAll("[:\\\\/*\"?|<>]", "_");

            // Names of 255 or more characters become the first 250 plus ".json", which is 255 in
            // total. The cut drops the original extension, so it is appended again.
            if (result.length() >= 255) {
                return result.substring(0, 250) + ".json";
            }
            return result;
        }

        /**
         * Remove oldest 10 local diag logs
         * @param diagLogPath path of the diag log directory
         */
        private void pruneOldFiles(final String diagLogPath) {
            // Sorts oldest first by modification time, then deletes the first 10 entries. The only
            // caller calls this once the directory holds 50 or more entries, so the range 0..10
            // exists.
            try {
                File diagLogsFolder = new File(diagLogPath);
                File[] listOfLogs = diagLogsFolder.listFiles();
                Arrays.sort(listOfLogs, new Comparator<File>(){
                    public int compare(File fa, File fb)
                    {
                        if(fa.lastModified() > fb.lastModified()) {
                            return 1;
                        } else if (fa.lastModified() < fb.lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                final File[] logsToDelete = Arrays.copyOfRange(listOfLogs, 0, 10);
                for (File file : logsToDelete) {
                    file.delete();
                }
            } catch (Exception ex) {
                OmLogger.error("OM.DataAccumulator", ex.getMessage());
            }
        }

        @Override
        public void run() {
            try {
                if (accumulator == null || StringUtil2.isNullOrEmpty(accumulator.getName())) {
                    return;
                }
                GroupAccumulator wiFiAccumulator;

                // One directory per accumulator name, e.g. <LOG path>/ConnectionInfo.
                final String directory = this.context.getDir("LOG", Context.MODE_PRIVATE).getPath() + "/" + accumulator.getName();
                File ssidDir = new File(directory);
                boolean success = true;
                if (!ssidDir.exists()) {
                    success = ssidDir.mkdir();
                }

                if (success) {
                    final File[] fileList = ssidDir.listFiles();

                    // listFiles gives null when the path is not a readable directory; nothing is
                    // written then.
                    if (fileList == null) {
                        return;
                    }

                    // Caps the directory: at 50 or more files, the 10 oldest go before the new one
                    // is added.
                    if (fileList.length >= 50) {
                        pruneOldFiles(directory);
                    }

                    // Without a NetworkInfo child, the whole accumulator is appended to
                    // OMDiagnostic.xml instead.
                    wiFiAccumulator = this.accumulator.getAccumulator("NetworkInfo");
                    if (wiFiAccumulator == null) {
                        writeDiagnosticLog(context, accumulator);
                        return;
                    }

                    final String ssid = wiFiAccumulator.getValue("ssid");
                    final String deviceTime = this.accumulator.getValue("DeviceTime");
                    final String sessionId = this.accumulator.getValue("baseSessionId");
                    /* check if SSID is null or empty */
                    String newSsid = StringUtil2.isNullOrEmpty(ssid) ? "" : ssid;
                    String newSessionId = StringUtil2.isNullOrEmpty(sessionId) ? "" : sessionId;

                    // The name is <timestamp>-<ssid>-<sessionId>.json. A repeat of the same three
                    // values overwrites the earlier file.
                    final String newFilename = directory + "/" + sanitizeFileName(formatTimestamp(deviceTime) + "-" + AppUtil.invalidCharacterCheck(newSsid) + "-" + newSessionId + ".json");

                    writeToFile(newFilename);

                } else {
                    OmLogger.error("OM.DataAccumulator", "MKDIR result is false!");
                }

            } catch (Exception ex) {
                OmLogger.error("OM.DataAccumulator", ex.getMessage());
            }
        }
    }

    /**
     * Appends one filtered JSON line per call to OMDiagnostic.xml in the LOG directory. A null
     * accumulator writes nothing.
     */
    private void writeDiagnosticLog(Context context, GroupAccumulator accumulator) {
        try {
           if (accumulator != null) {
                final String directory = context.getDir("LOG", Context.MODE_PRIVATE).getPath();
                File file = new File(directory + "/" + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                } else if (file.length() > 2097152L) {
                    file.delete();
                    file.createNewFile();
                }
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                    writer.write(AppUtil.getLogFilteredString(accumulator.toString(), 1));
                    writer.newLine();
                    writer.flush();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            OmLogger.error("OM.DataAccumulator", ex.getMessage());
        }
    }

    /** Add an accumulator
     *
     * @param accumulator the GroupAccumulator to add
     * @result was accumulator successfully added?
     */
    public boolean addAccumulator(GroupAccumulator accumulator) {
        // Returns false for null, for a missing name, or for an already registered name; an
        // existing entry is never overwritten here.
        boolean success = false;

        if (accumulator != null) {
            String name = accumulator.getName();
            if (StringUtil2.isNullOrEmpty(name)) {
                OmLogger.error("OM.DataAccumulator", "Failed to add accumulator as it does not contain a name");
            } else if (accumulators.containsKey(name)) {
                OmLogger.error("OM.DataAccumulator", String.format("Failed to add accumulator %s as it already exists", name));
            } else {
                accumulators.put(name, accumulator);
                OmLogger.info("OM.DataAccumulator", new Object[]{String.format("Added new accumulator %s", name)});
                success = true;
            }
        }
        return success;
    }

    /**
     * Gets the accumulator by name
     * @param name
     * @return an accumulator or null if it does not exist
     */
    public GroupAccumulator getAccumulator(String name){
          return accumulators.get(name);
    }

    /** Remove an accumulator by name
     * 
     * @param name the name of the accumulator to remove
     */
    public void removeAccumulator(String name){
        accumulators.remove(name);
    }

    /** Replace an accumulator in the persisted map. If an accumulator with the given name does not already
     * exists then it will be added.
     * 
     * @param name
     * @param accumulator
     */
    public void replaceAccumulator(String name, GroupAccumulator accumulator) {
        // When the name is absent, the entry is keyed by accumulator.getName(), not by name, and
        // addAccumulator may reject it.
        if (!accumulators.containsKey(name)) {
            addAccumulator(accumulator);
        }
        else {
            accumulators.remove(name);
            accumulators.put(name, accumulator);
            OmLogger.info("OM.DataAccumulator", new Object[]{String.format("replaced %s accumulator with new instance", name)});
        }
    }

    /**
     * Write a copy of the accumulator to log. For the ConnectionInfo accumulator a new thread is
     * created to save it to disk; if its log directory already holds the max allowed number of files
     * then the oldest ones are deleted before saving the new one.
     * @param context : context used to locate the log directory
     * @param accumulator : An accumulator that contains a name
     */
    public void serializeAccumulator(Context context, GroupAccumulator accumulator) {
        if (accumulator == null) {
            return;
        }

        // Cloned so that callers can keep changing the original while the background thread
        // serializes it.
        if (accumulator.getName() != null && accumulator.getName().equals("ConnectionInfo")) {
            /* new thread makes a deep copy */
            new SerializerThread(context, accumulator.clone()).start();
        } else {
            writeDiagnosticLog(context, accumulator.clone());
        }
    }


    /**
     * Runs on the calling thread (run, not start) and does not clone, so the caller must not
     * change the accumulator meanwhile.
     */
    public void serializeSync(Context context, GroupAccumulator accumulator) {
        new SerializerThread(context, accumulator).run();
    }
}
