package com.sollevel.auth.fhis2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Page data for a status event. errorCode defaults to -1, and getFHISResult never sets it.
 */
public class FHISPageResult {
    // -- Page html keyed by page id
    final HashMap<Integer, String> htmlByPage = new LinkedHashMap<Integer, String>();
    final List<String> forms = new LinkedList<String>();
    // -- Stringified json with retrieved actions executed on DOM
    String executedActions;
    int errorCode = -1;
}
