package com.sollevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.jsonlog.network.NetworkLog;
import com.sollevel.permission.PermissionManager;

public class OmLogger {
    private static CopyableFile     logFile;
    private static CopyableFile     backupLogFile;
    private static PrintWriter      logWriter             = null;
    private static CopyableFile     tsLogFile;
    private static CopyableFile     backupTsLogFile;
    private static PrintWriter      tsLogWriter           = null;
    // Files
    public  static String           smartLogFile1 = "smartlog1.json";
    public  static String           smartLogFile2 = "smartlog2.json";
    public static String tempLogFile1="temp_log1.json";
    public static String tempLogFile2="temp_log2.json";
    public static String tempTsLogFile1="temp_ts_log1.json";
    public static String tempTsLogFile2="temp_ts_log2.json";
    public static String troubleshootFile1="troubleshoot1.json";
    public static String troubleshootFile2="troubleshoot2.json";
    // Log levels
    private static int              logLevel              = Log.DEBUG;
    private static Context          context;
    // log variables
    private static int logCount = 0;
    private static SimpleDateFormat dateFormat            = new SimpleDateFormat("", Locale.US);
    // troubleshoot variables
    private static int              tsLogCount            = 0;
    private static TextToSpeech     textToSpeech;
    private static char levelToChar(int level) {
        if (level >= Log.VERBOSE && level <= Log.ERROR) {
            return ""
                    .charAt(level);
        }
        return '?';
    }
    private static JSONObject buildJsonEntry(int level, String tag, String message, String methodName,Date date, int mode)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("",dateFormat.format(date));
        String header = levelToChar(level) + " [" + android.os.Process.myPid() + "-" + (String.valueOf(Thread.currentThread().getId())) +
                "-" + Thread.currentThread().getName() + "] " + tag;

