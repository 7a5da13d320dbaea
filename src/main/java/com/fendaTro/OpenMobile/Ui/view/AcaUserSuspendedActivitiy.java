package com.fendaTro.OpenMobile.Ui.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.BaseActivity;
import com.fendaTro.OpenMobile.Ui.UiUtil;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

/**
 * Blocking screen for a suspended account, opened by AcaCallbackHandler when the server reports
 * the device registration state 3 (or from its notification). Back is disabled; the screen is
 * left when the server reports the account registered again (the dialog of that state leads to
 * the networks screen and clears this task).
 */
public class AcaUserSuspendedActivitiy extends BaseActivity
{
    private static String LOG_TAG = "OM.AcaUserSuspendedActivity";

    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        OmLogger.info(LOG_TAG, "account suspended screen");

        setTitle(R.string.aca_account_updates, false);
        setContentView(R.layout.aca_user_suspended);

        String appName = getString(com.bramevel.ui.R.string.entity_name);
        TextView titleView = (TextView) findViewById(R.id.aca_suspended_title);
        titleView.setText(getString(R.string.aca_suspended_title, appName));

        TextView descriptionView = (TextView) findViewById(R.id.aca_suspended_description);
        descriptionView.setText(R.string.aca_suspended_description);

        RobotoTextView needHelpView = (RobotoTextView) findViewById(R.id.aca_need_help);
        needHelpView.setText(String.format(getString(R.string.aca_need_help), UiUtil.getHelpAddress(appContext)));
    }

    @Override
    public void onBackPressed()
    {
        // No back allowed while suspended. Background the activity instead of finish.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onResume()
    {
        refreshOnResume = false;
        super.onResume();
        ((App) getApplicationContext()).closeAcaNotification();
    }
}
