/*
 * Turns account-related events into analytics hits on a shared ClientTracker. The public
 * handleEvent checks the event's runtime type and hands it to one of three private reporters. A
 * credential change becomes a custom dimension of change flags, sent with an event labelled by the
 * screen the change came from. An authentication check becomes a credential-state dimension that
 * partly relies on stored preferences, and an at-sign in the username becomes a fixed warning
 * event. One instance is created lazily by getInstance and keeps the context and tracker from its
 * first call.
 */
package com.fendaTro.OpenMobile.analytics.helper;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.constants.CustomDimension;
import com.sollevel.analytics.constants.EventCategory;
import com.sollevel.analytics.util.AnalyticsUtils;
import com.sollevel.config.AccountChangeParams;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMDomainATUsernameEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.util.OmLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public class AccountAnalyticsHelper {
    private ClientTracker tracker;
    private Context context;
    /**
     * Once set, getInstance returns this object and ignores the context and tracker it is given.
     */
    private static AccountAnalyticsHelper instance;
    private static final String TAG = "AccountAnalyticsHelper";

    private AccountAnalyticsHelper(Context context, ClientTracker tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    /**
     * Packs three change flags into one custom parameter string and sends it along with an account
     * event whose label names where the change was made.
     */
    private void reportAccountChange(OMAccountChangeEvent event) {
        AccountChangeParams accountChangeParams = event.getAccountChangeParams();

        // With no parameters there is nothing to encode, so the method logs and sends nothing.
        if (accountChangeParams == null) {
            OmLogger.error(TAG, "empty account change parameters received, will not send");
            return;
        }

        boolean usernameChanged = accountChangeParams.usernameChanged;
        boolean passwordChanged = accountChangeParams.passwordChanged;
        boolean domainChanged = accountChangeParams.domainChanged;

        // Stays null when the source matches none of the three cases below, and the event then
        // goes out with a null label.
        String locationLabel = null;
        switch (accountChangeParams.source) {
            case DIALOG_PROMPT:
                locationLabel = "dialog";
                break;
            case SETTINGS:
                locationLabel = "settings";
                break;
            case NOTIFICATION:
                locationLabel = "notification";
                break;
        }

        // Insertion order fixes the flag order as usr, pwd, atd in the encoded string; for
        // example, a password-only change gives the values 0, 1, 0.
        Map<String, String> lChanges = new LinkedHashMap<String, String>();
        lChanges.put("usr", usernameChanged ? "1" : "0");
        lChanges.put("pwd", passwordChanged ? "1" : "0");
        lChanges.put("atd", domainChanged ? "1" : "0");
        String lParamString = AnalyticsUtils.getCustomParam(lChanges);
        String events = EventCategory.ACCOUNT.toString().toLowerCase();

        OmLogger.debug(TAG, "sending Account change analytic event", "credendtialsChanged", " ", locationLabel);
        OmLogger.debug(TAG, "sending ACCOUNT_SETTINGS Custom diemntion ", lParamString);

        // Sends the flags as the Account_Params dimension together with one account-category event
        // whose value is 1.
        tracker.sendCustomDimensionWithEvent(CustomDimension.Account_Params.index(), lParamString, events, "credendtialsChanged", locationLabel, 1L);

    }

    /**
     * Chooses one of three state strings. Working means the credentials were checked and the
     * stored result is AUTHENTICATED. NotWorking means they were checked and the stored result is
     * anything else. NotVerified means they were not checked and the check was not late. A late,
     * unchecked case sends the empty string.
     */
    private void reportAuthChecked(OMAuthCheckedEvent event) {
        String auth_state = "";
        boolean lateCredentialscheck = event.isLateCredentialscheck();

        if (event.isCredentialsChecked()) {
            // The result is read from stored user preferences, not from the event, so it reflects
            // whatever was last saved there.
            String authResult = UserPreferences.getInstance(context).getAuthCheckResult();
            if (authResult.equals("AUTHENTICATED"))// did we authenticate successfully ?
            {
                auth_state = "Working";
            } else
            {
                if (lateCredentialscheck)
                {
                    auth_state = "NotWorking";
                }
                else {
                    auth_state = "NotWorking";

                }

            }

        } else
        {
            // a late check without verified credentials leaves the state empty
            if (!lateCredentialscheck)
            {
                auth_state = "NotVerified";
            }
        }

        OmLogger.debug(TAG, "sending AuthChecked CREDENTIAL_STATE analytic custom dimention received. state = ", auth_state);
        tracker.sendCustomDimension(CustomDimension.Credential_State.index(), auth_state);


    }

    private void reportDomainATUsername(OMDomainATUsernameEvent event) {
        OmLogger.debug(TAG, "@ in Username ");
        String events = EventCategory.ACCOUNT.toString().toLowerCase();
        String action = "warning";

        String label = "@inDomain";

        OmLogger.debug(TAG, "sending analytic event  action:", action, " label:", label);
        tracker.sendEvent(events, action, label, 1L);
    }

    public static AccountAnalyticsHelper getInstance(Context context, ClientTracker tracker) {
        if (instance == null) {
            instance = new AccountAnalyticsHelper(context, tracker);
        }
        return instance;
    }

    /**
     * Event types other than these three are ignored without logging.
     */
    public void handleEvent(OMEvent event) {
        if (event instanceof OMAccountChangeEvent) {
            reportAccountChange((OMAccountChangeEvent) event);
        } else if (event instanceof OMAuthCheckedEvent) {
            reportAuthChecked((OMAuthCheckedEvent) event);
        } else if (event instanceof OMDomainATUsernameEvent) {
            reportDomainATUsername((OMDomainATUsernameEvent) event);
        }

    }

}
