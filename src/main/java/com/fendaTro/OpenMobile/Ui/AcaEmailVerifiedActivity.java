/*
 * Shows an ACA screen with a help line and links to enter the address again or to switch to an
 * activation code. The ACA UI state, stored in AcaPreference as an enum ordinal, is checked
 * together with the first-launch flag to decide whether to show the screen or redirect to
 * StartActivity. The try-again link reopens AcaEmailAddressInputActivity with the same domain
 * list. The tap-here link records ENTER_ACTIVATION_CODE before opening
 * ActivationCodeVerificationActivity. A successful provisioning event finishes the screen.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager.AcaUiState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AcaPreference;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class AcaEmailVerifiedActivity extends BaseActivity
{
    private static final String TAG = "OM.AcaEmailVerifiedActivity";

    private Context context;
    private ProvisionEventReceiver provisionReceiver;
    private ArrayList<String> domainList;
    private TextView tryAgainView;
    private TextView tapHereView;
    private TextView descriptionView;
    private RobotoTextView helpView;

    /**
     * Passes domainList on unchanged, null included. CLEAR_TOP reuses an existing input screen by
     * closing whatever sits above it.
     */
    private void launchEmailInputActivity(ArrayList<String> domainList)
    {
        OmLogger.info(TAG, "launchEmailInputActivity");
        if (domainList != null)
        {
            OmLogger.info(TAG, "domainList = ", domainList.toString());
        }
        Intent intent = new Intent(context, AcaEmailAddressInputActivity.class);
        intent.putStringArrayListExtra("domainList", domainList);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP returns to an existing ActivationCodeVerificationActivity in the task and closes
     * the activities above it.
     */
    private void launchActivationCodeActivity()
    {
        Intent intent = new Intent(context, ActivationCodeVerificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
        // The stored int is used directly as an index into AcaUiState.values(), so it must be a
        // valid ordinal; the writes in this flow store ordinal() values.
        AcaUiState uiState = AcaUiState.values()[AcaPreference.
                getAcaUIState(context)];
        // Redirects only on first launch when the stored state is not EMAIL_VERIFIED. For example,
        // a first launch with EMAIL_VERIFIED still shows this screen, and once the first launch is
        // over the screen is always shown.
        if (App.isFirstLaunch() && uiState != AcaUiState.EMAIL_VERIFIED)
        {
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
            setTitle(R.string.aca_account_updates, false);
            show(128);

            // Kept only for the try-again link, which passes it on.
            domainList = getIntent().getStringArrayListExtra("domainList");
            setContentView(R.layout.aca_email_verified);
            tryAgainView = (TextView) findViewById(R.id.try_again);

            tryAgainView.setText(Html.fromHtml("<a href=>"
                    + getString(R.string.aca_email_not_received_try_again) + "</a>"));

            tryAgainView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            launchEmailInputActivity(domainList);
                        }
                    });
            tapHereView = (TextView) findViewById(R.id.tap_here);

            tapHereView.setText(Html.fromHtml("<a href=>"
                    + getString(R.string.aca_enter_activation_code_tap_here) + "</a>"));

            tapHereView.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The state is saved before the launch, so it is already recorded when
                            // the activation-code screen starts.
                            AcaPreference.setAcaUIState(context,
                                    AcaUiState.ENTER_ACTIVATION_CODE.ordinal());
                            launchActivationCodeActivity();
                        }
                    });
            descriptionView = (TextView) findViewById(R.id.aca_pending_description);

            // insert the entity name into the description text
            String updatedDescription = String.format(getString(R.string.aca_pending_description),
                    getString(com.bramevel.ui.R.string.entity_name));

            descriptionView.setText(updatedDescription);
            helpView = (RobotoTextView) findViewById(R.id.aca_need_help);
            // The help string is formatted with the address from UiUtil.getHelpAddress.
            helpView.setText(String.format(getString(R.string.aca_need_help), UiUtil.getHelpAddress(context)));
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
    
    private class ProvisionEventReceiver extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(final OMProvisionEvent event)
        {
            // Only a completed and successful provisioning closes this screen; other states and
            // failures are ignored.
            if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                    && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
            {
                OmLogger.info(TAG, "Received provision success, finishing the email verified activity");
                AcaEmailVerifiedActivity.this.finish();
            }
        }
    }
}
