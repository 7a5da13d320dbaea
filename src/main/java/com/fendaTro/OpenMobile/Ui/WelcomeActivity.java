/*
 * Shows the first-run screen, which offers immediate activation or a deferred path that loads the
 * default provisioning bundle. onCreate wires the views and shows, hides or removes parts of the
 * layout based on branding, a resource flag, the default-bundle preference and whether a non-empty
 * profile exists. Activate opens ActivationActivity. Activate later either warns that provisioning
 * is already running or opens a ThemeDialog prompt. OK on that prompt turns the same dialog into a
 * progress message and runs a DatabaseTask, built with this activity as its listener, over the
 * ProvisionManager; onTaskComplete handles the Boolean outcome. progressDialog is shared by these
 * callbacks and onPause, and each of them clears it.
 */
package com.fendaTro.OpenMobile.Ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendaTro.OpenMobile.App;
import com.bramevel.ui.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.provision.ProvisionUtil;
import com.sollevel.util.OmLogger;

/**
 * WelcomeActivity - activity to display the first time experience when the user launches the openmobile apk
 * The first time experience is to welcome a new user to openmobile, display options to activate or to
 * activate later.
 * If the user selects activate later, they are taken to the main screen, the networks activity.
 * If the users selects activate, they are taken to the ActivationActivity
 */

public class WelcomeActivity extends BaseActivity implements View.OnClickListener, TaskCompleteListener<Boolean>, ThemeDialog.DialogCallback {


    private Button activateButton;
    private Button activateLaterButton;
    private TextView urlTextView;
    /**
     * Set only on the unbranded, help-link-enabled path in onCreate, and read later when the URL
     * text is clicked.
     */
    String helpLinkUrl;
    private TextView welcomeMessageView;
    private TextView activateLaterTextView;
    /* flag which controls whether we call MoveTaskToBack or not after HW Back button is pressed */
    private boolean taskToBack = true;

    ThemeDialog progressDialog;  // dialog for the activation prompt and the provisioning progress

    /**
     * Passing this as the callback routes the dialog's buttons to onClickOk and onClickCancel. The
     * message is activation_notification formatted with the entity name.
     */
    private void showActivationProgress() {
        progressDialog = new ThemeDialog(this, this);
        progressDialog.showButtonDialog(getString(R.string.entity_name),
                String.format(getResources().getString(com.lycadigital.lycawifi.R.string.activation_notification),
                        getResources().getString(R.string.entity_name)), true);
    }

