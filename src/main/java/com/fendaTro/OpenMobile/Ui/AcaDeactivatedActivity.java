/*
 * Shows a blocking screen when the account has been deactivated, with a formatted title, a help
 * message and a button that restarts onboarding through the welcome screen. On first launch, if
 * the stored UI state is not DEACTIVATED, it forwards to StartActivity and finishes instead. The
 * help button resets the stored state to NONE, back only moves the task to the background, and
 * each resume closes the related notification.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.config.AcaPreference;
import com.sollevel.util.OmLogger;

public class AcaDeactivatedActivity extends BaseActivity
{
    private TextView titleView;
    private Button helpActivateButton;
    private RobotoTextView needHelpView;
    private Context appContext;
    private static String LOG_TAG = "OM.AcaDeactivatedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // The stored int is used as an index into AcaUiState.values(), so it must be a valid
        // ordinal; the click handler writes it back with NONE.ordinal().
        AcaMigrationManager.AcaUiState uiState = AcaMigrationManager.AcaUiState.values()[AcaPreference.getAcaUIState(appContext)];
        if (App.isFirstLaunch() && uiState != AcaMigrationManager.AcaUiState.DEACTIVATED)
        {
            Intent i = new Intent(AcaDeactivatedActivity.this, StartActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
            // Returning here skips the layout setup, so none of the view fields are assigned on
            // this path.
            return;
        }

        setTitle(R.string.aca_account_updates, false);
        setContentView(R.layout.aca_deactivated);
        helpActivateButton = (Button) findViewById(R.id.btn_help_activate);
        helpActivateButton.setOnClickListener(helpActivateClickListener);

        // Format the title.
        titleView = (TextView) findViewById(R.id.aca_deactivate_title);
        String titlePattern = getString(R.string.aca_deactivate_title);
        String appName = getString(com.bramevel.ui.R.string.entity_name);
        // The title pattern receives the entity name as its single format argument.
        titleView.setText(String.format(titlePattern, appName));

        // Show needHelp message.
        needHelpView = (RobotoTextView) findViewById(R.id.aca_need_help);
        String helpAddr = UiUtil.getHelpAddress(appContext);
        String needHelpMessage = String.format(getString(R.string.aca_need_help), helpAddr);
        needHelpView.setText(needHelpMessage);
    }

    private View.OnClickListener helpActivateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OmLogger.info(LOG_TAG, "Clicking Help Activate button.");
            launchWelcomeActivity();
            // The state is reset only after the welcome activity has been launched and before this
            // screen finishes, so a later first launch is no longer held on this screen.
            AcaPreference.setAcaUIState(appContext, AcaMigrationManager.AcaUiState.NONE.ordinal());
            AcaDeactivatedActivity.this.finish();
        }
    };

    private void launchWelcomeActivity()
    {
        OmLogger.info(LOG_TAG, "launch WelcomeActivityEx activity");
        WelcomeLauncher welcomeLauncher = new WelcomeLauncher();
        welcomeLauncher.startActivity(AcaDeactivatedActivity.this);        
    }
    
    @Override
    public void onBackPressed()
    {
        // No back allowed. Background the activity instead of finish.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume() runs, so the inherited flag is already false when the
        // base class resumes.
        refreshOnResume = false;
        super.onResume();
        ((App)getApplicationContext()).closeAcaNotification();
    }
}
