/*
 * Shows the VPN log: onCreate sets the layout, turns on the up arrow in the action bar and places
 * a LogFragment in the container.
 */
package de.blinkt.openvpn.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.lycadigital.lycawifi.R;

public class LogWindowActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);

        android.app.ActionBar actionBar=getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the earlier fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(com.bramevel.ui.R.id.container, new de.blinkt.openvpn.fragments.LogFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
