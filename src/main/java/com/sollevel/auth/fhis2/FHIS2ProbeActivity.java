/*
 * A probe activity that tries to get past a captive web page with no saved config. It works by
 * finding clickable groups on each distinct page and running them one after another. The pages map
 * (page id to PageState) and currentPage record every page seen so far. Each ActionGroup's
 * position counts how many times it has run, and its weight caps that count. After a load, it
 * either reads the HTML or first checks connectivity, and a walled-garden answer leads to
 * processPage handling the page. The probe ends with notifyActionsComplete on success, or once
 * page 1 has no group left to run.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import com.sollevel.auth.fhis2.html.ActionGroup;
import com.sollevel.auth.fhis2.html.ActionListBuilder;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementScanner;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.util.OmLogger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FHIS2ProbeActivity extends FHISBaseActivity {

    /**
     * Raises the run limit of every group on lower-numbered pages by added minus 1. Example: a new
     * page 3 with 4 groups adds 3 runs to each group on pages 1 and 2. A page with a single group
     * changes nothing.
     */
    private void adjustActionCounters(int pageNumber, int added) {
        for (Map.Entry<Integer, PageState> otherPage : pages.entrySet()) {
            if (otherPage.getKey() < pageNumber) {
                Collection<ActionGroup> otherActions = otherPage.getValue().forms;
                for (ActionGroup otherAction : otherActions) {
                    otherAction.weight += (added - 1);
                }
            }
        }
    }

    /**
     * Runs the first group on the current page that is still below its weight and advances its
     * position. Returns false only when every group there is used up, and the caller then falls
     * back to pauseBriefly.
     */
    private boolean stopTimer() {
        boolean success = false;

        for (ActionGroup actionGroup : currentPage.forms) {

            if (actionGroup.position < actionGroup.weight) {

                // On a group's first run, the pages after this one are reset, so their groups can
                // run again in the new path.
                if (actionGroup.position == 0) {
                    enableDebugging();
                }

                actionGroup.position++;
                OmLogger.info(getTag(), "Executing page actions");
                executeProbeActions(actionGroup.elements);
                success = true;
                break;
            }
        }

        return success;
    }

    /**
     * Sets position back to 0 for every group on pages whose id is higher than the current page's.
     */
    private void enableDebugging() {
        for (Map.Entry<Integer, PageState> otherPage : pages.entrySet()) {
            // go over all pages after this one and reset their actions
            if (otherPage.getKey() > currentPage.pageId) {
                Collection<ActionGroup> otherActions = otherPage.getValue().forms;
                for (ActionGroup otherAction : otherActions) {
                    otherAction.position = 0;
                }
            }
        }
    }

    /**
     * Resets the current page's groups and starts over from the initial URL. Page 1 is the root,
     * so when its groups are exhausted nothing remains to try and the probe fails.
     */
    private void pauseBriefly() {
        if (currentPage.pageId != 1) {
            for (ActionGroup actionGroup : currentPage.forms) {
                actionGroup.position = 0;
            }
            OmLogger.info(getTag(), "All actions reset. Loading initial page");
            loadPage(initialUrl);
        } else {
            OmLogger.info(getTag(), "All actions executed. Probe unsuccessful");
            // -1 is turned into code 27515 by performFailedActions.
            performFailedActions(-1);
        }
    }

    @Override
    protected String getTag() {
        return "SMC.FHIS2ProbeActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OmLogger.info(getTag(), "Loading initial page for the first time");
        loadPage(initialUrl);
    }

    @Override
    protected void onJSScriptsFinished() {}

    @Override
    protected void onPageFinishLoading() {
        // With no page processed yet, there is nothing to test, so the HTML is read straight away.
        // After that, connectivity is checked before any page is examined.
        if (currentPage == null) {
            retrieveHTML();
        } else {
            testAmIOn(this);
        }
    }

    @Override
    public void onTestAmIOnCallback(AmIOnTester.AmIOnState state, int error) {
        // States other than these two are ignored.
        if (state == AmIOnTester.AmIOnState.CONNECTED) {
            OmLogger.info(getTag(), "Successfully connected!");
            performConnectedActions();
        } else if (state == AmIOnTester.AmIOnState.WALLED_GARDEN) {
            OmLogger.info(getTag(), "Received Walled garden page..");
            retrieveHTML();
        }
    }

    @Override
    protected void performConnectedActions() {
        // The code depends on whether any page was processed before the connection was seen.
        int sqmCode = currentPage != null ? 27056 : 27052;
        notifyActionsComplete(true, sqmCode, getFHISResult());
    }

    @Override
    protected void performFailedActions(int sqmCode) {
        notifyActionsComplete(false, (sqmCode == -1) ? 27515 : sqmCode, getFHISResult());
    }

    @Override
    protected void processPage(String html) {

        // Locks the pages map, so its contents and the group counters do not change under another
        // caller while a page is matched and its groups are run.
        synchronized (pages) {

            OmLogger.info(getTag(), "Processing page..");

            int pageId = 1;
            List<HtmlElement> allElements = new LinkedList<>();
            long startTime = System.currentTimeMillis();
            // Only the first page, or a page that differs from the current one, is treated as a
            // new page. A page similar to the current one takes the reload branch at the end.
            boolean processable = currentPage == null || !(areSimilar(html, currentPage.html, currentPage.elements)).similar;

            if (processable) {
                OmLogger.info(getTag(), "New page found");

                if (currentPage != null) {

                    // -1 marks "no stored page matched". It is replaced just below.
                    pageId = -1;

                    // Keeps the id of the last matching page in the map's iteration order. A
                    // mismatch's scanned elements are kept so the page need not be scanned again.
                    for (Map.Entry<Integer, PageState> possiblePage : pages.entrySet()) {
                        SimilarityResult result = areSimilar(html, possiblePage.getValue().html,
                                possiblePage.getValue().elements);
                        if (result.similar) {
                            pageId = possiblePage.getKey();
                        } else {
                            if (result.elements != null) {
                                allElements.clear();
                                allElements.addAll(result.elements);
                            }
                        }
                    }

                    // Example: if the current page is 2 and no stored page matches, the new page
                    // gets id 3.
                    pageId = (pageId == -1) ? currentPage.pageId + 1 : pageId;

                }

                long endTime = System.currentTimeMillis();
                OmLogger.debug(getTag(), "processPage: Total time for compare = " + (endTime - startTime));

                // All page and group work is skipped once the activity is no longer alive.
                if (!isActivityDead()) {

                    // A page seen for the first time gets its groups built and weighted. A page
                    // seen before resumes its stored groups instead.
                    if (!pages.containsKey(pageId)) {

                        // Scanned only when no earlier comparison has already produced the
                        // elements.
                        if (allElements.size() == 0) {
                            allElements = HtmlElementScanner.getInteractableElements(html);
                        }

                        Collection<ActionGroup> actions = ActionListBuilder.createActionList(allElements);

                        currentPage = new PageState(pageId, html);
                        currentPage.elements.addAll(allElements);
                        pages.put(pageId, currentPage);

                        if (actions.size() > 0) {
                            adjustActionCounters(pageId, actions.size());
                            currentPage.forms.addAll(actions);

                            // The first group of the new page runs at once. If none can run, the
                            // probe falls back to the initial page or fails.
                            if (!stopTimer()) {
                                pauseBriefly();
                            }

                        } else {
                            // A later page with nothing to click sends the probe back to the
                            // initial page. A page 1 with nothing to click ends the probe, unless
                            // the page refreshes itself.
                            if (pageId != 1) {
                                OmLogger.info(getTag(),
                                        "Cannot find any actions on this page. Trying to reload original page");
                                pauseBriefly();
                            } else {
                                OmLogger.info(getTag(), "Cannot find any elements to work with!");
                                if (HtmlElementScanner.hasMetaRefresh(html)) {
                                    OmLogger.info(getTag(), "meta-refresh URL is present! Waiting");
                                    // The page is forgotten, so the page that loads after the
                                    // refresh is handled as a first page again.
                                    currentPage = null;
                                    pages.remove(pageId);
                                } else {
                                    OmLogger.info(getTag(), "Probe unsuccessful");
                                    performFailedActions(-1);
                                }
                            }
                        }
                    } else {
                        currentPage = pages.get(pageId);

                        if (!stopTimer()) {
                            pauseBriefly();
                        }
                    }

                }
            } else {
                if (!isActivityDead()) {

                    OmLogger.info(getTag(), "Page reloaded");
                    // The same page came back, so its entry in probeElements is removed before its
                    // next group runs.
                    probeElements.remove(Integer.valueOf(currentPage.pageId));
                    if (!stopTimer()) {
                        pauseBriefly();
                    }

                }
            }
        }
    }
}