    /**
     * Click handler for events on the Activate Button and the Activate Later Button
     */
    @Override
    public void onClick(View view) {
        if (view.equals(activateButton)) {
            OmLogger.ui("OM.WelcomeActivity", "activate");
            Intent startIntent = new Intent(this, ActivationActivity.class);
            WelcomeActivity.this.startActivity(startIntent);
        } else if (view.equals(activateLaterButton)) {
            OmLogger.ui("OM.WelcomeActivity", "activate later");
            // Read from the ProvisionManager singleton. If provisioning or configuration is
            // already running, a second load is not started; the alert's OK finishes this screen
            // and sends the task to the background instead.
            ProvisionManager.ProvisionStatus lastStatus = ProvisionManager.getInstance(getApplicationContext()).getLastProvisionStatus();
            if (lastStatus == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS ||
                lastStatus == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS) {
                OmLogger.i("OM.WelcomeActivity", "Provisioning operation is in progress");
                new AlertDialog.Builder(this)
                        .setMessage(com.lycadigital.lycawifi.R.string.client_configure_msg)
                        .setTitle(getResources().getString(com.lycadigital.lycawifi.R.string.client_configure_state))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                moveTaskToBack(true);
                            }
                        })
                        .show();
            } else {
			    showActivationProgress();
            }
		}
    }

    @Override
    public void onClickCancel() {
        // Cancel only closes the prompt. The field stays set until onPause or onTaskComplete
        // clears it.
        progressDialog.dismiss();
    }

    @Override
    public void onClickOk() {
        ProvisionManager provisionManager = ProvisionManager.getInstance(getApplicationContext());
        // Reuses the prompt dialog for the progress message rather than opening a new one, so the
        // dismiss calls in onPause and onTaskComplete close whichever is showing.
        progressDialog.showMessageDialog(getString(com.lycadigital.lycawifi.R.string.client_configure_state),
                getString(com.lycadigital.lycawifi.R.string.client_configure_msg));
        DatabaseTask dbTask = new DatabaseTask(this);
        dbTask.execute(provisionManager);

    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once and reused below to decide whether the help link is shown.
        boolean isBranded = App.isBranded();
        if (!isBranded) {
            OmLogger.i("OM.WelcomeActivity", "is an examplecorp openmobile app");
        }
        setContentView(com.lycadigital.lycawifi.R.layout.welcome_activity);
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
		}
			
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to true when the extra is missing, so Back backgrounds the task unless a
            // caller passes false.
            taskToBack = intent.getBooleanExtra("task_to_back", true);
        }

        TextView textView = (TextView) findViewById(com.lycadigital.lycawifi.R.id.activateText);
        urlTextView = (TextView) findViewById(com.lycadigital.lycawifi.R.id.urlText);
        // Branded, or with the help-link flag off, the plain activate message is shown and the URL
        // view is removed from layout with GONE. Unbranded with the flag on, the URL view stays,
        // and a click opens helpLinkUrl with ACTION_VIEW.
        if (isBranded || !getResources().getBoolean(com.lycadigital.lycawifi.R.bool.enable_activation_help_link)) {
            textView.setText(com.lycadigital.lycawifi.R.string.activate_account_message);
            urlTextView.setVisibility(View.GONE);
        } else {
            helpLinkUrl = getApplicationContext().getResources().getString(com.lycadigital.lycawifi.R.string.activation_help_link_url);
            urlTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(helpLinkUrl);
                    Intent helpIntent = new Intent(Intent.ACTION_VIEW, uri);
                    WelcomeActivity.this.startActivity(helpIntent);
                }
            });
        }

        activateButton = (Button) findViewById(com.lycadigital.lycawifi.R.id.activateLabel);
        activateLaterButton = (Button) findViewById(com.lycadigital.lycawifi.R.id.activateLaterLabel);
        welcomeMessageView = (TextView) findViewById(com.lycadigital.lycawifi.R.id.welcome_message);
        activateLaterTextView = (TextView) findViewById(com.lycadigital.lycawifi.R.id.activateLaterText);

        // Unboxed below at !isProfilePresent.
        Boolean isProfilePresent = ProvisionUtil.isNonEmptyProfilePresent(getApplicationContext());

        ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
        // Three cases: with the default bundle, activate later gets this listener; with neither
        // the default bundle nor a profile, the activate-later button, divider and text are
        // detached from their parents; otherwise the button stays visible but has no listener.
        if (prefs.isDefaultBundle()) {
            activateLaterButton.setOnClickListener(this);
        } else if (!isProfilePresent) {
            OmLogger.i("OM.WelcomeActivity", "Default view not shown");
            ((ViewGroup) activateLaterButton.getParent()).removeView(activateLaterButton);
            ImageView dividerLine = (ImageView) findViewById(com.lycadigital.lycawifi.R.id.divider_line);
            ((ViewGroup) dividerLine.getParent()).removeView(dividerLine);
            TextView activateLater = (TextView) findViewById(com.lycadigital.lycawifi.R.id.activateLaterText);
            ((ViewGroup) activateLater.getParent()).removeView(activateLater);
        }
        activateButton.setOnClickListener(this);

        TextView welcomeTitle = (TextView) findViewById(com.lycadigital.lycawifi.R.id.welcome_title);
        // The title, welcome message and activate-later message are each format strings filled
        // with entity_name.
        welcomeTitle.setText(String.format(getResources().getString(com.lycadigital.lycawifi.R.string.welcome_title),
                getResources().getString(R.string.entity_name)));

        String welcomeMsg = String.format(getResources().getString(com.lycadigital.lycawifi.R.string.welcome_message),
                getResources().getString(R.string.entity_name));
        welcomeMessageView.setText(welcomeMsg);

        String activateLaterMsg = String.format(getResources().getString(com.lycadigital.lycawifi.R.string.activate_later_message),
                getResources().getString(R.string.entity_name));
        // The field was looked up before any removal above, so it still refers to the view even
        // when that view was detached.
        activateLaterTextView.setText(activateLaterMsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the activity is not finished and only the task moves to
        // the back.
        if (taskToBack && keyCode == KeyEvent.KEYCODE_BACK) {
    		/* If we call the moveTaskToBack API, the the app gets pushed to the back of the stack
    		 * instead of letting it "die".
    		 */
            OmLogger.i("OM.WelcomeActivity", "moveTaskToBack returned ", Boolean.valueOf(this.moveTaskToBack(true)));
            return true;
        }
        // Other keys, and Back when the flag is off, are passed to super for default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog exists only after activate later was tapped. Nulling it means a later
        // onTaskComplete skips the dismiss.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        ApplicationPrefs prefs = ApplicationPrefs.getInstance(getApplicationContext());
        //If the app is in provisioned state, then finish this activity.
        if (prefs.getAppActivatedState() == 2) {
            OmLogger.i("OM.WelcomeActivity", "finish()");
            finish();
        }

    }

    @Override
    public void onTaskComplete(Boolean result) {

        // Dismisses whichever progress dialog is still open before acting on the result.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // true finishes this screen and opens the networks activity. false shows an error alert
        // whose OK finishes and backgrounds the task.
        if (result) {
            finish();
            launchNetworksActivity();
        } else {  // invalid package
            String message = getString(com.lycadigital.lycawifi.R.string.client_package_corrupt);
            new AlertDialog.Builder(WelcomeActivity.this)
                    .setMessage(message)
                    .setTitle(getResources().getString(com.lycadigital.lycawifi.R.string.default_activation_err_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                            moveTaskToBack(true);
                        }
                    })
                    .show();
        }
    }


}
