/*
 * Answers callbacks from the account and authorization flow by choosing, for each event, between
 * acting in the visible UI and posting a status bar notification. Most handlers ask
 * AppVisibilityHelper whether the app is in the foreground. If it is, they start an activity, show
 * a dialog or broadcast an OMAcaUiStateEvent through EventCenter. Otherwise they call
 * postActivityNotification, which wraps a launch intent for the target activity in a PendingIntent
 * and posts it through NotificationsManager. Partner alerts use a pair of response keys, a plain
 * one and one ending in "_BG", which showAlert posts and dismissAlert removes together. The only
 * state is the Context given to the constructor, which the intents, string lookups and activity
 * launches use.
 */
package com.fendaTro.OpenMobile.Ui.aca;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.AcaDeactivatedActivity;
import com.fendaTro.OpenMobile.Ui.AcaEmailVerificationStartActivity;
import com.fendaTro.OpenMobile.Ui.AcaEmailVerifiedActivity;
import com.fendaTro.OpenMobile.Ui.AcaSucceededActivity;
import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.Origin;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.view.AcaUserSuspendedActivitiy;
import com.fendaTro.OpenMobile.events.EventActionManager;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils2;
import com.lycadigital.lycawifi.R;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aca.OMAcaUiStateEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.SessionEvent;
import com.sollevel.visibility.AppVisibilityHelper;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.notification.AlertCallback;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

public class AcaCallbackHandler implements NotificationHandler
{
    /**
     * Used for intents, resources and startActivity; handleNotifications casts it to App, so it is
     * expected to be the application object.
     */
    private Context context;

    public AcaCallbackHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Maps a partner id to its alert key under Origin.Partner: for id "p1" the foreground key is
     * "p1" and the background key is "p1_BG", so the two posts of one alert can be told apart and
     * dismissed separately.
     */
    private ResponseKey buildNotificationId(String partnerId, boolean background)
    {
        String responseKeyId = (!background) ? partnerId : partnerId + "_BG";

        return new ResponseKey(Origin.Partner, responseKeyId);
    }

    /**
     * Posted when the device becomes registered while the app is in the background; tapping it
     * opens NetworksActivity. Both the title and the description insert the entity name string
     * into their format resources.
     */
    private void postResumeNotification()
    {
        Class<NetworksActivity> aClass = NetworksActivity.class;
        String description = context.getString(R.string.aca_resume_description,
                context.getString(com.bramevel.ui.R.string.entity_name));

        postActivityNotification(aClass, context.getString(R.string.aca_resume_title,
                context.getString(com.bramevel.ui.R.string.entity_name)), description, null,
                NotificationCategory.Critical);
    }

    /**
     * Lets a visible screen react to the state change instead of a notification being posted;
     * listeners subscribed to EventCenter receive the OMAcaUiStateEvent.
     */
    private void broadcastUiState(AcaMigrationManager.AcaUiState uiState)
    {
        OMAcaUiStateEvent stateEvent = new OMAcaUiStateEvent(uiState);
        EventCenter.getInstance().broadcast(stateEvent);
    }

