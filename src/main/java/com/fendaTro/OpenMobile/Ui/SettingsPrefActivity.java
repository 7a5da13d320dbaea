/*
 * Base activity for preference screens. It supplies two preference types whose titles wrap and
 * whose summaries show up to ten lines ending in an ellipsis, plus factory methods that build them
 * with a title and summary. onResume and onPause report this activity's visibility to
 * AppVisibilityHelper.
 */
package com.fendaTro.OpenMobile.Ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.visibility.AppVisibilityHelper;

/**
 * This is the parent class for the settings and notifications settings activities
 *
 */
public class SettingsPrefActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    /**
     * Plain preference whose row shows a multi-line title and a summary of up to ten lines.
     */
    protected class IntentPreference extends Preference
    {
        IntentPreference(Context context)
        {
            super(context);
        }

        protected void onBindView(View view)
        {
            super.onBindView(view);
            // Views are looked up by the platform's standard title and summary ids; a row layout
            // without them is left as it is.
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            if (titleView != null)
            {
                titleView.setSingleLine(false);
            }
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
            if (summaryView != null)
            {
                summaryView.setMaxLines(10);
                summaryView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    @SuppressLint("NewApi")
    protected class NotificationSwitchPreference extends SwitchPreference
    {
        /**
         * Uses the nl_wifi_on and nl_wifi_off strings as the switch's on and off labels.
         */
        public NotificationSwitchPreference(Context context)
        {
            super(context);
            setSwitchTextOn(R.string.nl_wifi_on);
            setSwitchTextOff(R.string.nl_wifi_off);
        }

        protected void onBindView(View view)
        {
            super.onBindView(view);
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            if (titleView != null)
            {
                titleView.setSingleLine(false);
            }
            TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
            if (summaryView != null)
            {
                summaryView.setMaxLines(10);
                summaryView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Builds a wrapping preference that starts intent i when tapped, as a Preference with an
     * intent does.
     */
    protected Preference createIntentPreference(String title, String summary, Intent i)
    {
        Preference pref = new IntentPreference(this);
        pref.setIntent(i);

        pref.setTitle(title);
        pref.setSummary(summary);
        return pref;
    }

    /**
     * The key names the shared-preferences entry where the switch state is stored.
     */
    protected Preference createNotificationSwitchPreference(String key, String title, String summary)
    {
        Preference pref = new NotificationSwitchPreference(this);
        pref.setKey(key);
        pref.setTitle(title);
        pref.setSummary(summary);
        return pref;
    }

    /**
     * Fills the format placeholder in summary with value; for example, "Every %s" with "5 minutes"
     * gives "Every 5 minutes".
     */
    protected String getSummary(String summary, String value)
    {
        return String.format(summary, value);
    }

    @Override
    protected void onResume()
    {
        // Visibility is set to true before the base onResume runs, and to false before the base
        // onPause runs.
        AppVisibilityHelper.setActivityVisibilityState(true);
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        AppVisibilityHelper.setActivityVisibilityState(false);
        super.onPause();
    }
}
