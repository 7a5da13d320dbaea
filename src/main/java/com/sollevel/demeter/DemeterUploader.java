/*
 * Uploads queued record files from one subdirectory to the configured connection-quality URL, one
 * synchronous HTTP request per file. uploadRecords first trims the directory, then sorts the files
 * oldest first by modification time and sends each regular file until cancelUpload clears the
 * uploading flag. The outer field currentFile is shared with the inner sender: it names the file
 * being sent so that processResponse can delete it after an HTTP 200. A file that fails to send
 * stays in the directory and is tried again on the next uploadRecords call.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class DemeterUploader
{
    private Context context;
    /**
     * Set just before each send and read by SqmHttpSender.processResponse, which deletes this file
     * when the request succeeds.
     */
    private File currentFile = null;
    /**
     * volatile, so a cancelUpload call from another thread is seen by the send loop before it
     * starts the next file.
     */
    private volatile boolean uploading;

    /**
     * Deletes old files. The threshold set the maximum number of files allowed
     * in the folder.
     * 
     * @param list
     * @param path
     * @param threshold
     */
    private int deleteOldFiles(String[] list, String path, int threshold)
    {
        // Name order stands for age. Names built by DemeterRecord.getFileName share a prefix per
        // type and then carry the millisecond stamp, so within one type they sort oldest first.
        // The list is sorted in place. For example, 30 names with threshold 25 gives diff 5: the
        // first five sorted names are deleted and 25 is returned.
        int length = list.length;

        if (length > threshold)
        {
            // delete the oldest files first so sort first
            Arrays.sort(list);

            // how many to delete
            int diff = (length - threshold);

            String[] fileList = Arrays.copyOfRange(list, 0, diff);

            if (fileList.length > 0)
            {
                for (int i = 0; i < fileList.length; i++)
                {
                    File file = new File(path + File.separator + fileList[i]);
                    file.delete();
                    // This is the remaining number of files in the folder.
                    length--;
                }
            }
        }

        return length;
    }

    /**
     * Keep the number of files in the demeter/SQM record folder under control.
     * 
     * @param file
     */
    private void trimDirectory(File file)
    {
        try
        {
            if (file != null && file.exists() && file.isDirectory())
            {
                String[] queuedFileList = file.list();

                // Trimming runs only above 50 entries. Active files are cut to 25, and inactive
                // files may then fill the rest up to 50. For example, 45 active and 15 inactive
                // leave 25 active, and the inactive limit becomes 50 - 25 = 25, so all 15 stay.
                // With 10 active and 45 inactive, left is 10, the inactive limit is 40, and the 5
                // oldest inactive files are deleted.
                if (queuedFileList != null && queuedFileList.length > 50)
                {
                    // there is an acceptable limit on how many files we can
                    // have.
                    // we are set to max out at 50 files.
                    ArrayList<String> mainArray = new ArrayList<String>();
                    ArrayList<String> inactiveFileList = new ArrayList<String>();
                    for (String str : queuedFileList)
                    {
                        // Any name containing DemeterManager.inactiveType is kept apart so that it
                        // never counts against the 25-file active limit.
                        if (str.contains(DemeterManager.inactiveType))
                        {
                            // sort out the inactive files
                            inactiveFileList.add(str);
                            continue;
                        }
                        mainArray.add(str);
                    }

                    // main array is the active files.
                    queuedFileList = mainArray.toArray(new String[mainArray.size()]);

                    // inactive files
                    String[] inactiveFileArray = inactiveFileList
                            .toArray(new String[inactiveFileList.size()]);

                    // delete the old files so that we seek to have 25 active
                    // files.
                    int left = deleteOldFiles(queuedFileList, file.getPath(), 25);

                    // delete inactive files from the dir otherwise we
                    // could be in the queue indefinitely.
                    deleteOldFiles(inactiveFileArray, file.getPath(), (50 - left));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure here only stops the trimming; uploadRecords still goes on to list and
            // send whatever files remain.
            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Close a file
     * 
     * @param file
     */
    private void closeReader(FileReader file)
    {
        if (file != null)
        {
            try
            {
                file.close();
            }
            catch (IOException ioe)
            {
                OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), "IOException: ",
                        ioe.getMessage());
            }
        }
    }

    /**
     * Sorts ascending by lastModified, so uploads go oldest first. Files with equal times keep no
     * particular order. A file that no longer exists reports 0 and sorts to the front.
     */
    private void sortByModified(File[] files)
    {
        try
        {
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File lhs, File rhs)
                {
                    int result = 0;
                    if (lhs.lastModified() > rhs.lastModified())
                    {
                        result = 1;
                    }
                    else if (lhs.lastModified() < rhs.lastModified())
                    {
                        result = -1;
                    }
                    return result;
                }
            });
        }
        catch (Exception e)
        {
            // If the sort fails, the array is left in its current order and the upload goes ahead
            // unsorted.
            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Reads the whole file into memory and wraps it in sqmList tags to form the request body. The
     * send is synchronous, so any deletion on success has finished before this method returns.
     */
    private boolean sendRecordFile(File sqmFile)
    {
        try
        {
            if (!sqmFile.exists())
            {
                // the file is missing. not worth uploading.
                return false;
            }
        }
        catch (SecurityException e)
        {
            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), e.getMessage());
            return false;
        }

        // Sized for the file contents plus room for the two sqmList tags; it is only a starting
        // capacity, and the buffer grows if the file is larger.
        StringBuffer sb = new StringBuffer((int) sqmFile.length() + 100);
        sb.append("<sqmList>");

        FileReader reader = null;
        try
        {
            reader = new FileReader(sqmFile);
            char[] cb = new char[1024];
            int read = 0;
            // read returns -1 at end of file, which ends the loop.
            while ((read = reader.read(cb)) > 0)
            {
                sb.append(cb, 0, read);
            }

            // tag the end of sqmList
            sb.append("</sqmList>");
            // at this point we should have a buffer in memory of the file.
            closeReader(reader);
            // Cleared so that the finally block does not close the same reader a second time; the
            // finally close only matters if reading throws first.
            reader = null;

            // pick up the sqm connection quality url
            ConfigManager configManager = ConfigManager.getInstance(context);
            String url = configManager.getSqmConnectionQualityUrl();
            // A new sender and HTTP client are created for every file, so no client state carries
            // over between uploads.
            SqmHttpSender sender = new SqmHttpSender("ExampleSQM");
            sender.getHttpClient().setContentType("text/xml");
            sender.setPrintStackTrace(false);
            int timeout = 20; // seconds
            // sync is true, so processResponse runs inside this call while currentFile still
            // points at this file.
            sender.sendHttpRequest(url, 1, sb.toString(), true, timeout);
        }
        catch (Exception e)
        {
            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), String.format(
                    "sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }
        finally
        {
            closeReader(reader);
        }

        return false;
    }

    /**
     * Only stops before the next file is started; a request already in progress runs to
     * completion, including deletion on success.
     */
    void cancelUpload()
    {
        uploading = false;
    }

    /**
     * Setting uploading to true at the start means a cancelUpload made before this call has no
     * effect. Entries that are directories are skipped, and a failure on one file does not stop
     * the loop.
     */
    void uploadRecords(String type, String subType)
    {
        try
        {
            uploading = true;
            File rootPath = AppUtil.getSubDirectory(context, type, subType);
            // Trimming runs before listing so that files it deletes are not sent.
            trimDirectory(rootPath);

            if (rootPath != null && rootPath.exists())
            {
                File[] sqmFiles = rootPath.listFiles();
                if (sqmFiles != null && sqmFiles.length > 0)
                {
                    sortByModified(sqmFiles);
                    // Reset so that no file from an earlier run can be deleted by a response
                    // before the first new file is assigned.
                    currentFile = null;
                    for (File f : sqmFiles)
                    {
                        if (!uploading)
                        {
                            // upload has been cancelled
                            OmLogger.info("SMC." + DemeterUploader.class.getSimpleName(),
                                    new Object[]
                                    { "Cancelling upload" });
                            break;
                        }

                        if (f.isDirectory())
                        {
                            // could be the archive folder
                            continue;
                        }
                        // Must be assigned before sendRecordFile, because processResponse deletes
                        // whatever currentFile names when it gets a 200.
                        currentFile = f;
                        sendRecordFile(currentFile);
                    }
                }
            }

        }
        catch (Exception e)
        {
            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Inner class so that processResponse can reach the outer currentFile field.
     */
    private class SqmHttpSender implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public SqmHttpSender(String name)
        {
            httpClient = new OMHttpClient(this, name);
        }

        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest2 req)
        {
            // responses are handled in sendHttpRequest for synchronous requests
        }

        public void processResponse()
        {
            // Only status 200 counts as success. Any other status, including other 2xx codes,
            // leaves the file queued and logs the status and any response body.
            if (httpClient.getStatusCode() == 200)
            {
                try
                {
                    if (currentFile != null)
                    {
                        OmLogger.debug("SMC." + DemeterUploader.class.getSimpleName(),
                                new Object[]
                                { "Successfully sent demeter  record ", currentFile.getName() });
                        // If the delete fails, the file stays in the directory and is sent again
                        // on the next upload run.
                        if (!currentFile.delete())
                        {
                            // failed to delete the file. what to do?
                            OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(),
                                    String.format("Unable to delete %s", currentFile.getName()));
                        }
                    }
                }
                catch (SecurityException e)
                {
                    OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(),
                            String.format("SecurityException %s", e.getMessage()));
                }
                OmLogger.info("SMC." + DemeterUploader.class.getSimpleName(), new Object[]
                { "Successfully sent demeter records" });
            }
            else
            {
                OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(), String.format(
                        "Failed to upload demeter record: HTTP status=%d",
                        httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null)
                {
                    OmLogger.error("SMC." + DemeterUploader.class.getSimpleName(),
                            httpClient.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String url, int requestType, String data, boolean sync,
                int timeoutInSec)
        {
            boolean retval = httpClient.sendHttpRequest(url, requestType,
                    data, sync, 20);
            if (retval)
            {
                OmLogger.info("SMC." + DemeterUploader.class.getSimpleName(), new Object[]
                { "sendHttpRequest return value=", retval });
            }

            if (sync)
            {
                processResponse();
            }
        }

        public void setPrintStackTrace(boolean printStackTrace)
        {
            httpClient.printStackTrace(printStackTrace);
        }
    }

    /**
     * The context is used to find the queue directory and to get the ConfigManager that supplies
     * the upload URL.
     */
    DemeterUploader(Context c)
    {
        context = c;
    }
}
