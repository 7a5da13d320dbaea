/*
 * Edits the mobile data usage cap. onResume loads the stored start day, warning flag, limit and
 * unit into the form. On save, the limit is validated and all four values are written back to
 * UserPreferences, the cap is pushed to UsageHelper, an OMUsageLimitSetEvent is broadcast, and the
 * data cache is cleared. The unit is stored as a byte multiplier, so the unitBytes table maps the
 * spinner position to bytes on save and back to a position on load. The start day is picked in a
 * DayOfMonthDialog, and the start-date button's text is what gets saved.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.view.DayOfMonthDialog;
import com.lycadigital.lycawifi.R;
import com.sollevel.events.OMUsageLimitSetEvent;
import com.sollevel.config.UserPreferences;
import com.sollevel.bus.EventCenter;
import com.sollevel.usage.UsageHelper;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class UsageLimitActivity extends BaseActivity implements
        View.OnClickListener, DayOfMonthDialog.OnDaySelectedListener {
    // constant List of Values for Bytes-
    private final long[] unitBytes = { 1048576, 1073741824, 1099511627776L };

    private String logTag = "Om.UsageLimitActivity"; // logtag
    private DayOfMonthDialog startDatePicker;
    private EditText limitEditText;
    private CheckBox limitCheckBox;

    private Spinner unitSpinner;
    private Button saveButton;
    private Button cancelButton;
    private Button startDateButton;
    /**
     * Set to false at the start of each saveDetails and to true only at its end, so onClick can
     * tell a rejected save from a completed one.
     */
    private boolean detailsSaved;

    // gets the long value of Bytes at the Array index.
    private long unitBytesAt(int index) {
        // Out-of-range positions, such as -1 when the spinner has no selection, give 0 instead of
        // throwing.
        if (index >= 0 && index < unitBytes.length) {
            return unitBytes[index];
        }
        return 0;
    }

    // gets the index of the Previous value of the Unit Set.
    private int indexOfUnit(long num) {
        // A stored value that matches no entry falls back to index 0, so an unknown unit shows as
        // the first spinner item.
        int index = 0;
        for (int i = 0; i < unitBytes.length; i++) {
            if (num == unitBytes[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case (R.id.start_date_button):
            startDatePicker.show();
            break;
        case (R.id.btnLimitSave):
            // Saves before finishing and before clearing the data cache. saveDetails can return
            // without saving, and the screen then stays open.
            saveDetails();
            if (detailsSaved) {
                finish();
                UsageHelper.getInstance(getApplicationContext()).cleaDataCache();
            }
            break;
        case (R.id.btnLimitCancel):
            OmLogger.ui(logTag, "cancel");
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.usage_limit_lbl);
        setContentView(R.layout.usage_limit_activity);

        startDateButton = (Button) findViewById(R.id.start_date_button);
        startDateButton.setOnClickListener(this);
        startDatePicker = new DayOfMonthDialog(this);
        startDatePicker.setOnSelectedListener(this);

        Resources res = getResources();
        // Only two labels are offered, so spinner positions 0 and 1 map to unitBytes[0] = 1048576
        // (1024 × 1024) and unitBytes[1] = 1073741824 (1024³).
        String unit[] = { res.getString(R.string.megabyte),
                res.getString(R.string.gigabyte) };
        ArrayList<String> unitText = new ArrayList<String>();
        for (String u : unit) {
            unitText.add(u + " ");
        }

        limitCheckBox = (CheckBox) findViewById(R.id.mds_limit_checkbox);
        limitEditText = (EditText) findViewById(R.id.mds_limit);
        unitSpinner = (Spinner) findViewById(R.id.mds_unit);

        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, unitText);
        unitAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        saveButton = (Button) findViewById(R.id.btnLimitSave);
        saveButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btnLimitCancel);
        cancelButton.setOnClickListener(this);

    }

    // performs the action on a date selected.
    public void onItemSelected(int position) {
        // Only updates the button text; nothing is stored until saveDetails reads that text back.
        startDateButton.setText(startDatePicker.getItemText(position));
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences userPrefs = UserPreferences
                .getInstance(getApplicationContext());

        // Runs each time the screen returns, so stored values overwrite any unsaved edits in the
        // form.
        startDateButton.setText("" + userPrefs.getMdsUsageStartDate());
        startDatePicker.setSelectedDay(userPrefs.getMdsUsageStartDate());

        limitCheckBox.setChecked(userPrefs.isMdsUsageWarningEnabled());
        limitEditText.setText(Float.toString(userPrefs.getMdsUsageLimit()));
        unitSpinner.setSelection(indexOfUnit(userPrefs.getMdsUsageUnit()));
    }

    // saves the Changes so made.
    public void saveDetails() {
        // Non-numeric, zero or negative input shows a toast and saves nothing.
        detailsSaved = false;
        float usageLimit = 1.0f;
        try {
            // The initial 1.0f is always replaced, either by the parsed value or by 0; for
            // example, "abc" becomes 0 and is rejected below.
            usageLimit = Float.parseFloat(limitEditText.getText().toString());
        } catch (NumberFormatException e) {
            OmLogger.i(logTag, "Exception Occurred :" + e.toString());
            usageLimit = 0;
        }
        if (usageLimit <= 0) {
            new SimpleToast()
                    .makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.invalid_usage_limit),
                            1).show();
            return;
        }

        UserPreferences userPrefs = UserPreferences.getInstance(App
                .getContext());
        // The start day is parsed back from the button's text, which onResume and onItemSelected
        // fill, so that text must hold the day as plain digits.
        userPrefs.setUsageStartDate(Integer.valueOf(startDateButton.getText()
                .toString()));

        userPrefs.setMdsUsageWarningEnabled(limitCheckBox.isChecked());
        // Limit, warning flag and unit are written first, because the values passed to UsageHelper
        // below are read back from userPrefs.
        userPrefs.setMdsUsageLimit(usageLimit);
        // bytes per selected unit
        userPrefs.setMdsUsageUnit(unitBytesAt(unitSpinner
                .getSelectedItemPosition()));

        UsageHelper
                .getInstance(App.getContext())
                .setMdsCapParams(userPrefs.isMdsUsageWarningEnabled(),
                        userPrefs.getMdsUsageLimitBytes(),
                        userPrefs.getMdsUsageStartDate(), true);

        OmLogger.ui(logTag, String.format("save limit=%d warn=%s startDate=%d",
                userPrefs.getMdsUsageLimitBytes(),
                userPrefs.isMdsUsageWarningEnabled(),
                userPrefs.getMdsUsageStartDate()));

        // The event carries the limit in the chosen unit as typed, not in bytes.
        EventCenter.getInstance()
                .broadcast(new OMUsageLimitSetEvent(usageLimit));
        detailsSaved = true;
    }
}
