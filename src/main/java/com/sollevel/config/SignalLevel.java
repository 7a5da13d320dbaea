/*
 * Holds one signal-strength band read from the threshold XML: Min and Max bounds kept as strings,
 * notification and message IDs, and the error names the band applies to, with errorIncludeList
 * deciding whether a given error falls under the band.
 */
package com.sollevel.config;

import java.util.ArrayList;

import com.sollevel.util.StringUtil2;

public class SignalLevel
{
    private String min = "";
    private String max = "";
    private String type = "";
    private String notificationId = "";
    private String messageId = "";
    /**
     * Public and mutable so the threshold parser in this package can append Error texts directly.
     */
    public ArrayList<String> includedErrors = new ArrayList<String>();

    /**
     * Package-private, so instances are created from within this package.
     */
    SignalLevel()
    {
    }

    // A missing or empty list includes every error
    public boolean errorIncludeList(String cmError)
    {
        boolean isExist = false;
        boolean isEmpty = true;
        String errorStr;

        if(null != includedErrors)
        {
            // A list that holds only empty strings is not empty yet matches nothing, because blank
            // entries are skipped, e.g. [""] returns false for any error.
            isEmpty = (0 == includedErrors.size()? true : false);

            for (int count = 0; count < includedErrors.size(); count++)
            {
                errorStr = includedErrors.get(count);
                if(!StringUtil2.isNullOrEmpty(errorStr))
                {
                    // Matching ignores case, so "e1" matches an "E1" entry.
                    if (errorStr.equalsIgnoreCase(cmError))
                    {
                        isExist = true;
                        break;
                    }
                }
            }
        }
        return (isExist || isEmpty);
    }

    public void setMin(String min)
    {
        this.min = min;
    }

    public String getMin()
    {
        return min;
    }

    public void setMax(String max)
    {
        this.max = max;
    }

    public String getMax()
    {
        return max;
    }

    public void setNotificationId(String notificationId)
    {
        this.notificationId = notificationId;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }
}
