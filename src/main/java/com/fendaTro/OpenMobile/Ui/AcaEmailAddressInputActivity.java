/*
 * Collects the user's email address, checks it locally, broadcasts it as an
 * OMAcaEmailAddressProvidedEvent, then waits for the migration outcome. If the launching intent
 * carries a domain list, the address is built from a username plus a domain picked in a spinner;
 * otherwise the whole address is typed into one field. The verify handler starts a 25-second
 * VerificationTimer and sets verificationPending to true and idle to false. The outcome arrives
 * either through MigrationResponseReceiver or, on resume, from AcaMigrationManager's last stored
 * response, and both paths use the same INIT rule before handleMigrationResponse. A successful
 * provisioning event finishes the activity while it is subscribed.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.dialog.AcaMigrationDialogHelper;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.AcaMigrationManager.AcaMigrationResponse;
import com.sollevel.aca.OMAcaEmailAddressProvidedEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An activity to prompt aca user to enter his corresponding email address for the email domain
 */
public class AcaEmailAddressInputActivity extends BaseActivity
{
    private static final String TAG = "OM.AcaEmailAddressInputActivity";

    /**
     * Email regular expression pattern:
     * - username portion: allows up to 256 characters with a combination of allowed character set
     * - domain portion: labels start with a letter or digit and may contain dashes
     * - at least one dot is required in the domain, so foo@bar is not allowed
     */
    public final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private AcaMigrationDialogHelper errorDisplay;
    private MigrationResponseReceiver migrationResponseReceiver;
    private ProvisionEventReceiver provisionReceiver;
    /**
     * Last outcome read from the event or from the manager on resume; while a verification is
     * pending, INIT counts as not yet decided.
     */
    private AcaMigrationResponse migrationResponse;
    /**
     * Non-null only while a verification wait is running; cancelVerification and onDestroy cancel
     * it and clear it.
     */
    private VerificationTimer verificationTimer;

    /**
     * Taken from the intent extra "domainList"; null or empty switches the screen to free-form
     * email entry.
     */
    private ArrayList<String> domainList;
    private EditText emailEdit;
    private EditText usernameEdit;
    /**
     * Set only by the spinner listener; while it is null, the composed email is empty and fails
     * validation.
     */
    private String  selectedDomain;
    private Spinner domainSpinner;
    private TextView atSymbolView;
    private TextView descriptionView;
    private Button   verifyButton;

    /**
     * True from a valid verify click until a non-INIT response or the timer's onFinish; it decides
     * whether INIT responses are ignored.
     */
    private boolean verificationPending = false;
    /**
     * Cleared by the verify click and set back when a response is read, so onResume only polls the
     * manager after a request was sent.
     */
    private boolean idle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // subscribe for acasendemailresponseevent
        EventCenter eCenter = EventCenter.getInstance();
        // Kept in a field so onDestroy can unsubscribe the same instance.
        migrationResponseReceiver = new MigrationResponseReceiver();
        eCenter.subscribe(OMAcaMigrationResponseEvent.class, migrationResponseReceiver);
        
        // subscribe for provision event
        if (provisionReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(provisionReceiver);
        }
        provisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
        
        setTitle(R.string.aca_account_updates, false);
        errorDisplay = new AcaMigrationDialogHelper(getSupportFragmentManager(), this);
        
        domainList = getIntent().getStringArrayListExtra("domainList");
        
        setContentView(R.layout.aca_emailaddress_input_activity);
        emailEdit = (EditText) findViewById(R.id.aca_emailid_edit);
        usernameEdit = (EditText) findViewById(R.id.aca_username_edit);
        atSymbolView = (TextView) findViewById(R.id.aca_at_symbol);
        atSymbolView.setText("@");
        descriptionView = (TextView) findViewById(R.id.aca_email_description);
        
        // insert the entity name into the description text
        String updatedDescription = String.format(getString(R.string.aca_email_description),
                getString(com.bramevel.ui.R.string.entity_name));

        descriptionView.setText(updatedDescription);
        
        verifyButton = (Button) findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(verifyClickListener);

