package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevel.LSCore;
import com.bramevel.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 4 (screen): the saved areas are listed by name, with the arrow of the manage mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedLocationsActivityTest {

    @Test
    public void theSavedAreasAreListedInManageMode() {
        Application app = RuntimeEnvironment.getApplication();
        LSCore.initialize("test-key", null, app, ReportProblemActivityTest.NO_LOG, "Product");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("location-service-db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO LSOfflineLocation VALUES ('51.5:-0.1', 'Home', 51.5, -0.1, 30, 0.5, 0, 0)");
            db.execSQL("INSERT INTO LSOfflineLocation VALUES ('48.8:2.3', 'Paris', 48.8, 2.3, 30, 0.2, 0, 0)");
        }
        SavedLocationsActivity activity = Robolectric.buildActivity(SavedLocationsActivity.class,
                new Intent(app, SavedLocationsActivity.class).putExtra("mode", "manage")).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.listSavedLocation);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paris", ((TextView) row.findViewById(R.id.txtViewLocationName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageRightArrow).getVisibility());
        assertEquals(String.format(app.getString(R.string.ls_saved_location_desc), "Product"),
                ((TextView) activity.findViewById(R.id.txtViewDesc)).getText().toString());
    }
}
