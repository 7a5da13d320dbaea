/*
 * Builds one queued diagnostic record. The payload is wrapped in a diag XML document, preceded by
 * optional extAttr1 to extAttr5 elements read from the base class's attribute map, and the record
 * also supplies file paths under the "Demeter" directories. The static testMode flag is shared by
 * every instance and is written into each formatted record's dbsave attribute. setRecType should
 * be called before either file-name method, because recType is part of both names.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.sqm.SqmBaseRecord;
import com.sollevel.sqm.SqmRecord;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;

import java.io.File;

class DemeterRecord extends SqmBaseRecord implements SqmRecord
{
    /**
     * Static and shared by all records; a change through setTestMode affects every record
     * formatted afterwards, including ones already created.
     */
    private static boolean testMode;
    /**
     * Stays null until setRecType is called; string concatenation then puts the text "null" into
     * the file names.
     */
    private String recType;
    /**
     * Inserted as-is between the payload tags, so it must already be valid XML content.
     */
    private String payload;

    public static void setTestMode(boolean mode)
    {
        testMode = mode;
    }

    /**
     * Missing or empty values add nothing. For example, extAttr3 = "abc" appends
     * "<extAttr3>abc</extAttr3>" plus a newline, while extAttr3 = "" appends no element.
     */
    protected void addAttribute(StringBuffer buffer, String attrName)
    {
        String attrValue = getAttribute(attrName);

        if (attrValue != null && attrValue.length() > 0)
        {
            buffer.append(String.format("<%s>%s</%s>\n", attrName, attrValue, attrName));
        }
    }

    public DemeterRecord(String payload)
    {
        this.payload = payload;
    }

    @Override
    public boolean appendFile()
    {
        return true;
    }

    @Override
    public boolean containsAttribute(String attrName)
    {
        return containsKey(attrName);
    }

    /**
     * The extAttr elements come first, in order 1 to 5, then the payload element. If an exception
     * is thrown before the diag string is assigned, the method returns null.
     */
    public String formatDemeterRecordFields()
    {
        StringBuffer sb = new StringBuffer(1024);
        String xmlFmt = null;
        try
        {
            addAttribute(sb, "extAttr1");
            addAttribute(sb, "extAttr2");
            addAttribute(sb, "extAttr3");
            addAttribute(sb, "extAttr4");
            addAttribute(sb, "extAttr5");

            // The timestamp is taken when the record is formatted, not when it was created, so
            // formatting the same record twice gives different values.
            String fmt = "<payload payloadType=\"demeter\" version=\"15\" timestamp=\"" +
                    System.currentTimeMillis() + "\" dbsave=\"" + Boolean.toString(testMode) +
                    "\">" + payload + "</payload>";

            xmlFmt = "<diag version=\"1\">" + sb + fmt + "</diag>";

            OmLogger.info("DemeterRecord", new Object[]
            { xmlFmt });
        }
        catch (Exception e)
        {
            OmLogger.error("DemeterRecord", e.getMessage());
        }

        return xmlFmt;
    }

    @Override
    public String getAtrributeValue(String attrName)
    {
        return getAttribute(attrName);
    }

    @Override
    public String getFileName(Context context)
    {
        String fileName = null;
        File subDir = AppUtil.getSubDirectory(context, "Demeter", "Queued/Records");

        // For example, recType "session" at millisecond 1000 gives demeter_session_1000.xml.
        fileName = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
        File file = new File(subDir, fileName);
        // Repeats until the clock moves to a millisecond whose name is not yet taken; the loop
        // spins without sleeping.
        while (file.exists()) // highly unlikely, but still check
        {
            fileName = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
            file = new File(subDir, fileName);
        }

        return file.toString();
    }

    @Override
    public String getFormattedRecord(Context context)
    {
        return formatDemeterRecordFields();
    }

    @Override
    public String getRecType()
    {
        return recType;
    }

    @Override
    public String getSQMLogFileName(Context context)
    {
        // There is one fixed log file per record type in the app-private "Demeter" directory,
        // unlike the per-record timestamped queue files.
        File demeterDir = context.getDir("Demeter", Context.MODE_PRIVATE);
        return new File(demeterDir, "demeter_" + recType + ".xml").toString();
    }

    @Override
    public String getSubRecType()
    {
        return null;
    }

    public void setRecType(String type)
    {
        this.recType = type;
    }

}
