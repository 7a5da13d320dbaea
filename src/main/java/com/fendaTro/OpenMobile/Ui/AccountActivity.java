/*
 * Lets the user view and edit the account prefix, username, password and domain, filling each
 * field and its label from the account configuration and stored user preferences. On Save, the
 * typed values are compared with the stored ones; a change is broadcast as an account-change
 * event, and the credentials are then saved directly, checked online through a verify event, or
 * retried through the ACA migration manager, depending on configuration, connectivity and the
 * launch extras. Results come back through event-bus subscribers registered in onResume, which
 * turn them into dialogs that may finish the activity. Text watchers and spinner listeners keep
 * Save hidden until a field changes, and the domain may come from a plain edit field, an editable
 * spinner that can hold a user-typed entry, or a read-only spinner.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.CredentialsValidator;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.Ui.dialog.DialogHelper;
import com.fendaTro.OpenMobile.Ui.dialog.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.AcaRequestType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AccountChangeParams;
import com.sollevel.config.AccountSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ContactInfoParser;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMVerifyAccountEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppUtil;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;

/**
 * The activity itself is the click listener for the Save button and the key listener for the
 * domain field.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener
{
  private LinearLayout clientLayout;

  private RelativeLayout spinnerLayout;

  private RobotoTextView prefixLabel, helpLabel, individualNameText, companyText, emailText, phoneText, urlText,
      helpDescText, acaMigrationDescText;

  private EditText prefixEdit;

  private RobotoTextView usernameLabel;

  private EditText usernameEdit;

  private RobotoTextView passwordLabel;

  private EditText passwordEdit;

  private RobotoTextView accDescriptionLabel;

  private RobotoTextView domainLabel;

  private EditText domainEdit;

  private Spinner domainSpinnerNoEdit, domainSpinnerEdit;

  private Button saveButton;

  /**
   * Tag used by every OmLogger call in this class except the Enter-key logs in onKey, which use
   * their own tag.
   */
  private final String logTag = "OM.AccountActivity";

  /**
   * One watcher per text field, each told by view id which field it guards; they are attached in
   * onResume and detached in onPause.
   */
  private FieldWatcher passwordWatcher, usernameWatcher, domainWatcher, prefixWatcher;

  private AuthCheckedSubscriber authCheckedSubscriber;

  private AcaMigrationResponseSubscriber acaMigrationSubscriber;

  /**
   * Progress dialog shown while a credential check or ACA retry runs; it is dismissed when a
   * result message is shown.
   */
  private DialogFragment progressDialog;

  /**
   * Domain chosen in the read-only spinner; getDomain returns it instead of the edit field's text
   * whenever that spinner is still in the layout. Stays empty until a selection is recorded.
   */
  private String selectedDomain = "";

  /**
   * Position of the last accepted spinner selection, used by EditDomainListener.onTouch to restore
   * the edit field; -1 means nothing has been selected yet.
   */
  private int selectedIndex = -1;

  /**
   * Set when populateDomain puts a stored domain that is not in the configured list into the edit
   * field, so that the editable spinner's next selection callback is skipped once instead of
   * overwriting that text with a list entry.
   */
  private boolean ignoreDomainSelection = false;

  /**
   * Starts as the inverse of allowModifyDomain in onResume and is forced to true by any touch on
   * the domain spinner or field; FieldWatcher reads it to decide whether domain edits may reveal
   * Save.
   */
  private boolean domainReadOnly;

  /**
   * Launch sources read from the ACCOUNT_LAUNCHED extra and mapped to an AccountChangeSource in
   * buildAccountChangeParams; any other value, including the default 0, leaves the source as
   * SETTINGS.
   */
  static final int ACCOUNT_LAUNCH = 1;

  static final int PROMPT_LAUNCH = 2;

  static final int BANNER_LAUNCH = 3;

  private int launchedFrom;

  /**
   * Set from the aca_roam_user_migration extra; it routes Save to the ACA retry path and makes
   * onResume and onPause manage the migration-response subscriber.
   */
  private boolean acaRoamMigration;

  private DialogHelper dialogHelper = new DialogHelper(getSupportFragmentManager());

  /**
   * Saves the typed credentials, marks them correct, checked and saved in preferences, and closes
   * the activity with no dialog; used when credential checking is disabled.
   */
  private void saveAccountAndFinish(final AccountChangeParams accountChangeParams)
  {
    CredentialsValidator.getInstance().saveCredentials(this.getPrefix(), this.getUsername(), this.getDomain(),
        this.getPassword(), accountChangeParams.rememberPassword);
    UserPreferences.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);
    UserPreferences.getInstance(getApplicationContext()).setCredentialsCheckState(true);
    UserPreferences.getInstance(getApplicationContext()).setCredentialSavedState(true);
    finish();

  }

  // Determines what to show after the credential check was attempted on the UI.
  private void showAuthResult(final String authMessage, final int authResult, final boolean isLateCheckDueToRoaming)
  {
    // Only the exact string AUTHENTICATED counts as success; any other message, including an empty
    // one, takes the failure branch.
    if (authMessage.equals("AUTHENTICATED"))
    {
      showMessageAndFinish(
          "",
          String.format(getString(R.string.check_credentials_positive),
              getString(com.bramevel.ui.R.string.entity_name)));
    }
    else
    {
      if (isLateCheckDueToRoaming)
      {
        // The check was a delayed check due to roaming: Don't offer a chance to change the credentials.
        showMessageWithCancel("", getString(R.string.check_credentials_late_negative), false);
      }
      else
      {
        // This was the regular check that happens in the Account dialog. The user has many options
        // next.
        showMessageWithCancel("", getString(R.string.check_credentials_negative), true);
      }
    }
  }

  /**
   * Shows a one-button dialog and finishes the activity only when its Accept button dismisses it.
   * The incorrect-credentials flag is cleared before the dialog appears, whatever the user then
   * does.
   */
  private void showMessageAndFinish(String title, String message)
  {

    // Null until onClick has started a check or ACA retry, since only onClick assigns it.
    if (progressDialog != null)
    {
      progressDialog.dismiss();
    }

    UserPreferences.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);

    NotificationBuilder notification = new NotificationBuilder(new ResponseKey("ID"), NotificationType.Dialog);
    notification
        .addMessage(new Message2(message))
        .addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));

    NotificationListener listener = new NotificationListener()
    {
      @Override
      public void onNotificationDismissed(Button2 diagButton)
      {
        // Accept is the only button added, so any other dismissal type leaves the activity open.
        switch (diagButton.getType())
        {
        case Accept:
          finish();
          break;
        default:
          break;

        }
      }
    };
    NotificationsManager.getInstance().postNotification(notification, listener);
  }

  /**
   * Displays a dialog with an 'Ok' and optionally a 'Cancel' option.
   * 
   * @param title
   *          - Not used.
   * @param message
   *          - The text message to display.
   * @param includeCancel
   *          - Whether or not to display the 'Cancel' button in addition to the 'Ok' button on the dialog.
   */
  private void showMessageWithCancel(String title, String message, boolean includeCancel)
  {
    NotificationBuilder notification = new NotificationBuilder(new ResponseKey("ID"), NotificationType.Dialog);
    notification
        .addMessage(new Message2(message))
        .addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));

    if (includeCancel)
    {
      notification.addButton(new Button2(Button2.ResponseType.Reject, com.bramevel.ui.R.string.Cancel));
    }

    NotificationListener listener = new NotificationListener()
    {
      @Override
      public void onNotificationDismissed(Button2 diagButton)
      {
        // Accept only closes the dialog and leaves the activity open so the user can edit and
        // retry; Reject, which exists only when includeCancel is true, saves, flags the
        // credentials incorrect and finishes.
        switch (diagButton.getType())
        {
        case Reject:
          // The user wants to cancel.
          CredentialsValidator.getInstance().saveCredentials();
          UserPreferences.getInstance(getApplicationContext()).setCredentialsAreIncorrect(true);
          finish();
          break;
        default:
          break;

        }
      }
    };
    NotificationsManager.getInstance().postNotification(notification, listener);

  }

  /**
   * Each step may remove views it does not need from clientLayout or spinnerLayout, and the domain
   * step decides which widget getDomain later reads.
   */
  private void populateAccountFields()
  {
    populateAccountDescription();
    populatePrefix();
    populateUsername();
    populateDomain();
    populatePassword();
    populateContactInfo();
  }

  /**
   * Shows the save button and attaches its click listener if it is not visible yet.
   */
  private void showSaveButton()
  {
    // The visibility check keeps repeated calls from every keystroke from re-registering the click
    // listener.
    if (saveButton.getVisibility() != Button.VISIBLE)
    {
      ViewUtil.setVisibility(saveButton, Button.VISIBLE);
      saveButton.setOnClickListener(this);
    }
  }

  private void addTextWatchers()
  {
    // Set listeners so we know when fields changed
    usernameEdit.addTextChangedListener(usernameWatcher);
    passwordEdit.addTextChangedListener(passwordWatcher);
    domainEdit.addTextChangedListener(domainWatcher);
    prefixEdit.addTextChangedListener(prefixWatcher);
  }

  private void populateContactInfo()
  {
    ContactInfoParser contactInfo = ConfigManager.getInstance(getApplicationContext()).getContactInfoConfig();
    // Without contact info only the help label is hidden here; the individual contact text views
    // keep their layout visibility.
    if (!contactInfo.isContactInfoAvailable())
    {
      helpLabel.setVisibility(View.GONE);
    }
    else
    {
      // if any field is null then hide the field
      if (contactInfo.getName() != null)
      {
        individualNameText.setText(contactInfo.getName());
      }
      else
      {
        ViewUtil.setVisibility(individualNameText, View.GONE);
      }

      if (contactInfo.getCompany() != null)
      {
        companyText.setText(contactInfo.getCompany());
      }
      else
      {
        ViewUtil.setVisibility(companyText, View.GONE);
      }

      if (contactInfo.getEmail() != null)
      {
        emailText.setText(contactInfo.getEmail());
        // Linkify turns the email, phone and URL text into tappable links.
        Linkify.addLinks(emailText, Linkify.ALL);
      }
      else
      {
        ViewUtil.setVisibility(emailText, View.GONE);
      }

      if (contactInfo.getPhone() != null)
      {
        phoneText.setText(contactInfo.getPhone());
        Linkify.addLinks(phoneText, Linkify.ALL);
      }
      else
      {
        ViewUtil.setVisibility(phoneText, View.GONE);
      }

      if (contactInfo.getURL() != null)
      {
        urlText.setText(contactInfo.getURL());
        Linkify.addLinks(urlText, Linkify.ALL);
      }
      else
      {
        ViewUtil.setVisibility(urlText, View.GONE);
      }

      if (contactInfo.getDescription() != null)
      {
        helpDescText.setText(contactInfo.getDescription());
      }
      else
      {
        ViewUtil.setVisibility(helpDescText, View.GONE);
      }
    }

  }

  private void populateAccountDescription()
  {
    AccountSettings account = ConfigManager.getInstance(getApplicationContext()).getAccounts();

    // Label text comes first from the localized resource, then from the plain description; with
    // neither, the label is removed from the layout rather than hidden.
    String description = ConfigManager.getInstance(getApplicationContext()).getLocalize()
        .getResourceValue(account.getAccDescriptionResourceId());
    if (!StringUtil2.isNullOrEmpty(description))
    {
      accDescriptionLabel.setText(description);
    }
    else if (account.getAccountDescription().length() > 0)
    {
      accDescriptionLabel.setText(account.getAccountDescription());
    }
    else
    {
      clientLayout.removeView(accDescriptionLabel);
    }
  }

  private void populatePrefix()
  {
    AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
    if (accounts == null)
    {
      OmLogger.error(logTag, "Accounts is null");
      return;
    }

    // Removing the prefix views does not stop the text being set below when usingPrefix is true,
    // so getPrefix can still return a configured prefix that the user never sees.
    if (!accounts.showPrefix())
    {
      clientLayout.removeView(prefixEdit);
      clientLayout.removeView(prefixLabel);
    }

    if (accounts.usingPrefix())
    {
      if (accounts.allowModifyPrefix())
      {
        String prefix = UserPreferences.getInstance(getApplicationContext()).getPrefix();
        prefixEdit.setEnabled(true);
        // A stored prefix wins; with none stored, the configured default is shown, e.g. nothing
        // stored and default pre fills the field with pre.
        if (StringUtil2.isNullOrEmpty(prefix))
        {
          String txt = accounts.getPrefix();
          prefixEdit.setText(txt);
        }
        else
        {
          prefixEdit.setText(prefix);
        }

        if (!accounts.allowDefaultPrefixlabel())
        {
          // Reading the custom label for Prefix
          String prefixCustomLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
              .getResourceValue(accounts.getPrefixResourceId());
          if (!StringUtil2.isNullOrEmpty(prefixCustomLabel))
          {
            prefixLabel.setText(prefixCustomLabel);
          }
          else if (accounts.prefixDisplayText().length() > 0)
          {
            prefixLabel.setText(accounts.prefixDisplayText());
          }
        }
      }
      else
      {
        // If editing of the default prefix is not allowed, then set the prefix to the default
        // prefix and the edit field to be not editable
        String prefix = accounts.getPrefix();
        prefixEdit.setText(prefix);
        prefixEdit.setEnabled(false);
      }
    }
  }

  private void populateUsername()
  {
    AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
    if (accounts == null)
    {
      OmLogger.error(logTag, "Accounts is null");
      return;
    }
    // The username is always loaded from preferences; allowModifyUsername only decides whether it
    // can be edited.
    usernameEdit.setEnabled(accounts.allowModifyUsername());
    String username = UserPreferences.getInstance(getApplicationContext()).getUserName();

    usernameEdit.setText(username);

    if (!accounts.allowDefaultUserlabel())
    {
      // Reading the custom label for Username field
      String usernameCustomLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
          .getResourceValue(accounts.getUsernameResourceId());
      if (!StringUtil2.isNullOrEmpty(usernameCustomLabel))
      {
        usernameLabel.setText(usernameCustomLabel);
      }
      else if (accounts.usernameDisplayText().length() > 0)
      {
        usernameLabel.setText(accounts.usernameDisplayText());
      }
    }
  }

  private void populatePassword()
  {
    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());
    AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
    passwordEdit.setEnabled(accounts.allowModifyPassword());
    // The stored password is shown only when remember-password is on; otherwise the field starts
    // empty.
    passwordEdit.setText(prefs.getRememberpwd() ? prefs.getPassword() : "");

    if (!accounts.allowDefaultPasswordlabel())
    {
      // Reading the custom label for Password field
      String passwordCustomLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
          .getResourceValue(accounts.getPasswordResourceId());
      if (!StringUtil2.isNullOrEmpty(passwordCustomLabel))
      {
        passwordLabel.setText(passwordCustomLabel);
      }
      else if (accounts.passwordDispalyText().length() > 0)
      {
        passwordLabel.setText(accounts.passwordDispalyText());
      }
    }
  }

  private void populateDomain()
  {
    // Chooses among three domain widgets: with more than one configured domain, one of the two
    // spinners; otherwise the plain edit field, prefilled or removed. Widgets not chosen are
    // removed from spinnerLayout, which getDomain relies on.
    AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());
    if (accounts.isDomainConfigured())
    {
      if (!accounts.allowModifyDomain())
      {
        // With a non-modifiable domain, the password keyboard shows a Done action.
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
      }

      if (accounts.getDomainList().size() > 1)
      {

        // for the multiple domain case, we need a spinner with customized adapter.
        ArrayAdapter<String> domainAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
            accounts.getDomainList());
        domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (!accounts.allowModifyDomain())
        {
          spinnerLayout.removeView(domainEdit);
          spinnerLayout.removeView(domainSpinnerEdit);
          domainSpinnerNoEdit.setAdapter(domainAdapter);

          String domain = prefs.getDomain();
          // A stored domain missing from the list leaves selectedDomain unset here;
          // NoEditDomainListener fills it when the spinner reports a selection.
          int pos = accounts.getDomainList().indexOf(domain);
          if (pos >= 0)
          {
            domainSpinnerNoEdit.setSelection(pos);
            selectedDomain = domainSpinnerNoEdit.getItemAtPosition(pos).toString();
          }
        }
        else
        {
          spinnerLayout.removeView(domainSpinnerNoEdit);
          domainSpinnerEdit.setAdapter(domainAdapter);
          String domain = prefs.getDomain();
          int pos = accounts.getDomainList().indexOf(domain);
          if (pos >= 0)
          {
            domainSpinnerEdit.setSelection(pos);
            selectedDomain = domainSpinnerEdit.getItemAtPosition(pos).toString();
          }
          else if (!StringUtil2.isNullOrEmpty(domain))
          {
            domainEdit.setText(domain);
            ignoreDomainSelection = true;
          }

        }
      }
      else
      {
        spinnerLayout.removeView(domainSpinnerEdit);
        spinnerLayout.removeView(domainSpinnerNoEdit);

        // This branch covers zero or one configured domain, since more than one is handled above.
        if (!accounts.showDomain())
        {
          // Hidden domain with exactly one entry: the value still goes into the edit field before
          // removal so getDomain returns it; with no entries the field is left as it is.
          if (accounts.getDomainList().size() == 1)
          {
            // Domain not shown, only entry in the list. Set the field.
            domainEdit.setText(accounts.getDomainList().get(0));
          }

          spinnerLayout.removeView(domainEdit);
          clientLayout.removeView(domainLabel);
        }
        else if (!accounts.allowModifyDomain() && accounts.getDomainList().size() == 1)
        {
          // Shown but fixed single domain: displayed and disabled.
          domainEdit.setText(accounts.getDomainList().get(0));
          domainEdit.setEnabled(false);
        }
        else
        {
          // Editable domain: the stored value first, else the first configured entry, else the
          // field is left as it is.
          String edittextDomain = UserPreferences.getInstance(getApplicationContext()).getDomain();
          if (StringUtil2.isNullOrEmpty(edittextDomain))
          {
            if (!accounts.getDomainList().isEmpty())
            {
              domainEdit.setText(accounts.getDomainList().get(0));
            }
          }
          else
          {
            domainEdit.setText(edittextDomain);
          }
        }
      }

      // Custom domain label only matters while the domain is shown; resource text wins over the
      // plain display text.
      if (accounts.showDomain() && !accounts.allowDefaultDomainlabel())
      {
        // Reading the custom label for Domain field
        String domainCustomLabel = ConfigManager.getInstance(getApplicationContext()).getLocalize()
            .getResourceValue(accounts.getDomainResourceId());

        if (!StringUtil2.isNullOrEmpty(domainCustomLabel))
        {
          domainLabel.setText(domainCustomLabel);
        }
        else if (accounts.domainDisplayText().length() > 0)
        {
          domainLabel.setText(accounts.domainDisplayText());
        }
      }
    }// end of domain configured
    else
    {
      // No domain configured: all domain views are removed, and getDomain then returns the edit
      // field's text, which this method never sets.
      clientLayout.removeView(domainLabel);

      spinnerLayout.removeView(domainEdit);
      spinnerLayout.removeView(domainSpinnerEdit);
      spinnerLayout.removeView(domainSpinnerNoEdit);

    }
  }

  /*
   * Compares User input with Stored Credentials and accordingly sets the boolean flags of AccountChangeParams object.
   */

  private AccountChangeParams buildAccountChangeParams()
  {

    boolean changesIdentified = false;

    AccountChangeParams accountChangeParams = new AccountChangeParams();

    ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());

    // Remember-password comes from configuration, not from the user's preference, and is passed on
    // to every save.
    accountChangeParams.rememberPassword = configManager.getRememberPassword();

    String usernameString = getUsername();
    String passwordString = getPassword();
    String domainString = getDomain();
    String prefixString = getPrefix();

    // Compare with stored credentials stored so far.

    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());

    // Null stored values become empty strings so compareTo has a non-null receiver; e.g. nothing
    // stored and an empty field gives no change, while stored user1 and typed user2 sets
    // usernameChanged.
    String storedUsername = prefs.getUserName() == null ? "" : prefs.getUserName();
    String storedPassword = prefs.getPassword() == null ? "" : prefs.getPassword();
    String storedDomain = prefs.getDomain() == null ? "" : prefs.getDomain();
    String storedPrefix = prefs.getPrefix() == null ? "" : prefs.getPrefix();

    if (storedUsername.compareTo(usernameString) != 0)
    {
      accountChangeParams.usernameChanged = true;
    }

    if (storedPassword.compareTo(passwordString) != 0)
    {
      accountChangeParams.passwordChanged = true;
    }

    if (storedDomain.compareTo(domainString) != 0)
    {
      accountChangeParams.domainChanged = true;
    }

    if (storedPrefix.compareTo(prefixString) != 0)
    {
      accountChangeParams.prefixChanged = true;
    }

    // Entered flags only test for non-empty text and do not affect credentialsChanged.
    accountChangeParams.usernameEntered = !StringUtil2.isNullOrEmpty(usernameString);
    accountChangeParams.passwordEntered = !StringUtil2.isNullOrEmpty(passwordString);

    // domainValid is true only when the domain text contains @, e.g. corp.local gives false.
    accountChangeParams.domainValid = this.isEmailAddress(domainString);

    // Fill in the source that led to the creation of the AccountChangeParams object.
    accountChangeParams.source = AccountChangeParams.AccountChangeSource.SETTINGS;
    // Overrides the SETTINGS default set just above; an unknown launchedFrom value keeps SETTINGS.
    switch (launchedFrom)
    {
    case ACCOUNT_LAUNCH:
      accountChangeParams.source = AccountChangeParams.AccountChangeSource.SETTINGS;
      break;
    case PROMPT_LAUNCH:
      accountChangeParams.source = AccountChangeParams.AccountChangeSource.DIALOG_PROMPT;
      break;
    case BANNER_LAUNCH:
      accountChangeParams.source = AccountChangeParams.AccountChangeSource.NOTIFICATION;
      break;
    default:
      break;
    }

    // Any single field differing from the stored value marks the whole set of credentials as
    // changed.
    changesIdentified = accountChangeParams.usernameChanged || accountChangeParams.passwordChanged
        || accountChangeParams.domainChanged || accountChangeParams.prefixChanged;

    accountChangeParams.credentialsChanged = changesIdentified;

    return accountChangeParams;
  }

  /**
   * Unsubscribes the current subscriber before subscribing it, so calling this twice with the same
   * instance does not register it twice.
   */
  void subscribeConnectivity()
  {
    unsubscribeConnectivity();
    EventCenter eventCenter = EventCenter.getInstance();
    eventCenter.subscribe(OMConnectivityEvent.class, connectivitySubscriber);
  }

  void onConnectivityChanged(OMConnectivityEvent connectivityEvent)
  {
    // Online shows Verify and disconnected shows Save; any other state leaves the label unchanged.
    switch (connectivityEvent.getConnectionState())
    {
    case ONLINE:
      saveButton.setText(R.string.verify_text);
      break;
    case DISCONNECTED:
      saveButton.setText(R.string.save_text);
      break;
    }
  }

  /**
   * Only checks for a non-empty string containing @; e.g. a@b returns true and example.org returns
   * false.
   */
  boolean isEmailAddress(String domainString)
  {
    boolean status = false;
    try
    {
      if (!StringUtil2.isNullOrEmpty(domainString) && domainString.contains("@"))
      {
        status = true;
      }
    }
    catch (Exception e)
    {
      OmLogger.error(logTag, e.getMessage());
    }
    return status;
  }

  void unsubscribeConnectivity()
  {
    EventCenter eventCenter = EventCenter.getInstance();
    eventCenter.unsubscribe(connectivitySubscriber);
  }

  public String getDomain()
  {
    // The read-only spinner is found in spinnerLayout only when populateDomain kept it (several
    // domains, not modifiable); in every other case the edit field's text is used, including when
    // that field was removed from the layout but prefilled.
    if (spinnerLayout.findViewById(R.id.spinner_domain_noedit) != null)
    {
      return selectedDomain;
    }
    else
    {
      return domainEdit.getText().toString();
    }
  }

  public String getPassword()
  {
    return passwordEdit.getText().toString();
  }

  public String getPrefix()
  {
    return prefixEdit.getText().toString();
  }

  public String getUsername()
  {
    return usernameEdit.getText().toString();

  }

  public void hideSoftKeyboard()
  {
    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the focused view's window token, so a view must hold focus when this is called.
    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
  }

  public boolean isDomainChanged(String domain)
  {
    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());
    // A null stored domain counts as empty, so an empty argument reads as unchanged when nothing
    // is stored.
    String storedDomain = prefs.getDomain() == null ? "" : prefs.getDomain();

    return (storedDomain.compareTo(domain) != 0);
  }

  @Override
  public void onBackPressed()
  {
    // Back always reports RESULT_CANCELED to the caller, whatever was typed.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.btnSave:

      // Built fresh on each press, so it reflects the field contents at the moment of the click.
      AccountChangeParams accountChangeParams = buildAccountChangeParams();

      // careful, this contains the username
      OmLogger.infoFiltered(Log.VERBOSE, logTag, new Object[] { String.format("save %s:%s:%s savepwd=%s",
          this.getPrefix(), AppUtil.addEncDelimiter(this.getUsername()), this.getDomain(),
          accountChangeParams.rememberPassword) });

      // Nothing changed and the check interval not yet elapsed: close without saving. Otherwise
      // continue to save or check, even with no change once the interval has elapsed.
      if (!accountChangeParams.credentialsChanged
          && !CredentialsValidator.getInstance().isAllowCredCheckIntervalElapsed())
      {
        finish();
      }
      else // Changes identified
      {
        if (accountChangeParams.credentialsChanged)
        {
          // There are changes in account info
          EventCenter eventCenter = EventCenter.getInstance();
          // Other parts of the app learn about the change through this event before any save or
          // check below.
          eventCenter.broadcast(new OMAccountChangeEvent(accountChangeParams));
          setResult(RESULT_OK);
          CredentialUtils.setCredChangedForBanner(true);

        }
        // No changes, but the credential check interval has elapsed
        else
        {
          OmLogger.info(logTag, new Object[] { "cred check interval elapsed" });
          setResult(RESULT_CANCELED);
        }

        // The ACA retry takes precedence over the check-enabled and connectivity branches:
        // credentials are saved first, then the retry request starts and its failures arrive
        // through AcaMigrationResponseSubscriber.
        if (acaRoamMigration)
        {
          hideSoftKeyboard();
          CredentialsValidator.getInstance().saveCredentials(this.getPrefix(), this.getUsername(), this.getDomain(),
              this.getPassword(), accountChangeParams.rememberPassword);

          progressDialog = dialogHelper.showProgressMessage("",
              getString(R.string.check_credentials_online), true);

          AcaMigrationManager acaMigrationManager = AcaMigrationManager
              .getInstance(getApplicationContext());
          acaMigrationManager.sendAcaRequestStartEvent(AcaRequestType.RsUserRetry, null);
        }
        else if (!ConfigManager.getInstance(getApplicationContext()).isCheckCredEnabled())
        {
          // Credential checking disabled: save and close without contacting the network.
          saveAccountAndFinish(accountChangeParams);
        }
        else if (ConnectionUtil2.isWiFiConnected() || ConnectionUtil2.isMobileConnected())
        {
          // The credentials have been updated. Show a dialog to indicate that the credential check process
          // began.
          progressDialog = dialogHelper.showProgressMessage("",
              getString(R.string.check_credentials_online), true);
          // The verify event carries the typed values; the result returns through
          // AuthCheckedSubscriber, which dismisses the progress dialog.
          EventCenter eventCenter = EventCenter.getInstance();
          eventCenter.broadcast(new OMVerifyAccountEvent(this.getPrefix(), this.getUsername(), this.getDomain(),
              this.getPassword(), accountChangeParams.rememberPassword));

        }
        else
        // No connectivity: save the credentials without checking them
        {
          // Offline: saved unchecked, so the check state is false while the saved state is true;
          // the dialog finishes the activity when accepted.
          showMessageAndFinish("", getString(R.string.check_credentials_offline));
          CredentialsValidator.getInstance().saveCredentials(this.getPrefix(), this.getUsername(), this.getDomain(),
              this.getPassword(), accountChangeParams.rememberPassword);

          UserPreferences.getInstance(getApplicationContext()).setCredentialsAreIncorrect(false);
          UserPreferences.getInstance(getApplicationContext()).setCredentialsCheckState(false);
          UserPreferences.getInstance(getApplicationContext()).setCredentialSavedState(true);

        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    UserPreferences prefs = UserPreferences.getInstance(getApplicationContext());
    // Auto-assigned credentials are not edited here; returning right after finish keeps the rest
    // of onCreate from running before any layout exists.
    if (prefs.isAutoAssignedCredentials())
    {
      OmLogger.error(logTag, "aca type credentials, not creating account page");
      finish(); // exit from Accounts page
      return;
    }

    setTitle(R.string.account_settings);
    setContentView(R.layout.account_activity);
    clientLayout = (LinearLayout) findViewById(R.id.client_layout);
    spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
    prefixLabel = (RobotoTextView) findViewById(R.id.lblPrefix);
    helpLabel = (RobotoTextView) findViewById(R.id.txt_help);
    individualNameText = (RobotoTextView) findViewById(R.id.txt_individual_name);
    companyText = (RobotoTextView) findViewById(R.id.txt_company_name);
    emailText = (RobotoTextView) findViewById(R.id.txt_email);
    phoneText = (RobotoTextView) findViewById(R.id.txt_phone);
    urlText = (RobotoTextView) findViewById(R.id.txt_url);
    helpDescText = (RobotoTextView) findViewById(R.id.txt_help_desc);
    acaMigrationDescText = (RobotoTextView) findViewById(R.id.txt_aca_migration_desc);
    prefixEdit = (EditText) findViewById(R.id.EditPrefix);

    usernameLabel = (RobotoTextView) findViewById(R.id.lblusername);
    usernameEdit = (EditText) findViewById(R.id.EditTextID);

    passwordLabel = (RobotoTextView) findViewById(R.id.lblPassword);
    passwordEdit = (EditText) findViewById(R.id.EditTextPass);

    accDescriptionLabel = (RobotoTextView) findViewById(R.id.lblAccDescription);

    domainLabel = (RobotoTextView) findViewById(R.id.lblDomain);
    domainEdit = (EditText) findViewById(R.id.EditTextDomain);
    domainSpinnerNoEdit = (Spinner) findViewById(R.id.spinner_domain_noedit);
    domainSpinnerEdit = (Spinner) findViewById(R.id.spinner_domain_edit);

    saveButton = (Button) findViewById(R.id.btnSave);
    // Routes Enter on the domain field to onKey.
    domainEdit.setOnKeyListener(this);

    NoEditDomainListener noEditDomainListener = new NoEditDomainListener();
    EditDomainListener editDomainListener = new EditDomainListener();
    domainSpinnerNoEdit.setOnItemSelectedListener(noEditDomainListener);
    domainSpinnerEdit.setOnItemSelectedListener(editDomainListener);

    // The editable-spinner listener also handles touches on both that spinner and the domain
    // field, rebuilding the dropdown list each time.
    domainSpinnerEdit.setOnTouchListener(editDomainListener);
    domainEdit.setOnTouchListener(editDomainListener);

    // The no-suggestions flag keeps the keyboard from offering predictive text for prefix and
    // username.
    prefixEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    this.usernameWatcher = new FieldWatcher(R.id.EditTextID);
    this.passwordWatcher = new FieldWatcher(R.id.EditTextPass);
    this.domainWatcher = new FieldWatcher(R.id.EditTextDomain);
    this.prefixWatcher = new FieldWatcher(R.id.EditPrefix);

    // Fields are filled here, before the watchers are attached in onResume, so the initial text
    // does not reveal Save.
    populateAccountFields();

    Bundle args = getIntent().getExtras();

    // Hidden by default; shown only for the ACA migration launch below.
    acaMigrationDescText.setVisibility(View.GONE);
    // if the aca_roam_user_migration flag is set, show the ACA migration description.
    if (args != null)
    {
      // Logic for rs-user retry after ACA-migration.
      if (args.getBoolean("aca_roam_user_migration"))
      {
        acaRoamMigration = true;
        String updatedDescription = String.format(getString(R.string.aca_auth_process_updated_description),
            getString(com.bramevel.ui.R.string.entity_name), getString(com.bramevel.ui.R.string.entity_name));

        acaMigrationDescText.setText(updatedDescription);
        acaMigrationDescText.setVisibility(View.VISIBLE);

      }
      else
      {
        // Without the migration flag, the extras may carry an earlier check result; a null message
        // skips the result dialog. launchedFrom is read only here, so it stays 0 on the migration
        // path.
        String initialAuthResult = args.getString("message");
        int responseCode = args.getInt("responseCode");
        boolean isLateCheckDueToRoaming = args.getBoolean("latecheck");
        launchedFrom = args.getInt("ACCOUNT_LAUNCHED");
        if (initialAuthResult != null)
        {
          showAuthResult(initialAuthResult, responseCode, isLateCheckDueToRoaming);
        }
      }
    }

  }// end of OnCreate()

  @Override
  public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
  {

    // The keyboard hides only when the domain is non-empty; returning false lets the Enter key
    // keep its normal effect.
    if (keyCode == KeyEvent.KEYCODE_ENTER)
    {

      OmLogger.info("Login", new Object[] { "got key code enter" });
      if (domainEdit.hasWindowFocus() && domainEdit != null)
      {

        if (this.getDomain().length() > 0)
        {
          OmLogger.info("Login", new Object[] { "has focus" });
          hideSoftKeyboard();
        }
      }

    }
    return false;
  }

  @Override
  protected void onPause()
  {
    // Detaches the watchers and subscriptions made in onResume; the auth-check subscriber is left
    // for onStop.
    super.onPause();

    // Remove the listeners before they're set again in onResume.
    usernameEdit.removeTextChangedListener(usernameWatcher);
    passwordEdit.removeTextChangedListener(passwordWatcher);
    domainEdit.removeTextChangedListener(domainWatcher);
    prefixEdit.removeTextChangedListener(prefixWatcher);

    App app = (App) this.getApplicationContext();

    // Undo the subscriptions made in onResume.
    unsubscribeConnectivity();

    if (acaRoamMigration)
    {
      EventCenter eventCenter = EventCenter.getInstance();
      eventCenter.unsubscribe(acaMigrationSubscriber);
    }
    // Tells the application the Accounts screen is no longer in front, pairing with
    // onAccountsDisplayed in onResume.
    app.onAccountsClosed();

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Context context = this.getApplicationContext();
    // A new subscriber is created on each resume; the previous one was removed in onPause.
    connectivitySubscriber = new ConnectivitySubscriber();
    subscribeConnectivity();

    // Without remember-password, the stored password is wiped each time the screen resumes.
    if (!UserPreferences.getInstance(context).getRememberpwd())
    {
      UserPreferences.getInstance(context).clearPassword();
    }

    // Button label: Verify for an ACA retry or for an enabled online check while connected,
    // otherwise Save; later connectivity events can change it.
    if (acaRoamMigration)
    {
      saveButton.setText(R.string.verify_text);
      acaMigrationSubscriber = new AcaMigrationResponseSubscriber();
      EventCenter eventCenter = EventCenter.getInstance();

      eventCenter.subscribe(OMAcaMigrationResponseEvent.class, acaMigrationSubscriber);

    }
    else if (ConfigManager.getInstance(getApplicationContext()).isCheckCredEnabled())
    {
      if (ConnectionUtil2.isWiFiConnected() || ConnectionUtil2.isMobileConnected())
      {
        saveButton.setText(R.string.verify_text);
      }
      else
      {
        saveButton.setText(R.string.save_text);
      }
    }
    else
    {
      saveButton.setText(R.string.save_text);
    }

    // Save is visible from the start once the check interval has elapsed; otherwise it stays
    // invisible until a watcher or spinner listener reveals it.
    if (CredentialsValidator.getInstance().isAllowCredCheckIntervalElapsed())
    {
      ViewUtil.setVisibility(saveButton, Button.VISIBLE);
      saveButton.setOnClickListener(this);
    }
    else
    {
      ViewUtil.setVisibility(saveButton, View.INVISIBLE);
    }

    this.addTextWatchers();

    AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
    // Resets the flag on each resume, undoing any true value set by an earlier touch on the domain
    // widgets.
    if (accounts.allowModifyDomain())
    {
      domainReadOnly = false;

    }
    else
    {
      domainReadOnly = true;
    }

    // Subscribe to events so we know when the credential check process is completed.
    EventCenter eventCenter = EventCenter.getInstance();
    // Drops any earlier subscriber before creating a fresh one, so at most one is registered after
    // each resume.
    if (authCheckedSubscriber != null)
    {
      eventCenter.unsubscribe(authCheckedSubscriber);
    }
    authCheckedSubscriber = new AuthCheckedSubscriber();
    eventCenter.subscribe(OMAuthCheckedEvent.class, authCheckedSubscriber);

    // Indicate to the Application class that the Accounts Screen has opened.
    App app = (App) this.getApplicationContext();
    app.onAccountsDisplayed();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    EventCenter eventCenter = EventCenter.getInstance();
    // Unsubscribed on stop rather than on pause, so a result that arrives while the screen is
    // paused but not stopped is still handled.
    eventCenter.unsubscribe(authCheckedSubscriber);

  }

  /**
   * Bridges connectivity events from the event bus to onConnectivityChanged, ignoring null events.
   */
  private class ConnectivitySubscriber extends EventSubscriber<OMConnectivityEvent>
  {
    @Override
    public void onEvent(OMConnectivityEvent event)
    {
      if (event != null)
      {
        onConnectivityChanged(event);
      }
    }
  }

  /**
   * Replaced with a new instance on each onResume.
   */
  private ConnectivitySubscriber connectivitySubscriber;

  /**
   * Reacts only after the text has changed; the field id chosen at construction picks the
   * behaviour.
   */
  class FieldWatcher implements TextWatcher
  {
    /**
     * The @-in-username alert shows at most once per watcher, and each watcher lives as long as
     * the activity.
     */
    boolean alertPending;

    int fieldId;

    DialogHelper dialogHelper;

    public FieldWatcher(int id)
    {
      this.fieldId = id;
      alertPending = true;
      dialogHelper = new DialogHelper(getSupportFragmentManager());
    }

    public void afterTextChanged(Editable s)
    {
      switch (fieldId)
      {
      case R.id.EditTextID:
        AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();
        // With a domain configured, typing @ in the username shows an info alert once and
        // broadcasts OMDomainATUsernameEvent.
        if (alertPending && accounts.isDomainConfigured())
        {
          if (s.toString().contains("@"))
          {
            alertPending = false;
            OmLogger.error(logTag, "Displaying Alert Dialog for invalid character in Username");
            dialogHelper.showOkAlert(getResources()
                .getString(R.string.account_invalid_userName_title),
                getResources().getString(R.string.account_invalid_userName_msg), false,
                MessageDialogFragment.MessageLevel.INFO);
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.broadcast(new OMDomainATUsernameEvent());
          }
        }

      // No break above: username edits fall through to here and reveal Save just like prefix and
      // password edits.
      case R.id.EditPrefix:
      case R.id.EditTextPass:
        showSaveButton();
        break;

      case R.id.EditTextDomain:
        // Domain edits reveal Save when the domain may be modified or domainReadOnly is set, and
        // only when the text differs from the stored domain.
        if (domainReadOnly || ConfigManager.getInstance(getApplicationContext()).getAccounts().allowModifyDomain())
        {
          if (isDomainChanged(domainEdit.getText().toString()))
          {
            showSaveButton();
          }
        }
        break;
      default:
        break;
      }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /* Subscriber class that waits on events indicating the completion of the credential check initiated
   * in the Accounts Screen. */
  private class AuthCheckedSubscriber extends EventSubscriber<OMAuthCheckedEvent>
  {
    @Override
    public void onEvent(OMAuthCheckedEvent event)
    {
      String message;
      // Follows the same branches as showAuthResult but reads the result from preferences instead
      // of the launch extras, and dismisses the progress dialog first.
      boolean isLateCheckDueToRoaming = event.isLateCredentialscheck();

      if (event.isCredentialsChecked())
      {
        UserPreferences prefManager = UserPreferences.getInstance(getApplicationContext());
        message = prefManager.getAuthCheckResult();
        if (progressDialog != null)
        {
          progressDialog.dismiss();
        }

        // Determine what to show regarding the check process.
        if (message.equals("AUTHENTICATED"))
        {
          showMessageAndFinish(
              "",
              String.format(getString(R.string.check_credentials_positive),
                  getString(com.bramevel.ui.R.string.entity_name)));
        }
        else
        {
          if (isLateCheckDueToRoaming)
          {
            // The check was a delayed check due to roaming: Don't offer a chance to change the credentials.
            showMessageWithCancel("", getString(R.string.check_credentials_late_negative), false);
          }
          else
          {
            // This was the regular check that happens in the Account dialog. The user has many options
            // next.
            showMessageWithCancel("", getString(R.string.check_credentials_negative), true);
          }
        }
      }
      else
      {
        // The credentials were not checked: unless this is a late check, show an 'ok' that dismisses
        // the dialog.
        if (!isLateCheckDueToRoaming)
        {
          showMessageAndFinish("", getString(R.string.check_credentials_unresolved));
        }
      }
    }
  }

  private class AcaMigrationResponseSubscriber extends EventSubscriber<OMAcaMigrationResponseEvent>
  {

    @Override
    public void onEvent(OMAcaMigrationResponseEvent acaResponse)
    {
      if (acaResponse != null)
      {
        AcaMigrationManager.AcaMigrationResponse migrationResult = acaResponse.getAcaMigrationResponse();
        OmLogger.info(logTag, new Object[] { "AcaMigrationResponseEventReceiver :", migrationResult });

        // Only the two failure results show a dialog that finishes the activity; any other result
        // leaves the screen and progress dialog as they are.
        switch (migrationResult)
        {

        case RS_USER_RETRY_FAILED:
        case HTTPINTERFACE_ERRORS:
          String message = String.format(
              getString(R.string.rs_user_retry_failed),
              getString(com.bramevel.ui.R.string.entity_name));
          showMessageAndFinish("", message);

          break;
        default:
          break;
        }
      }
    }
  }

  private class NoEditDomainListener implements AdapterView.OnItemSelectedListener
  {

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id)
    {

      // Every selection, including the first one the spinner reports, stores the domain and index;
      // Save appears only when the domain differs from the stored one.
      selectedDomain = adapter.getItemAtPosition(pos).toString();
      if (isDomainChanged(selectedDomain))
      {
        showSaveButton();
      }
      selectedIndex = pos;

    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
  }

  private class EditDomainListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener
  {
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id)
    {
      // Skips exactly one callback after populateDomain placed an unlisted stored domain in the
      // edit field; the flag is cleared either way.
      if (!ignoreDomainSelection)
      {
        String item = adapter.getItemAtPosition(pos).toString();
        domainEdit.setText(item);
        if (isDomainChanged(item))
        {
          showSaveButton();
        }
        // save off the last valid selected index
        selectedIndex = pos;
      }
      ignoreDomainSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }

    /*
     * On touch, we dynamically build the dropdown list every time. The built-in dropdown list is based on the
     * configured domain list. However, we will add to it programmatically if the user has typed a new domain that is
     * not in the configured list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

      // Example: configured [a.net, b.net] and typed c.net is not found, so the spinner gets
      // [c.net, a.net, b.net] and the edit field is left alone; typed A.NET matches a.net ignoring
      // case, so the field is reset to the previous selection.
      boolean userTypedDomainIsShown = false;
      AccountSettings accounts = ConfigManager.getInstance(getApplicationContext()).getAccounts();

      // Cloned so that inserting the typed domain into a copy never changes the configured list
      // itself.
      ArrayList<String> configuredDomainList = (ArrayList<String>) accounts.getDomainList()
          .clone();
      String userTypedDomain = domainEdit.getText().toString();

      // whether the previously selected domain should be restored in the edit field
      boolean resetDomainToPreviousSelection = true;
      // Any touch marks the domain read-only, which lets FieldWatcher reveal Save for domain edits
      // even when modification is not allowed.
      domainReadOnly = true;
      ArrayAdapter<String> domainAdapter = new ArrayAdapter<String>(AccountActivity.this,
          android.R.layout.simple_spinner_item, accounts.getDomainList());
      domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // Determines if the user-entered domain resembles one that is already on the list.
      for (String iterator : configuredDomainList)
      {
        if (iterator.compareToIgnoreCase(userTypedDomain) == 0)
        {
          userTypedDomainIsShown = true;
        }
      }

      /*
       * If the user-entered domain does not match one that is already present in the list, then add it as the first entry.
       */

      if (!userTypedDomainIsShown)
      {
        if (!StringUtil2.isNullOrEmpty(userTypedDomain))
        {
          ArrayList<String> listAdjustedWithSpinnerSelection = (ArrayList<String>) configuredDomainList.clone();
          listAdjustedWithSpinnerSelection.add(0, userTypedDomain);
          ArrayAdapter<String> autoCompleteDomainsList = new ArrayAdapter<String>(AccountActivity.this,
              android.R.layout.simple_spinner_item, listAdjustedWithSpinnerSelection);
          autoCompleteDomainsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          domainSpinnerEdit.setAdapter(autoCompleteDomainsList);
          resetDomainToPreviousSelection = false;
        }
        else
        {
          // Empty typed text: a spinner holding more items than the configured list still shows an
          // earlier typed entry, e.g. 3 items against 2 configured, so the configured list is put
          // back.
          SpinnerAdapter sa = domainSpinnerEdit.getAdapter();
          if (sa != null)
          {
            int spinnerListCount = sa.getCount();
            int configuredDomainCount = configuredDomainList.size();

            if (spinnerListCount > configuredDomainCount)
            { // The user previously typed a domain that ended up being shown in the list.

              // Restore the configured list, since the user deleted the typed domain.
              domainSpinnerEdit.setAdapter(domainAdapter);
              // The typed entry at the top is gone, so the remembered index moves up by one.
              selectedIndex--;
            }
          }
        }
      }

      if (resetDomainToPreviousSelection)
      {
        // A negative index, such as the initial -1, makes getItemAtPosition return null and takes
        // the else branch.
        String previousValueSelected = (String) domainSpinnerEdit.getItemAtPosition(selectedIndex);
        if (!StringUtil2.isNullOrEmpty(previousValueSelected))
        {
          domainEdit.setText(previousValueSelected);
        }
        else
        {
          // no previous selection: put the configured list back on the spinner if it is empty
          SpinnerAdapter sa = domainSpinnerEdit.getAdapter();
          if (sa == null || sa.getCount() == 0)
          {
            domainSpinnerEdit.setAdapter(domainAdapter);
          }
        }
      }

      // Returning false lets the touch continue to the view, so the spinner still opens its
      // dropdown with the adapter set above.
      return false;
    }
  }
}
