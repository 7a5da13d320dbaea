/*
 * Builds a plain-text diagnostic report from sections joined in a fixed order: device info,
 * application prefs, running tasks, memory, network list store, config, user prefs, and running
 * tasks again. Each section helper returns its own string with "### " headers and newline endings.
 */
package com.fendaTro.OpenMobile;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.UserPreferences;

import java.util.List;

public class DebugInfo
{
    private static final String EOLN = "\n";
    private static final String KB = "kb";

    private static String getMemorySection()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("### Memory Info").append(EOLN);

        // Fills a MemoryInfo for the current process and reports only its total PSS, in kilobytes.
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        sb.append(memInfo.getTotalPss()).append(" ").append(KB).append(EOLN);

        return sb.toString();
    }

    private static String getRunningTasksSection(Context context)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("### Running Tasks").append(EOLN);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Requests at most one task. Only an exact single result is described; otherwise the
        // section is just its header and a blank line.
        List<RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() == 1)
        {
            RunningTaskInfo task = tasks.get(0);
            sb.append(String.format("top: %s base: %s numActivities: %d numRunning: %d", task.topActivity.getShortClassName(), task.baseActivity.getShortClassName(), task.numActivities, task.numRunning));
        }
        sb.append(EOLN);

        return sb.toString();
    }

    private static String getDeviceInfoSection(Context context)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("### DEVICE INFO").append(EOLN);

        // The product label comes from a resource, and the version line appends the internal
        // version number in brackets.
        sb.append(String.format("OS version: %s" + EOLN + "Manufacturer: %s" + EOLN + "Model: %s" + EOLN + context.getString(R.string.target_class) + " version: %s" + EOLN,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL,
                App.getProductVersion(context) + " [" + context.getString(R.string.ipass_internal_version_number) + "]"));

        return sb.toString();
    }

    /**
     * The section order is fixed, and the running-tasks section appears both near the start and at
     * the end.
     */
    public static String getDebugInfo(Context context)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(getDeviceInfoSection(context));
        sb.append(ApplicationPrefs.getInstance(context).toString());
        sb.append(getRunningTasksSection(context));
        sb.append(getMemorySection());
        sb.append(NetworkListStore.getInstance(context).toString());
        sb.append(ConfigManager.getInstance(context).toString());
        sb.append(UserPreferences.getInstance(context).toString());
        sb.append(getRunningTasksSection(context));

        return sb.toString();
    }
}
