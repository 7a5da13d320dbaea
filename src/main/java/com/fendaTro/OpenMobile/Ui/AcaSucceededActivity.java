/*
 * Shows the final success screen of the ACA flow. On first launch it redirects to StartActivity
 * unless the stored ACA UI state is SUCCEEDED; otherwise it shows a title with the entity name and
 * a help line. The Got it button resets the stored state to NONE, starts NetworksActivity as the
 * root of a fresh task and finishes this screen.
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
import com.sollevel.aca.AcaMigrationManager.AcaUiState;
import com.sollevel.config.AcaPreference;
import com.sollevel.util.OmLogger;

public class AcaSucceededActivity extends BaseActivity
{
    private static final String TAG = "OM.AcaSucceededActivity";

    private Context context;
    private TextView titleView;
    private Button gotItButton;
    private RobotoTextView helpView;

    /**
     * Launches the NetworksActivity in a new, cleared task.
     */
    @Override
    protected void launchNetworksActivity()
    {
        OmLogger.info(TAG, "launch networks activity");
        Intent intent = new Intent(this, NetworksActivity.class);
        // CLEAR_TASK with NEW_TASK removes the activities already in the task, so Back from
        // NetworksActivity does not lead to the ACA screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // The stored int indexes AcaUiState.values(), so it must be a valid ordinal.
        AcaUiState uiState = AcaUiState.values()[AcaPreference.getAcaUIState(context)];
        // Example: a first launch with state SUCCEEDED shows the screen, and a first launch with
        // any other state redirects.
        if (App.isFirstLaunch() && uiState != AcaUiState.SUCCEEDED)
        {
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        else
        {
            setTitle(R.string.aca_account_updates, false);
            setContentView(R.layout.aca_succeeded);
            gotItButton = (Button) findViewById(R.id.btn_got_it);
            gotItButton.setOnClickListener(gotItClickListener);
            titleView = (TextView) findViewById(R.id.aca_success_title);
            String updatedTitle = String.format(getString(R.string.aca_success_title),
                    getString(com.bramevel.ui.R.string.entity_name));
            titleView.setText(updatedTitle);
            helpView = (RobotoTextView) findViewById(R.id.aca_need_help);
            helpView.setText(String.format(getString(R.string.aca_need_help), UiUtil.getHelpAddress(context)));
        }
    }

    private View.OnClickListener gotItClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OmLogger.info(TAG, "Clicking got it button.");
            // Resetting to NONE ends the stored flow state, so on a first launch this screen would
            // now redirect instead of showing.
            AcaPreference.setAcaUIState(context, AcaUiState.NONE.ordinal());
            launchNetworksActivity();
            finish();
        }
    };

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume() so the value is already set when the base class runs its
        // own resume.
        refreshOnResume = false;
        super.onResume();

        App app = (App) getApplicationContext();
        // closing the ACA notification
        app.closeAcaNotification();
    }
}
