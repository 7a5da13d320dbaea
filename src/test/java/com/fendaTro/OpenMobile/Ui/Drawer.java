package com.fendaTro.OpenMobile.Ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;

/** Test route: opens the networks screen and picks a drawer entry by its label, as the user does. */
final class Drawer {

    private Drawer() {
    }

    static Intent open(NetworksActivity home, String label) {
        SparseArray<ArrayList<String>> menu = MenuHelper.getInstance().getMenuItems();
        for (int section = 0; section < menu.size(); section++) {
            int pos = menu.get(section).indexOf(label);
            if (pos >= 0) {
                MenuHelper.getInstance().onMenuSelected(home, section, pos);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("not in the drawer: " + label + " " + menu);
    }
}
