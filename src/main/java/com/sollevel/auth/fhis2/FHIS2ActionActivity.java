/*
 * Drives a configured sequence of page actions: it loads the initial URL on creation and retrieves
 * the HTML each time a page finishes loading. processPage maps that HTML to a page number and runs
 * the first incomplete action set for that page. Once no action sets remain, it starts a
 * connectivity test. The test's callback reports success or failure through notifyActionsComplete
 * with a result code.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.util.OmLogger;

import java.util.Map;

/**
 * Handles Actions
 */
public class FHIS2ActionActivity extends FHISBaseActivity {
    
    /**
     * Find an action for the given pageIndex that hasn't yet been completed.
     * Each action is given a pageIndex value which specifies on which "page"
     * that action should be performed.
     * @param pageIndex number being searched for
     * @return matching Actions object
     */
    private FHISConfig.Actions findActionForPage(int pageIndex) {
        FHISConfig.Actions matchingActions = null;
        for (FHISConfig.Actions actions : fhisConfig.actions) {
            if (actions.pageNumber == pageIndex && !actions.pageComplete) {
                matchingActions = actions;
                break;
            }
        }
        return matchingActions;
    }
    
    /**
     * The first page seen is number 1. Later pages reuse the key of the first stored page with
     * similar HTML, or else take the current page's id plus one. Example: with pages 1 and 2
     * stored and page 2 current, unfamiliar HTML becomes page 3.
     */
    protected int getCurrentPageNumber(String html) {
        synchronized (pages) {
            int pageNumber = 1;
            if (currentPage != null) {
                int pageId = -1;
                for (Map.Entry<Integer, PageState> page : pages.entrySet()) {
                    String pageHtml = page.getValue().html;
                    SimilarityResult result = areSimilar(html, pageHtml, null);
                    if (result.similar) { // First part of the result tells whether the pages are similar
                        pageId = page.getKey();
                        break;
                    }
                }
                if (pageId == -1) {
                    pageId = currentPage.pageId + 1;
                }
                pageNumber = pageId;
            }
            // currentPage changes only when a new number is stored, so returning to a known page
            // leaves it pointing at the last new page.
            if (!pages.containsKey(pageNumber)) {
                currentPage = new PageState(pageNumber, html);
                pages.put(pageNumber, currentPage);
            }
            return pageNumber;
        }
    }
    
    @Override
    protected String getTag() {
        return "SMC.FHIS2ActionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OmLogger.i(getTag(), "Loading initial page for the first time");
        loadPage(initialUrl);
    }
    
    @Override
    protected void onJSScriptsFinished() {
    }

    @Override
    protected void onPageFinishLoading() {
        retrieveHTML();
    }

    @Override
    public void onTestAmIOnCallback(final AmIOnTester.AmIOnState testState, int errCode) {
        // A CONNECTED state reports success; any other state fails with 27100 for an ID-type
        // configuration and 27101 otherwise.
        if (testState == AmIOnTester.AmIOnState.CONNECTED) {
            performConnectedActions();
        } else {
            // Connection has failed!
            performFailedActions((fhisConfig.idType == FHISConfig.IdentifierType.ID) ?
                        27100 : 27101);
        }
    }
    
    @Override
    protected void performConnectedActions() {
        int resultCode;
        // 27052 marks a connection detected before any page was processed; otherwise the code is
        // 27050 for ID-type configurations and 27051 for others.
        if (currentPage == null) {
            OmLogger.i(getTag(), "Connected before executing actions!");
            resultCode = 27052;
        } else {
            OmLogger.i(getTag(), String.format("Connection success with %s config",
                    fhisConfig.idType.toString().toLowerCase()));
            resultCode = fhisConfig.idType == FHISConfig.IdentifierType.ID ? 27050
                    : 27051;
        }
        notifyActionsComplete(true, resultCode, getFHISResult());
    }

    @Override
    protected void performFailedActions(int errorCode) {
        notifyActionsComplete(false, errorCode, getFHISResult());
    }
    
    @Override
    protected void processPage(String html) {
        // Without a configuration no page can be matched to actions, so the run fails at once with
        // 27001.
        if (fhisConfig == null) {
            OmLogger.e(getTag(), "Invalid configuration!");
            performFailedActions(27001);
            return;
        }
        int pageNum = getCurrentPageNumber(html);
        FHISConfig.Actions action = findActionForPage(pageNum);
        OmLogger.i(getTag(), String.format("Action for page %d = %s", pageNum,
                (action != null) ? action.toString() : ""));
        if (action != null) {
            executeActions(action);
        } else {
            // No further actions, test am I on now
            OmLogger.i(getTag(), "No further actions left to be executed");
            testAmIOn(this);
        }
    }
}
