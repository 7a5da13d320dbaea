/*
 * Introduces the updated account process and sends the user on to address entry. On first launch
 * it redirects to StartActivity and finishes. Otherwise it subscribes for provisioning events and
 * fills the title and description with the entity name. On Continue it starts
 * AcaEmailAddressInputActivity with the domain list it received. A successful provisioning event
 * finishes it, and Back sends the whole task to the background instead of closing the screen.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class AcaEmailVerificationStartActivity extends BaseActivity
{
    private static final String TAG = "OM.AcaEmailVerificationStartActivity";

    private ProvisionEventReceiver provisionReceiver;

    private ArrayList<String> domainList;
    private Context context;
    private TextView titleView;
    private TextView descriptionView;
    private Button continueButton;

    @Override
    public void onBackPressed()
    {
        // moveTaskToBack(true) leaves this screen on the stack, so Back cannot step out of the
        // flow inside the app.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // should not be first launch
        // if user gets this activity before a profile is provisioned
        // go back to the start screen
        if (App.isFirstLaunch())
        {
            // REORDER_TO_FRONT brings an existing StartActivity forward instead of stacking a new
            // one, and finish() removes this screen so the user is not returned to it.
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        else
        {
            if (provisionReceiver != null)
            {
                EventCenter.getInstance().unsubscribe(provisionReceiver);
            }

            provisionReceiver = new ProvisionEventReceiver();
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
            
            context = getApplicationContext();
            setTitle(R.string.aca_account_updates, false);
            // May be null; it is passed on unchanged, and AcaEmailAddressInputActivity treats null
            // or empty as free-form entry.
            domainList = getIntent().getStringArrayListExtra("domainList");
            setContentView(R.layout.aca_email_verification_start);
            continueButton = (Button) findViewById(R.id.btn_continue);
            continueButton.setOnClickListener(continueClickListener);

            titleView = (TextView) findViewById(R.id.aca_auth_process_updated_title);

            String updatedTitle = String.format(getString(R.string.aca_auth_process_updated_title),
                    getString(com.bramevel.ui.R.string.entity_name));

            titleView.setText(updatedTitle);

            descriptionView = (TextView) findViewById(R.id.aca_auth_process_updated_description);

            // injecting entity name to resource id: aca_auth_process_updated_description
            String updatedDescription = String.format(getString(R.string.aca_auth_process_updated_description),
                    getResources().getString(com.bramevel.ui.R.string.entity_name),
                    getResources().getString(com.bramevel.ui.R.string.entity_name));

            descriptionView.setText(updatedDescription);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing keeps provisioning events from reaching this activity after it is
        // destroyed.
        if (provisionReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(provisionReceiver);
            provisionReceiver = null;
        }

        super.onDestroy();
    }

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

    private View.OnClickListener continueClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OmLogger.info(TAG, "Clicking continue button.");
            launchEmailInputActivity(domainList);
        }
    };

    private void launchEmailInputActivity(ArrayList<String> domainList)
    {
        OmLogger.info(TAG, "launchEmailInputActivity");
        if (domainList != null)
        {
            OmLogger.info(TAG, "domainList = ", domainList.toString());
        }
        // Uses the application context. CLEAR_TOP closes the activities above an existing
        // AcaEmailAddressInputActivity in the task instead of adding a second one.
        Intent intent = new Intent(context, AcaEmailAddressInputActivity.class);
        intent.putStringArrayListExtra("domainList", domainList);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private class ProvisionEventReceiver extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(final OMProvisionEvent event)
        {
            // Other states and failed results are ignored; only a completed, successful
            // provisioning closes the screen.
            if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                    && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
            {
                OmLogger.info(TAG, "Received provision success, finishing the email verfication start activity");
                AcaEmailVerificationStartActivity.this.finish();
            }
        }
    }
}
