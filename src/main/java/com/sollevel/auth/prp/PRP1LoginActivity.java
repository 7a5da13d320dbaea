/*
 * Runs the PRP login and lookup pages on top of FHIS2ActionActivity and reports back to
 * PRP1Authenticator only through EventCenter broadcasts. In lookup mode the first page is scanned
 * with the regexes from the intent, and the match, or null, is broadcast. Otherwise pages go
 * through the base processing, and its completion, connected and failed hooks become display and
 * status events carrying PRP status codes.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.fhis2.FHIS2ActionActivity;
import com.sollevel.auth.fhis2.FHISPageResult;
import com.sollevel.bus.EventCenter;
import com.sollevel.util.OmLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PRP1LoginActivity extends FHIS2ActionActivity {
    /**
     * Patterns are tried in list order, and the first one that finds a match anywhere in the page
     * wins; a pattern that throws is logged and skipped. With no regexes or no match, null is
     * broadcast, which sends PRP1Authenticator to its wildcard entry.
     */
    private void evaluateScript(String script)
    {
        String valid = null;
        if (regexes != null && regexes.size() > 0) {
            for (String entry : regexes) {
                try {
                    Pattern pattern = Pattern.compile(entry);
                    Matcher matcher = pattern.matcher(script);
                    if (matcher.find()) {
                        valid = entry;
                        break;
                    }
                } catch (Exception e) {
                    OmLogger.error(getTag(), e.getMessage());
                }
            }
        }

        EventCenter.getInstance().broadcast(new PRP1Authenticator.LookupResultEvent(valid));
    }

    @Override
    protected synchronized void broadcastStatusEvent(boolean success, int errorCode, FHISPageResult fhisResult)
    {
        try {
            PRP1Authenticator.WebviewStatusEvent postevent = new PRP1Authenticator.WebviewStatusEvent(success, errorCode, fhisResult);
            EventCenter.getInstance().broadcast(postevent);
        } catch (Exception e) {
            OmLogger.error(getTag(), e.getMessage());
        }
    }

    @Override
    protected synchronized void onJSScriptsFinished() {
        OmLogger.info(getTag(), "Action completion received from JS!");
        moveTaskToFront();
        // Display code 1 moves PRP1Authenticator from Login to WebviewDisplay, which starts its
        // timeout.
        PRP1Authenticator.WebviewDisplayEvent postevent = new PRP1Authenticator.WebviewDisplayEvent(1);
        EventCenter.getInstance().broadcast(postevent);
    }

    @Override
    protected synchronized void performConnectedActions()
    {
        int result;
        // No current page means the connection came before any page was handled, reported as 28052
        // instead of 28051; both count as success.
        if (currentPage == null) {
            OmLogger.info(getTag(), "Connected before executing actions!");
            result = 28052;
        } else {
            OmLogger.info(getTag(), String.format("Connection success with %s config", fhisConfig.idType.toString().toLowerCase()));
            result = 28051;
        }

        notifyActionsComplete(true, result, getFHISResult());
    }

    @Override
    protected synchronized void performFailedActions(int errorCode)
    {
        OmLogger.info(getTag(), "Received PRP failure");
        int status;
        // 27012 to 27014 pass through unchanged; any other code, for example 500, becomes 28001.
        switch (errorCode) {
        case 27012:
            status = 27012;
            break;
        case 27013:
            status = 27013;
            break;
        case 27014:
            status = 27014;
            break;
        default:
            status = 28001;
        }

        notifyActionsComplete(false, status, getFHISResult());
    }

    @Override
    protected synchronized void processPage(String page)
    {
        // Only page 1 of a lookup is scanned; later pages and all login pages get the base
        // processing.
        if (getCurrentPageNumber(page) == 1 && action.equals("lookup")) {
            evaluateScript(page);
        } else {
            super.processPage(page);
        }
    }

    @Override
    protected String getTag()
    {
        return "SMC.PRP1LoginActivity";
    }
}
