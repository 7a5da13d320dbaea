/*
 * Exercises the saved-areas screen and its name dialog. Rows are written straight into the
 * location-service database after LSCore is initialized, so the screen loads them on creation. A
 * row click opens a popup menu. The test finds that menu's list among the window manager's root
 * views, then clicks Rename (position 0) or Delete (position 1). It checks both the adapter and
 * LSCore.getHotspotFinder().getSavedOfflineLocations(), so screen and store must agree.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevel.LSCore;
import com.bramevel.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The saved areas are listed by name; in manage mode a row's popup renames or deletes one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedLocationsActivityTest {

    @Test
    public void theSavedAreasAreListedRenamedAndDeletedInManageMode() {
        // The INSERT statements fill every column by position, so any change to the
        // LSOfflineLocation column count breaks them.
        Application app = startWithSavedAreas(
                "INSERT INTO LSOfflineLocation VALUES ('51.5:-0.1', 'Home', 51.5, -0.1, 30, 0.5, 0, 0)",
                "INSERT INTO LSOfflineLocation VALUES ('48.8:2.3', 'Paris', 48.8, 2.3, 30, 0.2, 0, 0)");
        SavedLocationsActivity activity = Robolectric.buildActivity(SavedLocationsActivity.class,
                new Intent(app, SavedLocationsActivity.class).putExtra("mode", "manage")).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.listSavedLocation);
        // Both inserted rows must reach the adapter, which puts Paris at position 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paris", ((TextView) row.findViewById(R.id.txtViewLocationName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageRightArrow).getVisibility());
        // The description is filled with "Product", the product name passed to LSCore.initialize.
        assertEquals(String.format(app.getString(R.string.ls_saved_location_desc), "Product"),
                ((TextView) activity.findViewById(R.id.txtViewDesc)).getText().toString());

        // a row's popup: Rename opens the name dialog, whose OK renames the area
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt returns rows only after the list is laid out, which the looper idle above
        // lets happen.
        list.getChildAt(0).performClick();
        // Position 0 of the popup is Rename, which shows a SaveDialog fragment.
        popupList(activity, list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SaveDialog dialog = null;
        // Picks the SaveDialog from the activity's fragments; if none is shown, dialog stays null
        // and the next line throws.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof SaveDialog) dialog = (SaveDialog) f;
        }
        ((EditText) dialog.getDialog().findViewById(R.id.location_name)).setText("Work");
        dialog.getDialog().findViewById(R.id.btnOk).performClick();
        // Entry 0 of the store was Home, so after OK it must read Work.
        assertEquals("Work", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());

        // Delete removes the area from the store and the list
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).performClick();
        // Position 1 of the popup is Delete, applied here to the Paris row.
        popupList(activity, list).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, LSCore.getHotspotFinder().getSavedOfflineLocations().size());
        // Only the renamed area is left, so the delete removed Paris and kept the earlier rename.
        assertEquals("Work", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());
    }

    @Test
    public void backOnTheNameDialogReportsCancel() {
        // A plain Activity hosts the dialog, so SaveDialog is tested without the saved-areas
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record the call.
        final boolean[] cancelled = {false};
        SaveDialog dialog = new SaveDialog();
        dialog.setActivity(activity);
        dialog.setDialogClickListener(new SaveDialog.IDialogClickListener() {
            @Override public boolean onClickOk(String key) { return true; }
            @Override public boolean onCancelClick() { cancelled[0] = true; return false; }
        });
        dialog.show(activity.getFragmentManager(), "save");
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing back on the dialog must go to the listener's onCancelClick.
        dialog.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cancelled[0]);
    }

    @Test
    public void theNameDialogIsShownAgainAndClosesAfterTheScreenRotates() {
        Application app = startWithSavedAreas(
                "INSERT INTO LSOfflineLocation VALUES ('51.5:-0.1', 'Home', 51.5, -0.1, 30, 0.5, 0, 0)");
        ActivityController<SavedLocationsActivity> controller = Robolectric.buildActivity(SavedLocationsActivity.class,
                new Intent(app, SavedLocationsActivity.class).putExtra("mode", "manage")).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listSavedLocation);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        popupList(controller.get(), list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // the device rotates while the rename dialog is open: the screen and its dialog are made anew
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the dialog is looked up under the tag "SavedLocationsActivity", and it
        // must come back filled with the area's current name.
        SaveDialog dialog = (SaveDialog) controller.get().getFragmentManager().findFragmentByTag("SavedLocationsActivity");
        assertEquals("Home", ((EditText) dialog.getDialog().findViewById(R.id.location_name)).getText().toString());

        dialog.getDialog().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel removes the dialog fragment and leaves the stored name as it was.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("SavedLocationsActivity"));
        assertEquals("Home", LSCore.getHotspotFinder().getSavedOfflineLocations().get(0).getName());
    }

    /** Starts the location service and saves the areas these statements insert. */
    private static Application startWithSavedAreas(String... inserts) {
        // LSCore.initialize runs first so the database file exists; the open flags lack CREATE, so
        // opening fails without it. Try-with-resources closes the database after the inserts.
        Application app = RuntimeEnvironment.getApplication();
        LSCore.initialize("test-key", null, app, ReportProblemActivityTest.NO_LOG, "Product");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("location-service-db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            for (String insert : inserts) {
                db.execSQL(insert);
            }
        }
        return app;
    }

    /** The list of the popup menu now shown over the activity. */
    private static ListView popupList(SavedLocationsActivity activity, ListView screenList) {
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow window manager lists every root view, including popup windows, not just the
        // activity's own view.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            // The screen's own list is skipped, so the first other ListView found is the popup's.
            ListView found = findList(root, screenList);
            if (found != null) return found;
        }
        throw new AssertionError("no popup menu shown");
    }

    /**
     * Searches depth-first, testing a view before its children, and returns the first ListView
     * that is not the excluded one, or null.
     */
    private static ListView findList(View view, ListView exclude) {
        if (view instanceof ListView && view != exclude) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), exclude);
                if (found != null) return found;
            }
        }
        return null;
    }
}
