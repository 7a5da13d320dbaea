/*
 * A Parcelable config for one network: an ordered list of per-page Actions, each holding the
 * Action steps for that page. parseJson reads a JSON array and uses the "actions" array of its
 * first object, where each entry has "pg" and "pgActions" whose items carry "action",
 * "placeholder" and "completion". fhisConfigFromActions builds a bare array of {"pg", "pgActions"}
 * objects from elements grouped by page. Each Parcelable class reads its fields in its Parcel
 * constructor in the same order that writeToParcel writes them, and the two must stay matched.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FHISConfig implements Parcelable {

    public static final Creator<FHISConfig> CREATOR = new Creator<FHISConfig>() {
        @Override
        public FHISConfig createFromParcel(Parcel source) {
            return new FHISConfig(source);
        }

        @Override
        public FHISConfig[] newArray(int size) {
            return new FHISConfig[size];
        }
    };

    public List<Actions> actions;

    public long configId;

    public String json;

    public IdentifierType idType;

    public FHISConfig() {
        actions = new LinkedList<>();
    }

    /**
     * The read order must match writeToParcel: actions, configId, json, then the idType ordinal.
     */
    protected FHISConfig(Parcel in) {
        actions = in.createTypedArrayList(Actions.CREATOR);
        configId = in.readLong();
        json = in.readString();
        int tmpIdType = in.readInt();
        // -1 stands for a null idType. Any other value is an enum ordinal.
        this.idType = tmpIdType == -1 ? null : IdentifierType.values()[tmpIdType];
    }

    /**
     * Turns elements grouped by page number into a JSON array, one object per map entry in
     * iteration order. As a side effect, it stamps the page number onto each element. A null or
     * empty map yields "[]".
     */
    public static String fhisConfigFromActions(Map<Integer, List<HtmlElement>> actions) throws JSONException {
        JSONArray fhisConfig = new JSONArray();

        if ((actions != null) && (actions.size() > 0)) {

            for (Map.Entry<Integer, List<HtmlElement>> page : actions.entrySet()) {
                for (HtmlElement element : page.getValue()) {
                    element.pageNumber = page.getKey();
                }
            }

            for (Map.Entry<Integer, List<HtmlElement>> page : actions.entrySet()) {
                JSONObject pageActions = new JSONObject();
                JSONArray jsonPageActions = new JSONArray();

                // Example: {1: [e]} becomes [{"pg":1,"pgActions":[{"action":<e's clickerJs>}]}],
                // with "placeholder" added only when it is non-empty.
                pageActions.put("pg", page.getKey());

                List<HtmlElement> pageActionsList = page.getValue();
                for (int i = 0; i < pageActionsList.size(); i++) {
                    HtmlElement element = pageActionsList.get(i);

                    JSONObject jsonEntry = new JSONObject();
                    jsonEntry.put("action", element.clickerJs);

                    if (!StringUtil2.isNullOrEmpty(element.placeHolderType)) {
                        jsonEntry.put("placeholder", element.placeHolderType);
                    }

                    jsonPageActions.put(jsonEntry);
                }

                pageActions.put("pgActions", jsonPageActions);

                fhisConfig.put(pageActions);
            }
        }

        return fhisConfig.toString();
    }

    /**
     * Never throws. Parse errors are logged, and the config is returned with whatever pages were
     * added before the failure. An empty array gives a config with no actions and a null json.
     */
    public static FHISConfig parseJson(long configId, String json, IdentifierType idType) {
        FHISConfig actions = new FHISConfig();
        actions.configId = configId;
        actions.idType = idType;

        try {
            JSONArray fhisConfig = new JSONArray(json);

            if (fhisConfig.length() > 0) {
                // Only the first object of the array is read. Any others are ignored.
                JSONObject config = fhisConfig.getJSONObject(0);
                JSONArray configActions = config.getJSONArray("actions");
                if (configActions != null) {
                    // json keeps only the "actions" array, not the whole input.
                    actions.json = configActions.toString();

                    for (int i = 0; i < configActions.length(); i++) {
                        JSONObject actionEntry = configActions.getJSONObject(i);
                        if (actionEntry != null) {
                            Actions actionLine = new Actions();
                            // A missing "pg" reads as 0. A missing "placeholder" reads as an empty
                            // string, and a missing "completion" reads as false.
                            actionLine.pageNumber = actionEntry.optInt("pg");

                            JSONArray pageActions = actionEntry.getJSONArray("pgActions");
                            for (int j = 0; j < pageActions.length(); j++) {
                                JSONObject pageActionEntry = pageActions.getJSONObject(j);
                                Action pageActionsLine = new Action();
                                // "action" and "pgActions" are required. A missing one throws and
                                // stops parsing at that entry.
                                pageActionsLine.action = pageActionEntry.getString("action");
                                pageActionsLine.placeholder = pageActionEntry.optString("placeholder");
                                pageActionsLine.completion = pageActionEntry.optBoolean("completion", false);
                                actionLine.actionList.add(pageActionsLine);
                            }

                            actions.actions.add(actionLine);
                        }
                    }
                }
            }
        } catch (JSONException excep) {
            OmLogger.error("SMC.FHISConfig", excep.getMessage());
        }

        return actions;
    }

    @Override
    public FHISConfig clone() {
        FHISConfig clonedConfig = new FHISConfig();

        clonedConfig.configId = this.configId;
        clonedConfig.json = this.json;

        for (Actions actions : this.actions) {
            clonedConfig.actions.add(actions.clone());
        }

        clonedConfig.idType = this.idType;

        return clonedConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder mapString = new StringBuilder();
        mapString.append("{");
        String comma = ", allActions = " + actions;
        mapString.append(comma);
        mapString.append('}').append("\n");

        return mapString.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(actions);
        dest.writeLong(this.configId);
        dest.writeString(this.json);
        // An ordinal is written, so reordering IdentifierType would change the meaning of values
        // already parceled.
        dest.writeInt(this.idType == null ? -1 : this.idType.ordinal());
    }

    public static class Action implements Parcelable {

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel source) {
                return new Action(source);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        public String action;
        public boolean completion = false;
        public String placeholder;

        public Action() {}

        /**
         * Reads the fields in the order writeToParcel writes them: action, placeholder, then
         * completion as one byte.
         */
        protected Action(Parcel in) {
            action = in.readString();
            placeholder = in.readString();
            completion = in.readByte() != 0;
        }

        @Override
        protected Action clone() {
            Action clone = new Action();

            clone.action = this.action;
            clone.placeholder = this.placeholder;
            clone.completion = this.completion;

            return clone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(action);
            dest.writeString(placeholder);
            dest.writeByte(completion ? (byte) 1 : (byte) 0);
        }

    }

    public static class Actions implements Parcelable {

        public static final Creator<Actions> CREATOR = new Creator<Actions>() {
            @Override
            public Actions createFromParcel(Parcel source) {
                return new Actions(source);
            }

            @Override
            public Actions[] newArray(int size) {
                return new Actions[size];
            }
        };

        public List<Action> actionList;
        public boolean pageComplete;
        public int pageNumber;

        public Actions() {
            actionList = new LinkedList<>();
        }

        /**
         * The read order mirrors writeToParcel: the step list, the pageComplete byte, then
         * pageNumber. The Action class loader lets readList rebuild the steps.
         */
        protected Actions(Parcel in) {
            actionList = new ArrayList<>();
            in.readList(actionList, Action.class.getClassLoader());
            pageComplete = in.readByte() != 0;
            pageNumber = in.readInt();
        }

        @Override
        protected Actions clone() {
            Actions clone = new Actions();

            clone.pageNumber = this.pageNumber;
            clone.pageComplete = this.pageComplete;

            for (Action action : this.actionList) {
                clone.actionList.add(action.clone());
            }

            return clone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder mapString = new StringBuilder("Action{");
            mapString.append("actionList = ");
            mapString.append(actionList);
            mapString.append('}').append("\n");

            return mapString.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(actionList);
            dest.writeByte(pageComplete ? (byte) 1 : (byte) 0);
            dest.writeInt(pageNumber);
        }

    }

    /**
     * Parceled by ordinal in FHISConfig, so the order of these constants is part of the parcel
     * format.
     */
    public enum IdentifierType {ID, SSID, PRP}
}