        // With no domains the whole spinner row is hidden and the full address is typed into
        // emailEdit; otherwise emailEdit is hidden and the click handler joins the username and
        // the spinner choice.
        if (domainList == null || domainList.size() <= 0)
        {
            LinearLayout domainListLayout = (LinearLayout) findViewById(R.id.aca_domain_list_layout);
            domainListLayout.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);
        }
        else
        {
            emailEdit.setVisibility(View.GONE);
            domainSpinner = (Spinner) findViewById(R.id.aca_domainList);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, domainList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainSpinner.setAdapter(adapter);
            domainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // position indexes domainList directly because the adapter was built over that
                    // same list.
                    selectedDomain = domainList.get(position);
                    OmLogger.debug(TAG, "selected mDomain=" + selectedDomain);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing both receivers and cancelling the timer stops later events or the
        // 25-second timeout from calling into a destroyed activity.
        if (provisionReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(provisionReceiver);
            provisionReceiver = null;
        }
        if (migrationResponseReceiver != null)
        {
            EventCenter.getInstance().unsubscribe(migrationResponseReceiver);
            migrationResponseReceiver = null;
        }
        if (verificationTimer != null)
        {
            verificationTimer.cancel();
            verificationTimer = null;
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

        // Runs only after a request was sent, so a result stored in the manager is handled when
        // the screen comes back. While a verification is pending INIT is ignored and the progress
        // dialog stays up; otherwise the response is handled directly.
        if (!idle)
        {
            migrationResponse = AcaMigrationManager.getInstance(app).getLastAcaSendEmailResponse();
            idle = true;
            OmLogger.info(TAG, "mAcaMigrationResponse=", migrationResponse);
            if (migrationResponse != null)
            {
                if (verificationPending)
                {
                    if (migrationResponse != AcaMigrationResponse.INIT)
                    {
                        cancelVerification();
                        handleMigrationResponse(migrationResponse);
                    }
                }
                else
                {
                    handleMigrationResponse(migrationResponse);
                }
            }
        }
    }

    /**
     * Ends the wait: hides the progress dialog, clears the pending flag and stops the timer, so
     * onFinish cannot also show a failure.
     */
    private void cancelVerification()
    {
        errorDisplay.dismissVerificationProgress();
        verificationPending = false;
        if (verificationTimer != null)
        {
            verificationTimer.cancel();
            verificationTimer = null;
        }
    }

    private void handleMigrationResponse(AcaMigrationResponse migrationResponse)
    {
        // The two error outcomes show a failure dialog and keep the screen for another try,
        // EMAIL_SENT closes the screen, and INIT or any other value does nothing.
        switch (migrationResponse)
        {
        case HTTPINTERFACE_ERRORS:
        case INVALID_EMAIL_COMPANY_NOT_FOUND:
            errorDisplay.showEmailVerificationFailedError();
            break;

        case VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND:
            errorDisplay.showFavProfileNotFoundError();
            break;
        case EMAIL_SENT:
            // go to last activity
            finish();
            break;
            
        default: break;
        }
    }

    
    /**
     * Timeout for one verification request; ticks are ignored and only onFinish acts.
     */
    private class VerificationTimer extends CountDownTimer
    {
        VerificationTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Runs only if no non-INIT response cancelled the timer in time, and treats the wait
            // as a failed verification. idle stays false, so a later onResume still reads the
            // manager's last response and handles it directly, because pending is now cleared.
            errorDisplay.dismissVerificationProgress();
            verificationPending = false;
            errorDisplay.showEmailVerificationFailedError();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }

    private View.OnClickListener verifyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OmLogger.info(TAG, "Clicking verify button.");
            String email;
            // The visibility of emailEdit records which entry mode onCreate chose.
            if (emailEdit.getVisibility() == View.VISIBLE)
            {
                email = emailEdit.getText().toString();
            }
            else
            {
                String username = usernameEdit.getText().toString();
                if (StringUtil2.isNullOrEmpty(username) || StringUtil2.isNullOrEmpty(selectedDomain))
                {
                    email = "";
                }
                else
                {
                    email = String.format("%s@%s", username, selectedDomain);
                }
            }
            hideKeyboard();
            if (email != null)
            {
                OmLogger.info(TAG, "mEmailAddress=", email);
            }
            // Format is checked first, then connectivity; the request is sent only when both
            // checks pass.
            if (StringUtil2.isNullOrEmpty(email) || !isValidEmail(email))
            {
                errorDisplay.showInvalidEmailError();
            }
            else if (!isNetworkAvailable())
            {
                errorDisplay.showConnInternetError();
            }
            else
            {
                // The timer and flags are set before the broadcast, so any response that follows
                // finds verificationPending already true.
                idle = false;
                // 25000 ms total with a 25000 ms interval, which gives a single 25-second timeout.
                verificationTimer = new VerificationTimer(25000, 25000);
                verificationTimer.start();

                errorDisplay.showVerificationProgress();
                verificationPending = true;
                OMAcaEmailAddressProvidedEvent event = new OMAcaEmailAddressProvidedEvent(email);
                EventCenter.getInstance().broadcast(event);
            }
        }
    };

    private boolean isValidEmail(String email)
    {
        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Reports online if either the Wi-Fi util or the Mds util says it is connected.
     */
    private boolean isNetworkAvailable()
    {
        // check with internet connection
        return (WifiUtil.getsInstance(getApplicationContext()).isConnected() ||
                MdsUtil.isMdsConnected(getApplicationContext()));
    }
    
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // Hiding needs the window token of a focused view; with nothing focused no request is
        // made.
        if (getCurrentFocus() != null)
        {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sets idle back to true for any non-null event, INIT included, so onResume does not read the
     * manager again for this request.
     */
    private class MigrationResponseReceiver extends EventSubscriber<OMAcaMigrationResponseEvent>
    {
        @Override
        public void onEvent(OMAcaMigrationResponseEvent event)
        {
            if (event != null)
            {
                migrationResponse = event.getAcaMigrationResponse();
                idle = true;
                OmLogger.info(TAG, "AcaSendEmailResponseEventReceiver mAcaMigrationResponse=", migrationResponse);
                if (migrationResponse != null)
                {
                    if (verificationPending)
                    {
                        if (migrationResponse != AcaMigrationResponse.INIT)
                        {
                            cancelVerification();
                            handleMigrationResponse(migrationResponse);
                        }
                    }
                    else
                    {
                        handleMigrationResponse(migrationResponse);
                    }
                }
            }
        }
    }
    
    private class ProvisionEventReceiver extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(final OMProvisionEvent event)
        {
            // Only a completed and successful provisioning closes this screen, whatever step the
            // email flow is in.
            if (event.getOperationState() == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                    && event.getResult() == ProvisionManager.ProvisionResult.SUCCESS)
            {
                OmLogger.info(TAG, "Received provision success, finishing the email address input activity");
                AcaEmailAddressInputActivity.this.finish();
            }
        }
    }
}
