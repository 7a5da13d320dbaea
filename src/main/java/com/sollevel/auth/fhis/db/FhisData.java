package com.sollevel.auth.fhis.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents the FhisData specified in the FhisDB.
 * FhisData contains the following fields:
 * <ul> 
 * <li>Regex Map -- hashmap that contains the footprint data specified in the FhisDB</li> 
 * <li>Action Map -- hashmap that contains the action data specified in the FhisDB</li>
 * </ul>
 *
 */
public final class FhisData extends FhisRecord implements Serializable {

    /**
     * The unparsed JSON these maps were built from. It is set separately after parsing and is null
     * until then.
     */
    private String mRawData;
    
    
    private HashMap<String, String> mRegexMap;
    private HashMap<String, FhisAction> mActionMap;

    /**
     * Writes each entry as "(key,value)" with no separator between entries.
     */
    private String mapToString(HashMap<String, ? extends Object> map) {
        StringBuilder strMap = new StringBuilder();
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            strMap.append("(" + entry.getKey());
            strMap.append(",");
            strMap.append(entry.getValue().toString() + ")");
        }

        return strMap.toString();
    }

    /**
     * Constructor for FhisData.
     */
    public FhisData() {
        mRegexMap = new HashMap<String, String>();
        mActionMap = new HashMap<String, FhisAction>();
    }

    /**
     * Adds action data to the action map.
     * 
     * @param actionId
     * @param action
     */
    public void addActionData(String actionId, FhisAction action) {
        // The first action stored for an id wins, and later duplicates are ignored. A null id is
        // dropped, but a null action is stored.
        if (actionId != null) {
            if (!mActionMap.containsKey(actionId)) {
                mActionMap.put(actionId, action);
            }
        }
    }

    /**
     * Adds regex data to the regex map.
     * 
     * @param regex
     * @param actionId
     */
    public void addRegexData(String regex, String actionId) {
        // The first action id stored for a regex wins, and later duplicates are ignored. A null
        // regex is dropped.
        if (regex != null) {
            if (!mRegexMap.containsKey(regex)) {
                mRegexMap.put(regex, actionId);
            }
        }
    }

    /**
     * Gets action id for the given regex.
     * 
     * @param regex
     * @return action id of the regex.
     */
    public String getActionId(String regex) {
        String actionId = null;

        if (regex != null) {
            actionId = mRegexMap.get(regex);
        }

        return actionId;
    }

    /**
     * Gets a single action data for the specified actionId.
     * 
     * @param actionId
     * @return fhis action
     */
    public FhisAction getFhisAction(String actionId) {
        FhisAction action = null;
        if (actionId != null) {
            action = mActionMap.get(actionId);
        }

        return action;
    }

    public String getRawData() {
        return mRawData;
    }

    /**
     * Returns the map's live key set, not a copy, so removing from it changes this object.
     */
    public Set<String> getRegexList(){
        return mRegexMap.keySet();
    }

    public void setRawData(String data) {
        this.mRawData = data;
    }


    @Override
    public String toString() {

        return "FhisData [mRegexMap=" + mapToString(mRegexMap) + ", mActionMap="
                + mapToString(mActionMap) + "]";
    }

}
