/*
 * A screen for reporting a problem with one hotspot, which arrives as JSON in the LSHOTSPOT intent
 * extra. Each problem checkbox writes its state into mChecked by index, and the submit button is
 * enabled while at least one box is checked or the feedback field has text. Submitting turns the
 * checked indices into problem codes through mProblemMap and builds a one-element JSON array
 * holding the report. It then hands the array to a HotspotReportHelper task and closes the
 * activity without waiting. onCreate must finish its view lookups and call
 * checkFieldsForEmptyValues before the checkbox handler runs, since that handler uses
 * mSubmitButton.
 */
package com.bramevel.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.ui.R;
import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblemActivity extends BaseActivity{
    
    private final String TAG = "HotspotReportActivity";
    private static final String PROBLEM_NO_HOTSPOT = "no_hotspot_here";
    private static final String PROBLEM_NOT_WORKING = "hotspot_not_working";
    private static final String PROBLEM_WRONG_ADDRESS = "wrong_address";
    private static final String PROBLEM_WRONG_NETWORK = "wrong_network_name";
    /**
     * Set from the length of the ls_hotspot_problems string array and used to size
     * mProblemsLabels, mProblemsChecks and mChecked.
     */
    private int mNumProblems;
    private String[] mProblems;
    private TextView[] mProblemsLabels;
    private CheckBox[] mProblemsChecks;
    private TextView mTextView;
    private EditText mOtherFeedbackEditText;
    /**
     * One flag per problem, at the same index as checkbox check(i+1). The report reads this array,
     * not the widgets.
     */
    private boolean[] mChecked;
    /**
     * True while any entry of mChecked is set; together with the feedback text it decides whether
     * submit is enabled.
     */
    private boolean mAnyProblemChecked = false;
    /**
     * Maps an index in mChecked to the problem code sent in ProblemType; only indices 0 to 3 have
     * codes.
     */
    private static Map<Integer, String> mProblemMap = new HashMap<Integer, String>();
    private Button mSubmitButton;
    /**
     * Parsed from the intent in onCreate; it is null if the extra is missing, since Gson returns
     * null for a null string.
     */
    private LSHotspot hotspot;

    static {

        mProblemMap.put(0, PROBLEM_NO_HOTSPOT);
        mProblemMap.put(1, PROBLEM_NOT_WORKING);
        mProblemMap.put(2, PROBLEM_WRONG_ADDRESS);
        mProblemMap.put(3, PROBLEM_WRONG_NETWORK);
    }

    public ReportProblemActivity() {
        super();
    }

    /**
     * Describes the hotspot by its fields, for reports where it has no UID to identify it. If a
     * put throws, the error is logged and the object is returned with the fields added so far.
     */
    private JSONObject getSnapshotJObject() {

        JSONObject snapshot = new JSONObject();
        try {

            snapshot.put("SSID", hotspot.getSsid());
            snapshot.put("Latitude", hotspot.getLatitude());
            snapshot.put("Longitude", hotspot.getLongitude());
            snapshot.put("Region", hotspot.getRegion());
            snapshot.put("Country", hotspot.getCountry());
            snapshot.put("State", hotspot.getState());
            snapshot.put("City", hotspot.getCity());
            snapshot.put("SiteAddress", hotspot.getSiteAddress());
            snapshot.put("SiteName", hotspot.getSiteName());
            snapshot.put("SiteType", hotspot.getSiteType());
            snapshot.put("MediaAccessType", hotspot.getMediaAccessType());
            snapshot.put("ProviderName", hotspot.getProviderName());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return snapshot;

    }

    /**
     * @return the report as a JSON array string
     */
    private String getUserHotspotReportJObjectData() {

        JSONArray reportArray = new JSONArray();
        JSONObject report = new JSONObject();
        JSONArray problemTypes = new JSONArray();
        // Newlines become dots and outer spaces are trimmed, so feedback typed as slow, a newline,
        // then no signal with a trailing space is sent as slow.no signal.
        String feedback = mOtherFeedbackEditText.getText().toString().replace(
            "\n", ".").trim();

        // Adds the code of each checked index in order, so checking boxes 1 and 3 gives
        // ProblemType [no_hotspot_here, wrong_address].
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                problemTypes.put(mProblemMap.get(i));
            }
        }
        try {

            // Without a UID, the report carries a single space as UID plus the snapshot, so the
            // receiver still knows which hotspot is meant. With a UID, no snapshot is added.
            if(StringUtil.isNullOrEmpty(hotspot.getUid())){
                report.put("UID", " ");
                report.put("Snapshot",getSnapshotJObject());
            }
            else{
                 report.put("UID", hotspot.getUid());
            }
           
            report.put("ProblemType",problemTypes);
            report.put("Feedback", feedback);        
            report.put("Platform","Android");
            report.put("Latitude",hotspot.getLatitude());
            report.put("Longitude",hotspot.getLongitude());
            report.put("InProcess", false);
            // A new random id is made on every call, so each built report is distinct even when
            // its content is identical.
            report.put("UUID", UUID.randomUUID().toString());
            reportArray.put(report);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "parentJArray.toString() = " + reportArray.toString());

        // The single report is wrapped in an array, which is the form passed to
        // HotspotReportSubmitTask.
        return reportArray.toString();
    }

    /***
     * 1. Disable mSubmitButton if the Feedback Box is empty and no problem is
     * checked. 2. Submit the report in the background when user clicks on the
     * SUBMIT Button.
     * 
     */
    void checkFieldsForEmptyValues() {

        // Looked up on every call. onCheckboxClicked relies on this assignment, so it must happen
        // before that handler runs.
        mSubmitButton = (Button) findViewById(R.id.submit);

        // Disabled only when the feedback field is empty and no box is checked; any other
        // combination enables it.
        if (StringUtil.isNullOrEmpty(mOtherFeedbackEditText.getText().toString()) && !mAnyProblemChecked) {
            mSubmitButton.setEnabled(false);
        } else {
            mSubmitButton.setEnabled(true);
        }
        // Each call installs a fresh listener, replacing the previous one; the listener builds the
        // report from the state at click time.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String feedback = mOtherFeedbackEditText.getText().toString().replace("\n",
                        ".").trim();

                Log.d(TAG, "The problem boxes are checked: " + Arrays.toString(mChecked));
                Log.d(TAG, "The feedback text is: " + feedback);

                HotspotReportHelper reportHelper = new HotspotReportHelper(getApplicationContext());
                // The report is built on this thread at click time; only the submission runs in
                // the task, and finish follows at once without waiting for its result.
                reportHelper.new HotspotReportSubmitTask().execute(
                    getUserHotspotReportJObjectData(), "true");
                finish();

            }
        });
    }

    /**
     * This method is where we are updating mChecked array for each checkbox
     */
    public void onCheckboxClicked(View view) {
        // The view's id picks the mChecked slot, from check1 at index 0 up to check4 at index 3.
        // Any other id leaves mChecked unchanged.
        boolean checked = ((CheckBox) view).isChecked();
        int id = view.getId();
        if (id == R.id.check1) {
            if (checked) {
                Log.d(TAG, "checkbox 1 is checked");
                mChecked[0] = true;
            } else {
                Log.d(TAG, "checkbox 1 is unchecked");
                mChecked[0] = false;
            }
        } else if (id == R.id.check2) {
            if (checked) {
                Log.d(TAG, "checkbox 2 is checked");
                mChecked[1] = true;
            } else {
                Log.d(TAG, "checkbox 2 is unchecked");
                mChecked[1] = false;
            }
        } else if (id == R.id.check3) {
            if (checked) {
                Log.d(TAG, "checkbox 3 is checked");
                mChecked[2] = true;
            } else {
                Log.d(TAG, "checkbox 3 is unchecked");
                mChecked[2] = false;
            }
        } else if (id == R.id.check4) {
            if (checked) {
                Log.d(TAG, "checkbox 4 is checked");
                mChecked[3] = true;
            } else {
                Log.d(TAG, "checkbox 4 is unchecked");
                mChecked[3] = false;
            }
        }

        /***
         * If atleast one of the checkbox is checked, then submit button is
         * enabled.
         * 
         */
        for (int i = 0; i < mChecked.length; i++) {
            // Each pass first assumes nothing is checked, then breaks at the first checked index.
            // After the loop, the flag and the button show whether any entry is set: [false, true,
            // false, false] ends enabled at index 1, and all false ends disabled.
            mAnyProblemChecked = false;
            mSubmitButton.setEnabled(false);
            if (mChecked[i]) {
                mAnyProblemChecked = true;
                mSubmitButton.setEnabled(true);
                break;
            }
        }

        // feedback text alone is also enough to submit
        if (!mAnyProblemChecked && !StringUtil.isNullOrEmpty(mOtherFeedbackEditText.getText().toString())) {
            mSubmitButton.setEnabled(true);
        }

    }

    /**
     * A simple TextWatcher object to be registered to each of the feedback text item
     * It's only useful function is to ensure that the text is not empty, 
     * and to allow for enabling of the submit button
     * 
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Runs after every edit, so clearing the field while no box is checked disables submit
        // again.
        public void afterTextChanged(Editable s) {
            checkFieldsForEmptyValues();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Inside onCreate()");

        /**
         * The hotspot to report on is passed in the intent as JSON.
         */
        Intent intent = getIntent();
        // Without an intent, the activity finishes before any content view or fields are set.
        if (intent == null) {
            Log.e(TAG, "intent is null");
            finish();
        } else {
            setTitle(R.string.ls_report_problem);
            setTitleColor();
            setHomeAsUp(true);

            String hotspotStr = intent.getStringExtra("LSHOTSPOT");
            // The hotspot is deserialized with Gson; pretty printing affects output only, not
            // parsing.
            hotspot = new GsonBuilder().setPrettyPrinting().create().fromJson(hotspotStr, LSHotspot.class);

            mProblems = getResources().getStringArray(R.array.ls_hotspot_problems);

            mNumProblems = mProblems.length;

            setContentView(R.layout.activity_hotspot_report_problem);

            mProblemsLabels = new TextView[mNumProblems];
            mProblemsChecks = new CheckBox[mNumProblems];
            mChecked = new boolean[mNumProblems];

            for (int i = 0; i < mNumProblems; i++) {

                // Widgets created here are overwritten by the layout lookups in the next loop.
                mProblemsLabels[i] = new TextView(this);
                mProblemsChecks[i] = new CheckBox(this);
                mChecked[i] = false;
            }

            String labelStr, checkStr;
            int labelID, checkID;

            /***
             * For each problem, look up its label and checkbox views by id
             * (label1/check1, label2/check2, ...).
             */

            for (int i =0; i < mNumProblems; i++) {

                labelStr = "label" + (i + 1);
                checkStr = "check" + (i + 1);
                // Resource ids are found by name, so the layout must define label1 to labelN and
                // check1 to checkN for the N entries in the problem array.
                labelID = getResources().getIdentifier(labelStr, "id", getPackageName());
                checkID = getResources().getIdentifier(checkStr, "id", getPackageName());
                mProblemsLabels[i] = (TextView) findViewById(labelID);
                mProblemsChecks[i] = (CheckBox) findViewById(checkID);
            }

            // A platform drawable looked up by name at run time and applied to every checkbox.
            int checkboxStyle = Resources.getSystem().getIdentifier("btn_check_holo_light",
                "drawable", "android");

            for (int i = 0; i < mProblems.length; i++) {
                mProblemsChecks[i].setButtonDrawable(checkboxStyle);
            }

            mOtherFeedbackEditText = (EditText) findViewById(R.id.feedback);
            mTextView = (TextView) findViewById(R.id.description);
            mTextView.setText(String.format(this.getString(R.string.ls_message1),
                    LSCore.getProductName()));

            // The watcher is added before the first check, so later typing keeps the button state
            // current.
            mOtherFeedbackEditText.addTextChangedListener(mTextWatcher);
            // Sets mSubmitButton and its first state; with empty feedback and no boxes checked,
            // submit starts disabled.
            checkFieldsForEmptyValues();
            // Replaces the listener just installed by checkFieldsForEmptyValues with one that does
            // the same submission.
            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String feedback = mOtherFeedbackEditText.getText().toString().replace(
                        "\n", ".").trim();

                    Log.d(TAG, "The problem boxes are checked: " + Arrays.toString(mChecked));
                    Log.d(TAG, "The feedback text is: " + feedback);

                    HotspotReportHelper reportHelper = new HotspotReportHelper(getApplicationContext());
                    reportHelper.new HotspotReportSubmitTask().execute(
                        getUserHotspotReportJObjectData(), "true");

                    finish();
                    
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The checkboxes get their saved states back here, after onCreate, so mChecked follows them.
        mAnyProblemChecked = false;
        for (int i = 0; i < mNumProblems; i++) {
            // Reads the restored widgets and ORs each state into the flag; if only box 3 was
            // restored, mChecked becomes [false, false, true, false] and the flag becomes true.
            mChecked[i] = mProblemsChecks[i].isChecked();
            mAnyProblemChecked |= mChecked[i];
        }
        // Updates the button for the restored boxes and text.
        checkFieldsForEmptyValues();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up navigates to this activity's declared parent within the same task.
            NavUtils.navigateUpFromSameTask(this);
            break;
        default:
            // Other items go to the base class, and its result is returned.
            handled= super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
