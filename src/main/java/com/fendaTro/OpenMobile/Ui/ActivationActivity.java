/*
 * Activates the client from a typed profile ID, PIN and (in unbranded builds) email, or from a
 * link whose query parameters carry those values. onResume picks the path: the first-launch start
 * screen, a "clientx" link (queued background work when silent, otherwise foreground provisioning
 * with a Configuration2), any other link that fills the fields and provisions, or a plain launch
 * that moves on when already activated or replays the last provision status. Provisioning goes
 * through the ProvisionManager singleton, and its outcome comes back in onProvisionCallback, which
 * either shows an ActivationDialogHelper dialog or calls finishAndNavigate. Fields such as
 * activationMode, provisionBusy and packageCorrupt carry state between the click handler, the
 * dialog callbacks and onTaskComplete.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.WorkDispatcher;
import com.fendaTro.OpenMobile.Ui.dialog.ActivationDialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.InvalidPinDialogFragment.InvalidPinListener;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment.OkListener;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.ActivationMode;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.ResultEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.provision.Configuration2;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.service.ClientProvisioning;
import com.sollevel.util.AppUtil;
import com.sollevel.util.CryptoUtils;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for text edits, button clicks, touches on the main layout,
 * DatabaseTask completion and the dialog OK, activate-later and invalid-PIN buttons.
 */