    /**
     * Builds the tap action for a rich status bar notification. All callers go through the same
     * status bar id and request code 5, so a later notification is posted under the same id as an
     * earlier one. The response key still differs per activity class: AcaSucceededActivity, for
     * example, gives its class name followed by "5".
     */
    private void postActivityNotification(Class<?> activityClass, String title, String message, ArrayList<String> domainList,
            NotificationCategory category)
    {
        Intent acaIntent = new Intent(context, activityClass);
        // CLEAR_TOP brings an existing instance of the target activity to the top instead of
        // stacking a new copy on it.
        acaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("OM", 0).putExtra(
                "com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true).putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH", true);
        // Every caller in this class passes null, so these intents carry no domainList extra.
        if (domainList != null)
            acaIntent.putStringArrayListExtra("domainList", domainList);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per target activity and request code 5, and
        // replaces its extras with those of the newest intent.
        PendingIntent acaLaunchIntent = PendingIntent.getActivity(context, 5, acaIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ResponseKey acaResponseKey = new ResponseKey(activityClass.getName() + Integer.toString(5));

        NotificationBuilder builder = new NotificationBuilder(acaResponseKey, NotificationType.RichStatusBarNotification)
                .addMessage(new Message2(message)).setTitle(new Title(title)).setCancelable(true).setStatusBarNotificationId(5)
                .setContentIntent(acaLaunchIntent).setNotificationCategory(category);
        NotificationsManager.getInstance().postNotification(builder, null);
    }

    /**
     * Starts NetworksActivity as the root of a fresh task. NEW_TASK is needed because the context
     * may not be an activity, and CLEAR_TASK removes whatever screens were already in that task.
     */
    private void launchNetworksActivity()
    {
        OmLogger.i("CorecallbackHandler", "launch networks activity");
        final Intent networksIntent = new Intent(context, NetworksActivity.class);
        networksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(networksIntent);
    }

    /**
     * Background counterpart of launching AcaUserSuspendedActivity directly; tapping the
     * notification opens that screen.
     */
    private void showAcaSuspendedNotification()
    {
        Class<AcaUserSuspendedActivitiy> acaClass = AcaUserSuspendedActivitiy.class;
        String description = String.format(context.getString(R.string.aca_suspended_description));
        postActivityNotification(acaClass, context.getString(R.string.aca_suspended_title,
                context.getString(com.bramevel.ui.R.string.entity_name)), description, null,
                NotificationCategory.Critical);
    }

    /**
     * Shows a non-cancelable dialog with a single OK button. Only an Accept response moves the
     * user to NetworksActivity. Any exception while posting is logged and swallowed, so the
     * status-change callback returns normally.
     */
    private void showRegisteredDialog()
    {
        try
        {
            NotificationBuilder builder = new NotificationBuilder(new ResponseKey("Handle Registered"), NotificationType.Dialog).addMessage(
                    new Message2(R.string.aca_account_status_active)).addButton(new Button2(Button2.ResponseType.Accept, android.R.string.ok))
                    .setCancelable(false);
            NotificationsManager.getInstance().postNotification(builder, new NotificationListener()
            {
                @Override
                public void onNotificationDismissed(Button2 button)
                {
                    switch (button.getType())
                    {
                        case Accept:
                            OmLogger.i("CorecallbackHandler", "Launch Network Activity");
                            launchNetworksActivity();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        catch (Exception e)
        {
            OmLogger.e("CorecallbackHandler", "Error showing registered message");
        }
    }

    @Override
    public void deleteHotspotDb(Context context)
    {
        HotspotUtils2.deleteAllOfflineDatabases();
    }

    @Override
    public void dismissAlert(String partLabel)
    {
        // Both the background and the foreground keys are dismissed, because showAlert may have
        // posted either or both for the same partner.
        ResponseKey key = buildNotificationId(partLabel, true);
        NotificationsManager.getInstance().dismissNotification(key);
        key = buildNotificationId(partLabel, false);
        NotificationsManager.getInstance().dismissNotification(key);
    }

    /**
     * Returned unstarted so that callers such as handleUserSuspendedInActivated can hand it back
     * to their own caller. The flags make AcaDeactivatedActivity the only screen in a new task.
     */
    public Intent getAcaDeactivateIntent()
    {
        Intent intent = new Intent(context, AcaDeactivatedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public List<String> getDependentPartnerFiles(String extension, List<String> files)
    {
        return NotificationsManager.getDependentPartnerFiles(extension, files);
    }

    @Override
    public String getNotificationsVersion()
    {
        return NotificationsManager.getInstance().getVersion();
    }

    @Override
    public Class getWifiSessionLimitHandler()
    {
        return NotificationReceiver.class;
    }

    @Override
    public void handleAcaSucceeded()
    {
        // In the foreground, the current screen is told through a SUCCEEDED UI state; in the
        // background, a critical notification opens AcaSucceededActivity.
        if (AppVisibilityHelper.isAppInForeground())
        {
            broadcastUiState(AcaMigrationManager.AcaUiState.SUCCEEDED);
        }
        else
        {
            Class<AcaSucceededActivity> acaClass = AcaSucceededActivity.class;
            String description = String.format(context.getString(R.string.aca_success_title),
                    context.getResources().getString(com.bramevel.ui.R.string.entity_name));
            postActivityNotification(acaClass,
                    context.getString(R.string.aca_auth_process_updated_title,
                            context.getString(com.bramevel.ui.R.string.entity_name)), description, null,
                    NotificationCategory.Critical);
        }

    }

    @Override
    public void handleDeactivated()
    {
        try
        {
            // The dialog has no listener, so pressing OK only closes it. Failures while posting
            // are logged rather than thrown.
            NotificationBuilder builder = new NotificationBuilder(new ResponseKey("Authorization_Action"), NotificationType.Dialog).addMessage(
                    new Message2(R.string.unauthorized_access_msg)).addButton(new Button2(Button2.ResponseType.Accept, android.R.string.ok))
                    .setCancelable(false);
            NotificationsManager.getInstance().postNotification(builder, null);
        }
        catch (Exception e)
        {
            OmLogger.e("AuthorizationManagerCallback", "Error showing deactivation message");
        }
    }

    @Override
    public void handleDeviceRegistrationStatusChange(int newState, boolean isServerMessage)
    {
        // Only server-originated changes produce UI; local changes, and any states other than 3
        // and 1, are ignored.
        if (isServerMessage)
        {
            // Suspended
            if (newState == 3)
            {
                if (AppVisibilityHelper.isAppInForeground())
                {
                    OmLogger.i("CorecallbackHandler", "Launch AcaUserSuspendedActivity");
                    // Starting from the handler's context needs NEW_TASK; CLEAR_TASK leaves the
                    // suspended screen as the only one in the task.
                    Intent intent = new Intent(context, AcaUserSuspendedActivitiy.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
                else
                {
                    showAcaSuspendedNotification();
                }
            }
            // Registered
            else if (newState == 1)
            {
                if (AppVisibilityHelper.isAppInForeground())
                {
                    showRegisteredDialog();
                }
                else
                {
                    postResumeNotification();
                }
            }
        }
    }

    @Override
    public void handleNotifications()
    {
        // Throws ClassCastException unless the constructor received the App instance.
        App app = (App) context;
        app.closeAuthCheckNotification();
        app.closeAccountsNotification();
    }

    @Override
    public boolean handlePreConnectEvent(WifiNetwork network)
    {
        return EventActionManager.getInstance().handlePreconnectEvent(network);
    }

    @Override
    public void handleProvisionDeactivated()
    {
        // Whatever button closes this dialog, the listener dispatches a SessionEvent with the
        // value 4 through EventManager.
        NotificationBuilder builder = new NotificationBuilder(new ResponseKey("Client_Deactivated"), NotificationType.Dialog).addMessage(
                new Message2(R.string.client_deactivated)).addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));
        NotificationsManager.getInstance().postNotification(builder, new NotificationListener()
        {
            @Override
            public void onNotificationDismissed(Button2 button)
            {
                EventManager.getInstance().dispatchEvent(new SessionEvent(), 4);
            }
        });
    }

    @Override
    public void handleRoamServerUser()
    {
        // In the foreground, AccountActivity opens directly with the roam migration extra set. In
        // the background, a notification opens AccountActivity, but its intent comes from
        // postActivityNotification and does not carry that extra.
        if (AppVisibilityHelper.isAppInForeground())
        {
            final Intent accountIntent = new Intent(context, AccountActivity.class);
            accountIntent.putExtra("aca_roam_user_migration", true);
            accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(accountIntent);
        }
        else
        {
            Class<AccountActivity> acaClass = AccountActivity.class;
            String domainName = context.getString(com.bramevel.ui.R.string.entity_name);
            // The description format takes two arguments in this order: the app name, then the
            // entity name.
            String description = String.format(context.getString(R.string.aca_auth_process_updated_description), context.getString(R.string.app_name),
                    domainName);
            postActivityNotification(acaClass, context.getString(R.string.aca_auth_process_updated_title, domainName), description, null,
                    NotificationCategory.Critical);
        }
    }

    @Override
    public void handleUpdate()
    {
        // Both managers are reinitialised, NotificationsManager first.
        NotificationsManager.getInstance().reinit();
        EventActionManager.getInstance().reinit();
    }

    @Override
    public Intent handleUserSuspendedInActivated()
    {
        // Returns the intent for the caller to start when the app is visible. In the background it
        // posts a notification instead and returns null, so callers must check for null.
        Intent retIntent = null;
        if (AppVisibilityHelper.isAppInForeground())
            retIntent = getAcaDeactivateIntent();
        else
            showAcaDeactivateNotification();

        return retIntent;
    }

    @Override
    public void handleUserSuspendedInDeactivated()
    {
        if (AppVisibilityHelper.isAppInForeground())
        {
            // Unlike handleUserSuspendedInActivated, the foreground case broadcasts a DEACTIVATED
            // UI state instead of returning an intent.
            broadcastUiState(AcaMigrationManager.AcaUiState.DEACTIVATED);
        }
        else
        {
            showAcaDeactivateNotification();
        }
    }

    @Override
    public void launchAcaDeactivatedActivity()
    {
        OmLogger.i("CorecallbackHandler", "launchAcaDeactivatedActivity");

        // The intent already carries NEW_TASK and CLEAR_TASK, so it can be started from a
        // non-activity context.
        Intent acaDeactivateIntent = getAcaDeactivateIntent();
        context.startActivity(acaDeactivateIntent);
    }

    @Override
    public void launchAcaEmailVerifiedActivity(ArrayList<String> validDomains)
    {
        OmLogger.i("CorecallbackHandler", "launchAcaEmailVerifiedActivity");
        // The null check only guards the log call; a null list is still passed on to the intent
        // builder.
        if (validDomains != null)
        {
            OmLogger.i("CorecallbackHandler", "domainList = ", (validDomains.toString()));
        }
        Intent i = makeAcaEmaVerifiedScreenIntent(validDomains);
        context.startActivity(i);
    }

    @Override
    public void launchAcaSucceededActivity()
    {
        OmLogger.i("CorecallbackHandler", "launchAcaSucceededActivity");

        Intent acaSucceededIntent = new Intent(context, AcaSucceededActivity.class);
        acaSucceededIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(acaSucceededIntent);
    }

    @Override
    public void launchEmailVerificationStartActivity(ArrayList<String> validDomains)
    {
        OmLogger.i("CorecallbackHandler", "launchEmailVerificationStartActivity");
        if (validDomains != null)
        {
            OmLogger.i("CorecallbackHandler", "domainList = ", (validDomains.toString()));
        }
        Intent i = new Intent(context, AcaEmailVerificationStartActivity.class);
        i.putStringArrayListExtra("domainList", validDomains);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> validDomains)
    {
        // Uses the same flags as the other launch helpers, so the verified screen replaces the
        // current task.
        Intent retIntent = new Intent(context, AcaEmailVerifiedActivity.class);
        retIntent.putStringArrayListExtra("domainList", validDomains);
        retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return retIntent;
    }

    @Override
    public Intent makeAcaEmailRequiredIntent(ArrayList<String> availableDomains)
    {
        Intent retIntent;

        if (AppVisibilityHelper.isAppInForeground())
        {
            retIntent = new Intent(context, AcaEmailVerificationStartActivity.class);
            retIntent.putStringArrayListExtra("domainList", availableDomains);
            retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        else
        {
            // In the background, an empty intent with no component is returned rather than null,
            // so callers get a non-null value either way.
            retIntent = new Intent();
        }

        return retIntent;
    }

    /**
     * The title comes from the shared auth-process-updated resource and the message inserts the
     * entity name; tapping the notification opens AcaDeactivatedActivity.
     */
    public void showAcaDeactivateNotification()
    {
        Class<AcaDeactivatedActivity> acaClass = AcaDeactivatedActivity.class;
        String domainName = String.format(context.getString(R.string.aca_deactivate_title),
                context.getResources().getString(com.bramevel.ui.R.string.entity_name));
        postActivityNotification(acaClass, context.getString(R.string.aca_auth_process_updated_title,
                context.getString(com.bramevel.ui.R.string.entity_name)),
                domainName, null, NotificationCategory.Critical);
    }

    @Override
    public boolean showAlert(String partnerId, final AlertCallback callback)
    {
        // Translates the dialog response into the callback: Accept calls onAccept and every other
        // button type calls onDefault.
        NotificationListener notificationListener = new NotificationListener()
        {
            @Override
            public void onNotificationDismissed(Button2 button)
            {
                switch (button.getType())
                {
                    case Accept:
                        callback.onAccept();
                        break;
                    default:
                        callback.onDefault();
                        break;
                }
            }
        };

        final ResponseKey key = buildNotificationId(partnerId, false);
        // Only the foreground key carries the listener, so only its dismissal reaches the
        // callback.
        boolean succeeded = NotificationsManager.getInstance().postNotification(key, notificationListener);

        // If the alert was posted while the app is in the background, a second notification under
        // the "_BG" key is posted with no listener. For partner "p1" the keys are "p1" and
        // "p1_BG". If the first post fails, nothing more is posted and false is returned.
        if (succeeded && !AppVisibilityHelper.isAppInForeground())
        {
            final ResponseKey backgroundKey = buildNotificationId(partnerId, true);
            NotificationsManager.getInstance().postNotification(backgroundKey, null);
        }

        return succeeded;
    }
}