        if (mode != 0 && (mode == 1 || mode == 3 || mode == 2)) {
            String type = levelToString(mode);
            jsonObject.put("", type);
        }
        jsonObject.put("",header);
        if (!StringUtil2.isNullOrEmpty(methodName))
        {
            jsonObject.put("", methodName);
        }
        jsonObject.put("", message);
        return jsonObject;
    }
    // Opens the troubleshoot log writer on the more recently modified of the two troubleshoot files
    private static void openTroubleshootLog(Context context)
 {

        File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
        CopyableFile logFile1 = new CopyableFile(parentDir + "/" + troubleshootFile1);
        CopyableFile logFile2 = new CopyableFile(parentDir + "/" + troubleshootFile2);
        try {
            if ((logFile1.lastModified() >= logFile2.lastModified())) {
                tsLogFile = logFile1;
                backupTsLogFile = logFile2;
            } else {
                tsLogFile = logFile2;
                backupTsLogFile = logFile1;
            }
            tsLogWriter = new PrintWriter(new FileWriter(tsLogFile, true));
        } catch (Exception e) {
            e("OM.Log", "Error opening troubleshoot log file " + e.getMessage());
        }
    }
    // Appends the lines containing the keyword (all lines if the keyword is empty)
    private static void appendMatchingLines(String keyword, File logFile, StringBuilder fileLines)
            throws IOException {
        if (fileLines != null) {
            int numLines = 0;
            BufferedReader breader = new BufferedReader(new FileReader(logFile));
            try {
                for (String line = breader.readLine(); line != null; line = breader.readLine()) {
                    numLines++;
                    if (keyword.isEmpty() || line.contains(keyword))
                        fileLines.append(line + "\n");
                    if (numLines % 100 == 0)
                        Thread.yield();
                }
            } finally {
                breader.close();
            }
        }
    }
    private static void renameLogFile(String fileDirectory,String oldFile,String newFile)
    {
        File fileOld = new File(fileDirectory + File.separator + oldFile);
        if (fileOld.exists())
        {
            File fileNew = new File(fileDirectory + File.separator + newFile );
            fileOld.renameTo(fileNew);
            fileOld.delete();
        }
    }
    public static void wtf(String tag, Object ... objects)
    {
        log(Log.ASSERT,tag,"",objects);
    }
    private static String levelToString(int level)
    {
        String levelString;
        switch (level)
        {
            case 1:
                levelString = "";
                break;
            case 2:
                levelString = "";
                break;
            case 3:
                levelString = "";
                break;
            default:
                levelString = "?";
        }
        return levelString;
    }
    //Closes troubleshootLogger print writer
    private static void closeTroubleshootLog() {
        if (tsLogWriter != null) {
            try {
                tsLogWriter.flush();
                tsLogWriter.close();
            } catch (Exception e) {
                e("OM.Log", e.getMessage());
            }
            tsLogWriter = null;
        }
    }

    /**
     * Opens the log writer on the more recently modified of the two log files
     */
    private static void openLogFile(Context context) {
        File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
        CopyableFile logFile1 = new CopyableFile(parentDir + "/" + smartLogFile1);
        CopyableFile logFile2 = new CopyableFile(parentDir + "/" + smartLogFile2);
        try {
            if ((logFile1.lastModified() >= logFile2.lastModified())) {
                logFile = logFile1;
                backupLogFile = logFile2;
            } else {
                logFile = logFile2;
                backupLogFile = logFile1;
            }
            logWriter = new PrintWriter(new FileWriter(logFile, true));
        } catch (Exception e) {
            Log.e("OM.Log", "Error opening log file " + e.getMessage());
        }

        try {
            deleteOldLogFiles(context);
        } catch (Exception e) {
            Log.e("OM.Log", "Error deleting old log files " + e.getMessage());
        }
    }
    //every 100 entries flushes the troubleshoot log and switches files once it exceeds 1 MB
    private static void rotateTsLogIfNeeded() throws IOException {
        tsLogCount++;
        if (tsLogCount % 100 == 0) {
            OmLogger.tsLogWriter.flush();
            if (OmLogger.tsLogFile.length() > 1000000) {
                OmLogger.tsLogWriter.close();
                CopyableFile tmpLogFile = OmLogger.tsLogFile;
                OmLogger.tsLogFile = backupTsLogFile;
                backupTsLogFile = tmpLogFile;
                OmLogger.tsLogWriter = new PrintWriter(new FileWriter(OmLogger.tsLogFile, false));
            }
        }
    }

    private static void deleteOldLogFiles(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!prefs.getBoolean("old_logs_deleted", false)) {
            File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
            String path = parentDir.getAbsolutePath();
            deleteLogFile(path + File.separator + "om1.txt");
            deleteLogFile(path + File.separator + "om2.txt");
            deleteLogFile(path + File.separator + "ds1.txt");
            deleteLogFile(path + File.separator + "ds2.txt");
            deleteLogFile(path + File.separator + "troubleshoot1.LOG");
            deleteLogFile(path + File.separator + "troubleshoot2.LOG");
            deleteLogFile(path + File.separator + "ConnectionInfo");
            deleteLogFile(path + File.separator + "OMDiagnostic.xml");

            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("old_logs_deleted", true);
            e.commit();
        }

        PermissionManager pm = PermissionManager.getInstance(context);

        if (pm.hasStoragePermission()) {
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            CopyableFile file;
            try {
                file = new CopyableFile(storagePath + File.separator + "Logs.zip");
                file.delete();
                file = new CopyableFile(storagePath + File.separator + "OM.zip");
                file.delete();
            } catch (Exception e) {
                OmLogger.e("OM.Log", e.getMessage());
            }
        }
    }
    //close log
    public static void close() {
        if (logWriter != null) {
            try {
                closeTroubleshootLog();
                logWriter.flush();
                logWriter.close();
            } catch (Exception e) {
                Log.e("OM.Log", e.getMessage());
            }
            logWriter = null;
        }
    }
    /**
     * Initializes the logger and the JSON logs and opens the log files.
     *
     * @param context
     * @param createTroubleshootLog : True if the troubleshoot log should be opened
     */
    public static void createInstance(Context context, boolean createTroubleshootLog) {
        OmLogger.context = context;
        ConnectionLog.createInstance(context);
        ActivationLog.createInstance(context);
        NetworkLog.createInstance(context);
        DeviceEventLog.createInstance(context);
        openLogFile(context);
        if (createTroubleshootLog)
            openTroubleshootLog(context);
    }
    //create temp log files
    public static synchronized void createTempLogFiles()
    {
        flush();
        File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
        String path = parentDir.getAbsolutePath();

        //create temp files
        renameLogFile(path,smartLogFile1,tempLogFile1);
        renameLogFile(path,smartLogFile2,tempLogFile2);
        logCount=0;
        openMainLogFiles();

    }
    public static void createTempTSLogFiles()
    {
        flushTS();
        File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
        String path = parentDir.getAbsolutePath();
        renameLogFile(path,troubleshootFile1,tempTsLogFile1);
        renameLogFile(path,troubleshootFile2,tempTsLogFile2);
        tsLogCount=0;
        openTroubleshootFiles();
    }
    private static void openMainLogFiles()
    {
        File parentDir = context.getDir("LOG", Context.MODE_PRIVATE);
        String path = parentDir.getAbsolutePath();
        logFile = new CopyableFile(path + File.separator + smartLogFile1);
        backupLogFile = new CopyableFile(path + File.separator + smartLogFile2);
        try {
            logWriter = new PrintWriter(new FileWriter(logFile,true));
        } catch (IOException e) {
            OmLogger.e("OM.Log",e.getMessage());
        }
    }
    /**
     * Write the log message as DEBUG if the log level is DEBUG or lower.
     * This method supports SSID filtering for the logs.
     * @param ssid : ssid for the network on which the event is occurred
     * @param tag  : Tag the log
     * @param parameters : The message/s that needs to be logged
     */
    public static void d(int ssid,String tag,Object... parameters) {
        if (isLoggable(Log.DEBUG)) {
            String message = getConcatenatedString(parameters);
            message = AppUtil.getLogFilteredString(message, ssid);
            log(Log.DEBUG, tag, "", message, ssid);
        }
    }

    public static void d(String tag,Object... parameters){
        log(Log.DEBUG,tag,"",parameters);
    }
    //delete log file
    public static void deleteLogFile(String filePath){
        try {
            CopyableFile file = new CopyableFile(filePath);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            OmLogger.e("OM.Log", e.getMessage());
        }
    }
    // Reopens the troubleshoot log writer on the first troubleshoot file
    private static void openTroubleshootFiles()
    {
        File parentDir=context.getDir("LOG",Context.MODE_PRIVATE);
        String path =parentDir.getAbsolutePath();

        tsLogFile = new CopyableFile(path + File.separator + troubleshootFile1);
        backupTsLogFile = new CopyableFile(path + File.separator + troubleshootFile2);
        try
        {
            tsLogWriter = new PrintWriter(new FileWriter(tsLogFile, true));
        }
        catch (IOException e)
        {
            OmLogger.e("OM.Log",e.getMessage());
        }
    }
    /**
     * Writes the log message as ERROR (if the log level is ERROR or lower)
     *
     * @param tag        : Tags the log message
     * @param parameters : The message/s that needs to be logged
     */
    public static void e(String tag,Object... parameters)
    {
        log(Log.ERROR,tag,"",parameters);
    }
    private static synchronized void rotateLogIfNeeded() throws IOException {
        logCount++;
        if (logCount % 100 == 0) {
            OmLogger.logWriter.flush();
            if (OmLogger.logFile.length() > 2000000) {
                OmLogger.logWriter.close();
                CopyableFile tmpLogFile = OmLogger.logFile;
                OmLogger.logFile = backupLogFile;
                backupLogFile = tmpLogFile;
                OmLogger.logWriter = new PrintWriter(new FileWriter(OmLogger.logFile, false));
            }
        }
    }
    //    flushes log
    public static void flush(){
        if (logWriter != null) {
            logWriter.flush();

        }
    }
    //    flushes troubleshoot log
    public static void flushTS(){
        if (tsLogWriter!=null){
            tsLogWriter.flush();
        }
    }
    /**
     * Concatenate the parameters and return the string.
     *
     * @param objects : Objects to be logged
     * @return String : The concatenated string of all the parameters
     */
    public static String getConcatenatedString(Object... objects) {
        StringBuilder sbStr = new StringBuilder();
        if (objects != null) {
            for (Object obj : objects) {
                if (obj != null) {
                    sbStr.append(obj).append(" ");
                } else {
                    sbStr.append("<null>").append(" ");
                }
            }
        } else {
            sbStr.append("<null>").append(" ");
        }
        return sbStr.toString();
    }
    public static String getFilteredLogLines(String filter) throws IOException {
        flush();
        File files[] = {logFile};
        StringBuilder fileLines = new StringBuilder();
        for (File logFile : files) {
            appendMatchingLines(filter, logFile, fileLines);
        }
        return fileLines.toString();
    }
    //get log level
    public static int getLogLevel()
    {
        return logLevel;
    }
    public static String getStackTraceString(Exception e )
    {
        return Log.getStackTraceString(e);
    }
    // get the tag for given object
    public static String getTag(Object object)
    {
        String tag = object.getClass().getName();
        int lastDot = tag.lastIndexOf(".");
        if(lastDot != -1)
            tag = tag.substring(lastDot+1);
        return ""+tag;
    }
    /**
     * Write the log message as INFO level.
     * This method supports SSID filtering for the logs.
     * @param ssid
     * @param tag
     * @param parameters
     */
    public static void i(int ssid, String tag, Object... parameters) {
        String message = getConcatenatedString(parameters);
        message = AppUtil.getLogFilteredString(message, ssid);
        log(Log.INFO, tag, "", message, ssid);
    }

    public static void i(String tag,Object... parameters){
        log(Log.INFO,tag,"",parameters);
    }
    /**
     * Check if the log specified by the input logLevel should be written in to the log.
     * The level must be at least the configured logLevel; level 8 turns logging off.
     *
     * @param logLevel : The log level as been asked to be written to the log
     * @return : True if the statement is to be logged otherwise False
     */
    public static boolean isLoggable(int logLevel) {
        return logLevel >= OmLogger.logLevel && logLevel != 8 && OmLogger.logLevel != 8;
    }
    /**
     * The log statement is written to the log file if the log level is loggable.
     *
     * @param logLevel:   The level of the message
     * @param tag         : Tag added to the message
     * @param methodName  : Additional information to the message
     * @param strString   : The message to be written to the log
     * @param logger_mode :The mode in which the log is to be written.
     */
    public static synchronized void log(int logLevel, String tag, String methodName, String strString, int logger_mode) {
        try {
            if (isLoggable(logLevel)) {
                if (strString == null) {
                    strString = "";
                }
                Log.println(logLevel, tag, strString);
                if (OmLogger.logWriter != null) {
                    Date date = new Date();
                    JSONObject jsonToLog = buildJsonEntry(logLevel, tag, strString, methodName, date, logger_mode);

                    logWriter.println(jsonToLog);
                    rotateLogIfNeeded();
                } else
                {
                    Log.println(logLevel, "", "File handle is null");
                }
            }
        } catch (Exception e)
        {
            Log.println(logLevel, "", tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
        }
    }
    /**
     * The log statement is written to the log file if the log level is loggable.
     * @param logLevel : The level of the message
     * @param tag      :Tag added to the message
     * @param extras:Additional information to the message
     * @param parameters :The object message/s to be written to the log
     */
    public static synchronized void log(int logLevel, String tag, String extras,Object... parameters) {
        if (isLoggable(logLevel)) {
            String concatenatedString = getConcatenatedString(parameters);
            log(logLevel, tag, extras, concatenatedString, 0);
        }
    }
    public static void logEx( int level, String tag, Object ... array)
    {
        log(level,tag, "", getConcatenatedString(array));
    }
    //    TroubleShoot
    public static synchronized void logTS(int logLevel, boolean logToAll, String tag, String extras, String message)
    {
        logTS(logLevel,logToAll,tag,extras,message,0);
    }
    public static synchronized void logTS(int logLevel,boolean logToAll,String tag,String extras,String message,int SSID)
    {
        try
        {
            if(logToAll)
            {
                log(logLevel,tag,"",message);
            }
            if(isLoggable(logLevel) && tsLogWriter !=null)
            {
                if (message == null)
                    message = "";
                Log.println(logLevel, tag, message);
                Date date = new Date();
                JSONObject jsonToLog=buildJsonEntry(logLevel,tag,message,extras,date,SSID);
                if(OmLogger.tsLogWriter!=null)
                {
                    tsLogWriter.println(jsonToLog.toString()+",");
                    rotateTsLogIfNeeded();
                }
            }
        } catch (Exception e)
        {
            Log.println(logLevel, "", tag + "(" + Thread.currentThread().getId() + ") log exception " + e.getMessage());
        }
    }
    public static synchronized void logui(int logLevel, String tag, String extras, Object... tmpArray) {
        if (isLoggable(logLevel)) {
            String strString = "";
            strString += getConcatenatedString(tmpArray);
            int logger_mode = 0;
            log(logLevel, tag, extras, strString, logger_mode);
        }
    }
    //set log level
    public static void setLogLevel(int level){
        logLevel=level;
        i("OM.Log", "setting log level to " + Integer.toString(logLevel));
        if (logLevel == Log.VERBOSE) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setPitch((float) 1.2);
                        textToSpeech.setSpeechRate((float) 0.8);
                    }
                }
            });
        } else {
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
        }
    }
    public static void ui(String tag, Object... parameters) {
        logui(Log.INFO, tag, "", parameters);
    }
    public static void v(String tag,Object... parameters)
    {
            log(Log.VERBOSE,tag,"",parameters);
    }
    public static void w(String tag,Object... parameters){
        log(Log.WARN,tag,"",parameters);
    }

    public static void info(String tag, Object... parameters) { i(tag, parameters); }
    public static void error(String tag, Object... parameters) { e(tag, parameters); }
    public static void debug(String tag, Object... parameters) { d(tag, parameters); }
    public static void warn(String tag, Object... parameters) { w(tag, parameters); }
    public static void verbose(String tag, Object... parameters) { v(tag, parameters); }
    public static void uiInfo(String tag, Object... parameters) { ui(tag, parameters); }
    public static void infoFiltered(int ssid, String tag, Object... parameters) { i(ssid, tag, parameters); }
    public static void debugFiltered(int ssid, String tag, Object... parameters) { d(ssid, tag, parameters); }
}
