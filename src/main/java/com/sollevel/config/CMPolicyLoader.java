/*
 * Reads a policy XML file into a LogUploadPolicyParser and exposes the error codes that parser
 * collects. initialize clears the held list and then streams the file through the parser. Calling
 * getCommonErrors afterwards returns the parser's own list.
 */
package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.sollevel.util.OmLogger;

public class CMPolicyLoader
{

    public static final ConfigFileName globalPolicyFile = new ConfigFileName("GlobalCMPolicy", "XML");
    private List<Integer> commonErrors;
    private String logTag = CMPolicyLoader.class.getName();
    LogUploadPolicyParser logUploadParser;

    public CMPolicyLoader()
    {
        commonErrors = new ArrayList<Integer>();
        logUploadParser = new LogUploadPolicyParser();
    }

    public List<Integer> getCommonErrors()
    {
        // The field is replaced by the parser's list itself, so from then on both names point to
        // one list and a later initialize clears the codes the parser gathered.
        return commonErrors = logUploadParser.getTempErrorsList();
    }

    public void initialize(File aPolicyFile)
    {

        commonErrors.clear();
        loadPolicyFile(aPolicyFile);
    }

    private void loadPolicyFile(File aPolicyFile)
    {
        FileInputStream cm_policy = null;
        // A null or missing file is skipped without logging, leaving the error list as it was
        // after clearing.
        if (aPolicyFile != null)
        {
            if (aPolicyFile.exists())
            {
                try
                {
                    cm_policy = new FileInputStream(aPolicyFile);
                    logUploadParser.readXML(cm_policy);

                }
                catch (Exception e)
                {
                    OmLogger.error(logTag, "Exception:", e.getMessage());
                }
                finally
                {
                    closeStream(cm_policy);
                }
            }
        }
    }

    private void closeStream(FileInputStream policy)
    {
        if (policy != null)
        {
            try
            {
                policy.close();
            }
            catch (IOException e)
            {
                OmLogger.error(logTag, "IOException:", e.getMessage());
            }
        }
    }
}