public class ActivationActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener,
        TaskCompleteListener<Boolean>, OkListener, InvalidPinListener
{
    private final String logTag = "OM.ActivationActivity";
    private TextView profileIdField;
    private TextView pinField;
    private TextView emailField;
    /**
     * Static and set in onCreate, so every instance shares it; readProfileId, readEmail,
     * enqueueSilentProvision and the prefs lookups in onResume use it.
     */
    private static Context appContext;
    private Button okButton;
    private Button cancelButton;
    private TextView messageView;
    /**
     * Tap timing and count are static, so a partial tap sequence carries over to a new instance of
     * the activity.
     */
    private static long lastTapTime = 0;
    private static int tapCount = 0;
    private LinearLayout mainLayout;
    /**
     * Hold the last values read from the fields or taken from a link; initViews copies profileId
     * and email back into the fields.
     */
    private String profileId = "";
    private String pin = "";
    private String email = "";
    /**
     * Set when provisioning is started from this screen; a later plain onResume replays the last
     * provision status only while this is true.
     */
    private boolean provisionRequested = false;
    /**
     * True when the launching URI's scheme is "clientx"; it picks StartActivity over
     * NetworksActivity after success and makes onSaveInstanceState mark the saved state for
     * finishing.
     */
    private boolean isProvisionLink = false;
    private ActivationDialogHelper dialogs;
    /**
     * Read from the "replace_profile" extra; when true, OK broadcasts a COMPLETE and Cancel an
     * ABORTED OMReplaceProfileEvent.
     */
    boolean replaceProfile = false;
    /**
     * Set when doProvision answers STATUS_BUSY; onClickOk in USER_DRIVEN mode then sends the task
     * to the back and clears it.
     */
    private boolean provisionBusy;
    /**
     * Set by a failed DatabaseTask; the next onClickOk in DEFAULT_ACTIVATE mode finishes instead
     * of retrying.
     */
    private boolean packageCorrupt;
    private boolean isRegistered;
    /**
     * Both are overwritten from each OMProvisionEvent inside the synchronized block of
     * onProvisionCallback.
     */
    private ProvisionResult provisionResult = ProvisionResult.NONE;
    private ProvisionState operationState = ProvisionState.NONE;
    /**
     * Created in onCreate and detached in onDestroy; it stays null when a restored instance
     * finishes early.
     */
    private TypedEventListener<ResultEvent> finishListener2 = null;

    public final Pattern emailPattern = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}("
                    + "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * USER_DRIVEN after an OK click, URL_DRIVEN whenever the intent carries a URI,
     * DEFAULT_ACTIVATE after activate-later; it chooses between error dialogs and drives
     * onClickOk.
     */
    private ActivationMode activationMode = ActivationMode.NONE;

    /**
     * Fills the fields from a non-clientx link and provisions in EMAIL mode; the fields are filled
     * first because startProvision reads its values back from them.
     */
    private void applyUrlParams()
    {
        try
        {
            // URLDecoder turns '+' into a space and %XX sequences into bytes read in the named
            // charset; if decoding throws, pin keeps its raw value and only the error is logged.
            pin = URLDecoder.decode(pin, "UTF-16");
        }
        catch (Exception e1)
        {
            OmLogger.error(logTag, "PIN URL decoding error: " + e1.toString());
        }
        // A missing or empty pid leaves the fields alone and starts nothing.
        if (profileId != null && profileId.length() > 0)
        {
            profileIdField.setText(profileId);
            pinField.setText(pin);
            startProvision(ActivationMode.EMAIL);
        }
    }

    /**
     * Reads profile ID, PIN and email from the fields (which also stores ID and email in
     * UserPreferences), passes the test-mode flag, no Configuration2 and false, then maps the
     * immediate status to a dialog. Any other immediate status shows nothing here; the final
     * result arrives later through onProvisionCallback.
     */
    private void startProvision(ActivationMode mode)
    {
        ProvisionStatus status =
                ProvisionManager.getInstance(getApplicationContext()).doProvision(readProfileId(), readPin(),
                        readEmail(), App.isTestMode(), null, false, mode);
        if (status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
        {
            dialogs.showProvisionProgress();
        }
        else if (status == ProvisionStatus.STATUS_BUSY)
        {
            provisionBusy = true;
            dialogs.showProvisionBusy();
        }
        else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE)
        {
            dialogs.showNoConnectionMessage(false);
        }
    }

    /**
     * Used by onResume to replay ProvisionManager's last status, so returning to this screen shows
     * the matching progress or error dialog again.
     */
    private void handleProvisionStatus(ProvisionManager.ProvisionStatus status)
    {
        boolean isUrlDriven = activationMode == ActivationMode.URL_DRIVEN ? true : false;

        switch (status)
        {
        case STATUS_PROVISION_IN_PROGRESS:
            dialogs.showProvisionProgress();
            break;

        case STATUS_CONFIGURATION_IN_PROGRESS:
            dialogs.showLoadingProgress();
            break;

        case STATUS_INVALID_PIN:
        case STATUS_INVALID_PROFILE:
        case STATUS_INVALID_PROFILE_MODE:

            // The default-error variant is chosen only for a default bundle whose activated state
            // is not 2; for example isDefaultBundle true with state 0 gives true, while state 2
            // gives false.
            boolean showDefaultError = false;
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
            boolean isAppActivated = (prefs.getAppActivatedState() == 2) ? true : false;
            if (prefs.isDefaultBundle() && !isAppActivated)
            {
                showDefaultError = true;
            }

            // URL-driven activations always get the URL-specific alert, whatever the
            // default-bundle check gave.
            if (isUrlDriven)
            {
                dialogs.showInvalidPinAlertForUrlActivation();
            }
            else
            {
                dialogs.showInvalidProfilePinError(showDefaultError);
            }
            break;

        case STATUS_NOT_POSSIBLE:
            dialogs.showNoConnectionMessage(isUrlDriven);
            break;

        case STATUS_SERVER_ERROR:
            dialogs.showServerError();
            break;

        case STATUS_INTERNAL_ERROR:
        case STATUS_PROVISION_FAILED:
        case STATUS_ACTIVATION_ERROR:
            dialogs.showInstallError();
            break;

        // Any other status, such as a completed one, is only logged.
        default:
            OmLogger.info(logTag, status.toString());
            break;
        }

    }

    /**
     * True only when the URI has a "silentmode" parameter equal to Y in any case; a null URI or a
     * missing parameter gives false.
     */
    private boolean isSilentMode(Uri data)
    {
        boolean isSilentMode = false;
        if (data != null)
        {
            String mode = data.getQueryParameter("silentmode");
            if (mode != null && mode.equalsIgnoreCase("Y"))
            {
                isSilentMode = true;
            }
        }
        return isSilentMode;
    }

    private boolean isValidEmail(String email)
    {
        return emailPattern.matcher(email).matches();
    }

    /**
     * The start screen shows only on first launch and never for a silent link, so a silent link on
     * first launch still reaches the background provisioning branch.
     */
    private boolean shouldShowWelcome()
    {
        Intent starter = getIntent();
        boolean shouldShow = !isSilentMode(starter.getData()) && App.isFirstLaunch();

        return shouldShow;
    }

    private boolean enqueueSilentProvision(Uri data)
    {
        boolean success = true;
        if (data != null)
        {
            String url = data.toString().replace(".com?", "?");
            Intent intent = new Intent(appContext, ClientProvisioning.class);
            intent.setData(Uri.parse(url));
            WorkDispatcher.enqueueWork(appContext, 10341, intent);
            OmLogger.info(logTag, "enqueued Provisioning service");
            provisionRequested = true;
        }
        else
        {
            OmLogger.error(logTag, "data is null");
            success = false;
        }
        return success;
    }

    /**
     * REORDER_TO_FRONT brings an existing StartActivity instance forward instead of stacking a new
     * one, and the extra asks it to return to the previous activity.
     */
    private void openStartScreen()
    {
        Intent showWelcome = new Intent(this, StartActivity.class);
        showWelcome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        showWelcome.putExtra("RETURN_TO_PREV_ACTIVITY", true);
        startActivity(showWelcome);
    }

    /**
     * Reads every provisioning parameter from a clientx link, checks them, and on success starts
     * URL_DRIVEN provisioning with a Configuration2 and the true flag; a null URI does nothing.
     */
    private void handleProvisionLink(Uri data)
    {
        if (data != null)
        {
            boolean paramErr = false;
            String profileId = data.getQueryParameter("pid");
            OmLogger.info(logTag, "pid is:" + profileId);
            String pin = data.getQueryParameter("pin");
            // the pin is logged wrapped in encryption delimiters
            OmLogger.debugFiltered(1, logTag, "pin is:" + AppUtil.addEncDelimiter(pin));
            String autoLoginStr;
            String test = data.getQueryParameter("test"); // null value allowed
            String username = data.getQueryParameter("username");
            String password = data.getQueryParameter("password");
            String domain = data.getQueryParameter("domain");
            String realm = data.getQueryParameter("prefix");
            autoLoginStr = data.getQueryParameter("autologin"); // null value allowed
            String obfuscated = data.getQueryParameter("obfuscation"); // null value allowed
            String encryptVersion = data.getQueryParameter("version"); // null value allowed

            // Y in any case turns the flag on; a missing parameter leaves it off.
            boolean encryptionEnabled = obfuscated != null && obfuscated.equalsIgnoreCase("Y") ? true : false;

            boolean isPasswordExists = (!StringUtil2.isNullOrEmpty(password));
            // Only a non-empty password with the flag on is transformed: it is URI-decoded, then
            // version "2" selects the v2 CryptoUtils routine and any other or missing version the
            // original one; a null result counts as a parameter error.
            if (encryptionEnabled && isPasswordExists)
            {
                String tempPass = Uri.decode(password);
                if (!(StringUtil2.isNullOrEmpty(encryptVersion)) && encryptVersion.equals("2"))
                    password = CryptoUtils.unObfuscateDatav2(tempPass);
                else
                    password = CryptoUtils.unObfuscateData(tempPass);

                if (password == null)
                {
                    OmLogger.info(logTag, "invalid parameter");
                    dialogs.showInvalidParamError();
                    paramErr = true;
                }
            }

            // autologin, when present, must be Y or N in any case; test is checked the same way
            // but only when pid is non-empty. Because these checks form an else-if chain, at most
            // one of them shows a dialog.
            if ((autoLoginStr != null) && !autoLoginStr.equalsIgnoreCase("Y") && !autoLoginStr.equalsIgnoreCase("N"))
            {
                dialogs.showInvalidParamError();
                paramErr = true;
            }
            else if (!StringUtil2.isNullOrEmpty(profileId) && (test != null) && !test.equalsIgnoreCase("Y")
                    && !test.equalsIgnoreCase("N"))
            {
                dialogs.showInvalidParamError();
                paramErr = true;
            }
            if (!paramErr)
            {
                // The two booleans are whether autologin was given and whether it is Y; for
                // example autologin=n gives true, false, and no autologin gives false, false.
                Configuration2 configuration =
                        new Configuration2(realm, username, domain, password, autoLoginStr != null,
                                autoLoginStr == null ? false : autoLoginStr.equalsIgnoreCase("Y"));
                // A missing PIN becomes "", the email is always "", and test mode is on only for
                // test=Y.
                ProvisionStatus status =
                        ProvisionManager.getInstance(getApplicationContext()).doProvision(profileId,
                                pin == null ? "" : pin, "", test == null ? false : test.equalsIgnoreCase("Y"),
                                configuration, true, ActivationMode.URL_DRIVEN);
                if (status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
                {
                    dialogs.showProvisionProgress();
                }
                else if (status == ProvisionStatus.STATUS_BUSY)
                {
                    provisionBusy = true;
                    dialogs.showProvisionBusy();
                }
                else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE)
                {
                    dialogs.showNoConnectionMessage(false);
                }
            }
        }
    }

    /**
     * Each read also stores the ID in UserPreferences, so every provisioning start overwrites the
     * stored profile ID.
     */
    private String readProfileId()
    {
        profileId = profileIdField.getText().toString();
        UserPreferences.getInstance(appContext).setProfileID(profileId);
        return profileId;
    }

    /**
     * Unlike the ID and email, the PIN is only cached in the field and not stored in preferences.
     */
    private String readPin()
    {
        pin = pinField.getText().toString();
        return pin;
    }

    private String readEmail()
    {
        email = emailField.getText().toString();
        UserPreferences.getInstance(appContext).setEmail(email);
        return email;
    }


    /**
     * OK starts enabled only when the cached profileId is non-empty, so on a first launch it stays
     * disabled until onTextChanged sees a profile ID. The email watcher is added only in unbranded
     * builds, the only ones whose OK click checks the email.
     */
    private void initViews()
    {
        setContentView(R.layout.client_auth_activity);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mainLayout.setOnTouchListener(this);

        okButton = (Button) findViewById(R.id.btnOk);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        profileIdField = (TextView) findViewById(R.id.profileid_edit);
        profileIdField.setText(profileId);

        pinField = (TextView) findViewById(R.id.pin_edit);

        emailField = (TextView) findViewById(R.id.email_edit);

        messageView = (TextView) findViewById(R.id.client_message);

        emailField.setText(email);

        if (App.isBranded())
        {
            messageView.setText(R.string.branded_client_auth_message_);
        }
        else
        {
            messageView.setText(R.string.client_auth_message);

            emailField.addTextChangedListener(this);
        }

        if (profileId.length() > 0)
        {
            okButton.setEnabled(true);
        }
        else
        {
            okButton.setEnabled(false);
        }

        profileIdField.addTextChangedListener(this);


        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * finish() is called before the next activity starts, and CLEAR_TOP clears any activities
     * above an existing instance of the target.
     */
    private void finishAndNavigate()
    {
        finish();
        Intent nextIntent;
        if (isProvisionLink)
            nextIntent = new Intent(getApplicationContext(), StartActivity.class);
        else
            nextIntent = new Intent(getApplicationContext(), NetworksActivity.class);

        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextIntent.putExtra("IS_REGISTERED", isRegistered);
        startActivity(nextIntent);
    }

    /**
     * Both watcher hooks are empty; onTextChanged does the button update.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        OmLogger.info(logTag, "onActivityResult");

        // Only request code 11 finishes the activity; other results are just logged.
        switch (requestCode)
        {
        case 11:
            finish();
            break;
        }
    }

    /**
     * In unbranded builds OK first checks the email and, if it fails, shows an error and starts
     * nothing. Otherwise OK sets USER_DRIVEN mode, marks provisioning as requested and starts it.
     * Cancel broadcasts ABORTED when replacing a profile, then finishes.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btnOk:
            OmLogger.uiInfo(logTag, "ok");
            if (!App.isBranded())
            {
                if (!isValidEmail(emailField.getText().toString()))
                {
                    boolean showDefaultError = false;
                    ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
                    boolean isAppActivated = (prefs.getAppActivatedState() == 2) ? true : false;
                    if (prefs.isDefaultBundle() && !isAppActivated)
                    {
                        showDefaultError = true;
                    }
                    dialogs.showInvalidEmailError(showDefaultError);
                }
                else
                {
                    activationMode = ActivationMode.USER_DRIVEN;
                    provisionRequested = true;
                    // The activity records USER_DRIVEN while ProvisionManager is told
                    // PIN_PROFILEID. When replacing a profile, COMPLETE is broadcast right after
                    // starting, before any result.
                    startProvision(ActivationMode.PIN_PROFILEID);
                    if (replaceProfile)
                    {
                        EventCenter.getInstance().broadcast(
                                new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceState.COMPLETE));
                    }
                }
            }
            else
            {
                activationMode = ActivationMode.USER_DRIVEN;
                provisionRequested = true;
                startProvision(ActivationMode.PIN_PROFILEID);

                if (replaceProfile)
                {
                    EventCenter.getInstance().broadcast(
                            new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceState.COMPLETE));
                }

            }
            break;

        case R.id.btnCancel:
            OmLogger.uiInfo(logTag, "cancel");
            if (replaceProfile)
            {
                EventCenter.getInstance().broadcast(
                        new OMReplaceProfileEvent(OMReplaceProfileEvent.ReplaceState.ABORTED));
            }
            finish();
            break;
        }

    }

    /**
     * Switches to DEFAULT_ACTIVATE so that the OK on the activate-later message runs the
     * DatabaseTask branch of onClickOk.
     */
    @Override
    public void onClickActivateLater()
    {
        dialogs.showActivateLaterMessage();
        activationMode = ActivationMode.DEFAULT_ACTIVATE;
    }

    /**
     * One OK callback serves every message dialog, so activationMode and the busy and corrupt
     * flags decide what it does.
     */
    @Override
    public void onClickOk()
    {
        switch (activationMode)
        {
        case DEFAULT_ACTIVATE:
            if (packageCorrupt)
            {
                finish();
                moveTaskToBack(true);
            }
            else
            {
                dialogs.showLoadingProgress();
                // The task reports back to onTaskComplete, which either navigates on or marks the
                // package corrupt.
                new DatabaseTask(this).execute(ProvisionManager.getInstance(getApplicationContext()));
            }
            break;

        case USER_DRIVEN:
            if (provisionBusy)
            {
                OmLogger.info(logTag, "Provision in progress.Exiting");
                moveTaskToBack(true);
                provisionBusy = false;
            }
            break;

        // Covers URL_DRIVEN and NONE: the activity finishes and the task goes to the back.
        default:
            OmLogger.info(logTag, "Activation link failed. Exiting");
            finish();
            moveTaskToBack(true);
            break;
        }
    }

    @Override
    public void onClickTryAgain()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        show(128);
        show(64);

        // A restored instance marked by onSaveInstanceState (only clientx links mark it) finishes
        // before dialogs, views or the finish listener exist.
        if (savedInstanceState != null && savedInstanceState.getBoolean("finish_activity"))
        {
            OmLogger.info(logTag, "RESTORED FROM SAVED INSTANCE: Finishing it");
            finish();
            return;
        }
        dialogs = new ActivationDialogHelper(getSupportFragmentManager(), appContext);

        initViews();

        // Any ResultEvent on the EventManager bus finishes this activity, whatever its content.
        finishListener2 = new TypedEventListener<ResultEvent>(ResultEvent.class)
        {
            @Override
            public void onEvent(ResultEvent result)
            {
                OmLogger.debug(logTag, "finish()");
                ActivationActivity.this.finish();
            }
        };
        EventManager.getInstance().attachListener(finishListener2);

    }

    /**
     * Pairs with attachListener in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        EventManager.getInstance().detachListener(finishListener2);
        super.onDestroy();
    }

    /**
     * onResume follows onNewIntent, and it reads getIntent(), so the new intent must be stored
     * here for a repeated launch to be handled.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Synchronized on the activity; it records state and result, acts on the result only once the
     * state is PROVISION_COMPLETED, shows loading progress at DOWNLOADED_RESOURCES, and always
     * forwards the event to BaseActivity.
     */
    public void onProvisionCallback(OMProvisionEvent evt)
    {
        synchronized (this)
        {
            operationState = evt.getOperationState();
            provisionResult = evt.getResult();
            OmLogger.info(logTag, "state:", operationState, "result:", provisionResult);
            if (operationState == ProvisionState.PROVISION_COMPLETED)
            {

                boolean isUrlDriven = (activationMode == ActivationMode.URL_DRIVEN) ? true : false;

                switch (provisionResult)
                {
                case SUCCESS:
                    finishAndNavigate();
                    break;

                case SERVER_ERROR:
                    dialogs.showServerError();
                    break;

                case NO_INTERNET_CONNECTION:
                    dialogs.showNoConnectionMessage(isUrlDriven);
                    break;

                case INVALID_PIN:
                case INVALID_PROFILE_MODE:
                case INVALID_PROFILEID:

                    // clientx links report invalid credentials as a parameter error, other links
                    // get the URL alert, and manual entry gets the profile/PIN error with the
                    // default-bundle check.
                    if (isProvisionLink)
                    {
                        dialogs.showInvalidParamError();
                    }
                    else if (isUrlDriven)
                    {
                        dialogs.showInvalidPinAlertForUrlActivation();
                    }
                    else
                    {
                        boolean showDefaultError = false;
                        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
                        boolean isAppActivated = (prefs.getAppActivatedState() == 2) ? true : false;
                        if (prefs.isDefaultBundle() && !isAppActivated)
                        {
                            showDefaultError = true;
                        }
                        dialogs.showInvalidProfilePinError(showDefaultError);
                    }
                    break;

                // Every other result shows the install error.
                default:
                    dialogs.showInstallError();
                    break;
                }
            }
            else if (operationState == ProvisionState.DOWNLOADED_RESOURCES)
            {
                dialogs.showLoadingProgress();
            }
            super.onProvisionCallback(evt);
        }
    }

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume so BaseActivity sees false during its own resume.
        refreshOnResume = false;
        super.onResume();

        // Defaults to true, so a plain launch without a "finish" extra leaves the screen when the
        // app is already activated.
        boolean finish = true;
        OmLogger.debug(logTag, "wifi connected?", ConnectionUtil2.isWiFiConnected());
        if (shouldShowWelcome())
        {
            openStartScreen();
        }
        else
        {
            // prefill the profile ID passed in by the caller
            Intent startingIntent = getIntent();
            if (startingIntent != null)
            {
                // A "profile_id" extra fills the ID field and moves focus to the PIN, whatever
                // branch follows.
                String profileIDFromUPC =
                        startingIntent.getStringExtra("profile_id");
                if (!StringUtil2.isNullOrEmpty(profileIDFromUPC))
                {
                    profileIdField.setText(profileIDFromUPC);
                    pinField.requestFocus();
                }
            }
            if ((startingIntent != null) && (startingIntent.getData() != null))
            {
                Uri data = startingIntent.getData();
                // Any launch URI switches to URL_DRIVEN, even one that is then refused as already
                // activated.
                activationMode = ActivationMode.URL_DRIVEN;
                String scheme = startingIntent.getData().getScheme();
                isProvisionLink = "clientx".equalsIgnoreCase(scheme);
                OmLogger.info(logTag, "scheme is: ", scheme, " mIsProvision is: ",
                        Boolean.toString(isProvisionLink));
                boolean isAppActivated =
                        (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2) ? true
                                : false;
                // An activated state of 2 blocks only non-clientx links; clientx links provision
                // even when already activated.
                if (isAppActivated && !isProvisionLink)
                {
                    dialogs.showAlreadyActivated();
                }
                else if (isProvisionLink)
                {
                    boolean isSilent = isSilentMode(data);
                    // Clearing the URI makes the next onResume take the plain-launch branch
                    // instead of handling the link again.
                    startingIntent.setData(null);

                    if (isSilent)
                    {
                        ApplicationPrefs.getInstance(appContext).setDoingSilentProvision(true);
                        enqueueSilentProvision(data);
                        // The silent-provision flag is stored before the work is queued, then the
                        // task is sent to the back.
                        moveTaskToBack(true);
                    }
                    else
                    {
                        handleProvisionLink(data);
                        provisionRequested = true;
                    }
                }
                else
                {
                    // Missing pid or pin become "" so applyUrlParams can check the length without
                    // a null check.
                    profileId = startingIntent.getData().getQueryParameter("pid");
                    pin = startingIntent.getData().getQueryParameter("pin");
                    profileId = (profileId == null) ? "" : profileId;
                    pin = (pin == null) ? "" : pin;

                    applyUrlParams();
                    // The empty replacement intent has no URI and no extras, so a later onResume
                    // takes the plain branch with finish left at true.
                    setIntent(new Intent());
                }
            }
            else
            {
                if (startingIntent != null)
                {
                    finish = startingIntent.getBooleanExtra("finish", true);
                    replaceProfile = startingIntent.getBooleanExtra("replace_profile", false);
                }
                // For example a "finish" extra of false keeps the screen open even at activated
                // state 2, while the default of true navigates on.
                if (finish && ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2)
                {
                    provisionRequested = false;
                    finishAndNavigate();
                }
                else if (provisionRequested)
                {
                    // Replays the last status so a pending progress or error dialog appears again
                    // when the user comes back.
                    handleProvisionStatus(ProvisionManager.getInstance(appContext).getLastProvisionStatus());
                }
            }
        }

    }

    /**
     * Only clientx links mark the saved state, and onCreate finishes a restored instance carrying
     * that mark.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (isProvisionLink && outState != null)
        {
            OmLogger.info(logTag, "onSaveInstanceState: setting FINISH_ACTIVITY true");
            outState.putBoolean("finish_activity", true);
        }
    }

    /*****
     * TaskCompleteListener callback.
     */
    @Override
    public void onTaskComplete(Boolean success)
    {
        // Success navigates on; failure shows the corrupt-package dialog and sets the flag that
        // makes the next OK finish.
        if (success)
            finishAndNavigate();
        else
        {
            dialogs.showCorruptPackage();
            packageCorrupt = true;
        }
    }


    /**
     * Shared by both watchers, so it recomputes from both fields instead of using s. A hidden
     * email field counts as filled, and branded builds look only at the profile ID; for example
     * unbranded with profile "123" and a visible empty email keeps OK disabled.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        OmLogger.debug("LOG", "On Text changed");
        boolean profileIdEntered = !StringUtil2.isNullOrEmpty(profileIdField.getText().toString());
        boolean emailEntered =
                (emailField.getVisibility() == View.VISIBLE) ? !StringUtil2.isNullOrEmpty(emailField.getText()
                        .toString()) : true;
        if (App.isBranded())
        {
            okButton.setEnabled(profileIdEntered);
        }
        else
        {
            okButton.setEnabled(profileIdEntered && emailEntered ? true : false);
        }
    }

    /**
     * Outside test mode, only touches in the bottom-left area count (x under 30% of the layout
     * width, y over 90% of its height, in layout coordinates). Each ACTION_UP adds a tap. With one
     * tap the event's down time is stored; from two on, the gap to the stored time is computed and
     * the count is kept when under 500 ms, otherwise reset to 0. At three taps test profile mode
     * and App test mode are switched on and the count resets. Every touch is consumed.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        if (!App.isTestMode())
        {
            int width = mainLayout.getWidth();
            int height = mainLayout.getHeight();
            // x and y coordinates are dynamic relative to the parent, not screen.
            if ((event.getX() < width * 0.3) && (event.getY() > height * 0.9))
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    tapCount++;
                    break;
                default:
                    break;
                }
                if (tapCount == 1)
                {
                    lastTapTime = event.getDownTime();
                }
                else if (tapCount >= 2)
                {
                    lastTapTime = event.getDownTime() - lastTapTime;
                    OmLogger.info(logTag, "Time Diff:" + String.valueOf(lastTapTime));
                    if (lastTapTime < 500)
                    {
                        lastTapTime = event.getDownTime();
                    }
                    else
                    {
                        tapCount = 0;
                        OmLogger.info(logTag, "reset back");
                    }
                }
                if (tapCount == 3)
                {
                    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());
                    prefs.setTestProfileMode(true);
                    Toast.makeText(this, "test  enabled", Toast.LENGTH_SHORT).show();
                    tapCount = 0;
                    App.setTestMode(true);
                }
            }
        }
        return true;
    }
}
